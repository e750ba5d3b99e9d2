/*
 * A named attribute with an ID and a selection flag.
 */
package com.pelnezo.tryitonme.service.dto;

public class ProductAttributeDTO {
    public int ID;
    public String Name;
    public boolean isSelected;
}
