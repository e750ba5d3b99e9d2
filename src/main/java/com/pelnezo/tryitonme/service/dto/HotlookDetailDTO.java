package com.pelnezo.tryitonme.service.dto;

/**
 * One entry of a look: a color, a code and two alpha values, linked to its shade, look and
 * channel.
 */
public class HotlookDetailDTO {
    public int ID;
    public String Color;
    public String Code;
    public byte Alpha;
    public Byte Alpha2;
    public ProductShadeDTO ProductShade;
    public HotlookDTO Hotlook;

    public ChannelDTO Channel;
}
