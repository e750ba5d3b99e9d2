package com.pelnezo.tryitonme.service.dto;

/**
 * Settings for one shade in one style and channel: an optional order, an alpha default and step,
 * and two min-max alpha pairs.
 */
public class ProductShadeStyleDTO {
    public Short ShadeStyleOrder;
    public StyleDTO Style;

    public Byte AlphaDefault;
    public Byte AlphaStep;
    public Byte AlphaMax2;
    public Byte AlphaMin2;
    public Byte AlphaMax;
    public Byte AlphaMin;
    public ChannelDTO Channel;

    public ProductShadeDTO ProductShade;

    public int ID;
}
