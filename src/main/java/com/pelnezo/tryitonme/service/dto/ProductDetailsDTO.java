/*
 * Flattened details for one product brand entry: the SKU, names, optional price bounds and store
 * prices, alpha bounds, opacity, blend flag, styles and image.
 */
package com.pelnezo.tryitonme.service.dto;

import java.util.List;

public class ProductDetailsDTO {
    public int ProductBrandID;
    public String Sku;
    public Integer PriceMin;
    public Integer PriceMax;
    public Integer PriceAmazon;
    public Integer PriceWalmart;
    /**
     * Java bytes are signed, so stored values above 127 read as negative; mask with 0xFF to get 0
     * to 255.
     */
    public byte AlphaMin;
    public byte AlphaMax;
    public byte AlphaDefault;
    public String SuperProductName;
    public String SubCategoryName;
    public String ProductName;
    public int Opacity;
    public boolean IsBlendProduct;
    public String BrandName;
    public List<StyleDTO> Styles;
    public byte[] Image;
    public String PhotoUrl;
}
