/*
 * A shade of a product with display and diagnostic colors, a color group, per-style settings, a
 * default channel and look details. Its ID is a long.
 */
package com.pelnezo.tryitonme.service.dto;

import java.util.List;

public class ProductShadeDTO {
    public String Color;
    public String DiagnosticColor;
    public ColorGroupDTO ColorGroup;
    public List<ProductShadeStyleDTO> ProductShadeStyles;
    public Integer ListOrder;
    public int InnerID;
    public ChannelDTO DefaultChannel;
    public ProductDTO Product;
    public List<HotlookDetailDTO> HotlookDetails;
    public long ID;
}
