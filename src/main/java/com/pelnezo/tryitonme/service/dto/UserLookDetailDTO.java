/*
 * Records one product shade applied within a look, with its colour, code, alpha values, channel
 * and brand.
 */
package com.pelnezo.tryitonme.service.dto;

public class UserLookDetailDTO {
    public Integer Alpha;

    public Integer Alpha2;

    public int ChannelID;

    public String Code;

    public String Color;

    public long ID;

    public ProductShadeDTO ProductShade;

    /**
     * Both the shade ID and the shade object are held, and nothing here keeps them consistent.
     */
    public long ProductShadeID;

    public UserLookDTO UserLook;

    public Integer BrandID;

    public UserLookDetailDTO() {

    }
}
