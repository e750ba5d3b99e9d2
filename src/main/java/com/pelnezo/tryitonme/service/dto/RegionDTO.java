/*
 * A named region with its stores, brands and an optional source ID.
 */
package com.pelnezo.tryitonme.service.dto;

import java.util.List;

public class RegionDTO {
    public List<StoreDTO> Stores;
    public String Name;
    public List<BrandDTO> Brands;
    public Integer SourceID;
    public int ID;
}
