/*
 * Carries a SKU and an opacity, optionally with style and style group IDs. Unlike
 * PaintPrescriptionDTO, it has constructors that set these fields.
 */
package com.pelnezo.tryitonme.service.dto;

public class PaintPrescription {
    public String Sku;
    public Integer Opacity;

    public Integer StyleID;
    public Integer StyleGroupID;

    /**
     * Leaves StyleID and StyleGroupID null.
     */
    public PaintPrescription(String sku, Integer opacity) {
        Sku = sku;
        Opacity = opacity;
    }

    /**
     * Sets all four fields; any of the Integer arguments may be null.
     */
    public PaintPrescription(String sku, Integer opacity,
                             Integer styleID, Integer styleGroupID) {
        Sku = sku;
        Opacity = opacity;
        StyleID = styleID;
        StyleGroupID = styleGroupID;
    }
}
