/*
 * Has the same four fields as PaintPrescription but no constructors, so every field starts null.
 */
package com.pelnezo.tryitonme.service.dto;

public class PaintPrescriptionDTO {
    public String Sku;
    public Integer Opacity;
    public Integer StyleID;
    public Integer StyleGroupID;
}
