/*
 * A product under a super product, with five attribute slots, shades and localized text. It links
 * to person types, hair colors, channels, subcategories and brand entries.
 */
package com.pelnezo.tryitonme.service.dto;

import java.util.List;

public class ProductDTO {
    public String Attribute1;
    public String Attribute2;
    public String Attribute3;
    public String Attribute4;
    public String Attribute5;
    public SuperProductDTO SuperProduct;

    public List<ProductShadeDTO> ProductShades;
    public List<ProductLcDTO> ValueLcs;
    public List<PersonTypeDTO> PersonTypes;
    public List<HaircolorDTO> Haircolors;
    public List<ChannelDTO> Channels;
    public List<SubCategoryDTO> SubCategories;
    public List<ProductBrandDTO> ProductBrands;
    /**
     * A Short that may be null, unlike the primitive ID.
     */
    public Short ListOrder;
    public int ID;
}
