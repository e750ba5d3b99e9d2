/*
 * Ties a brand to a named skin entry with a color and an optional color group ID.
 */
package com.pelnezo.tryitonme.service.dto;

public class BrandPersonTypeScaleDTO {
    public BrandDTO Brand;
    public String Name;
    public int SkinID;

    public String Color;
    public String InnerName;
    public Integer ColorGroupID;
    public int InnerID;

    public int ID;

}
