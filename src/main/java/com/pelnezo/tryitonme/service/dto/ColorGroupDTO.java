package com.pelnezo.tryitonme.service.dto;

import java.util.List;

/**
 * Groups product shades under one brand and color. It has localized names and two optional range
 * bounds.
 */
public class ColorGroupDTO {
    public String Color;

    public List<ProductShadeDTO> ProductShades;

    public int ID;


    public List<ColorGroupLcDTO> ValueLcs;
    public BrandDTO Brand;
    public Integer HeightRange;
    public Integer LowRange;
}
