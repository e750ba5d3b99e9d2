/*
 * Links a product to a brand with a code, five attribute slots, a closed flag and a photo date.
 */
package com.pelnezo.tryitonme.service.dto;

import java.util.Date;

public class ProductBrandDTO {
    public BrandDTO Brand;
    public String Code;
    /**
     * A Double, so a missing price stays null rather than 0.
     */
    public Double Price;
    public String Attribute1;
    public String Attribute2;
    public String Attribute3;
    public String Attribute4;
    public String Attribute5;
    public ProductDTO Product;
    public boolean Closed;
    public int ID;
    public Date ProductPhotoUpdateDate;
}
