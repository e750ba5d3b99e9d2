/*
 * A named color family with an ID, a color string and a selection flag.
 */
package com.pelnezo.tryitonme.service.dto;

public class ColorFamilyDTO {
    public int ID;
    public String Name;
    public String Color;
    public boolean isSelected;
}
