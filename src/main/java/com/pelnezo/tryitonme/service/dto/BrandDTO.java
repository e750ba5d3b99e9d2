package com.pelnezo.tryitonme.service.dto;

import java.util.Date;
import java.util.List;

/**
 * Describes a brand and links it to its company, models, looks, color groups, regions and product
 * entries. CompanyDTO.Brands and ColorGroupDTO.Brand point back here, so the object graph can
 * contain cycles, and any walk that follows every reference must track visited objects.
 */
public class BrandDTO {
    public CompanyDTO Company;
    public String Details;
    public List<ColorGroupDTO> ColorGroups;
    public String ShortName;
    public boolean Closed;
    public Date PhotoUpdateDate;
    public String Name;
    public List<ModelDTO> Models;
    public List<HotlookDTO> Hotlooks;
    public List<BrandPersonTypeScaleDTO> BrandPersonTypeScales;
    /**
     * Integer, unlike ID, so it can be null when no order is set.
     */
    public Integer ListOrder;

    public List<RegionDTO> Regions;
    public List<ProductBrandDTO> ProductBrands;

    public int ID;
    public BlobEntity Blob;

    public boolean isSelected;
}
