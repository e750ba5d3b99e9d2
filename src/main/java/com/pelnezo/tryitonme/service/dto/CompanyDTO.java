/*
 * A company with its brands, image blob, names, closed flag and optional order. BrandDTO.Company
 * points back here, so the two objects form a cycle.
 */
package com.pelnezo.tryitonme.service.dto;

import java.util.Date;
import java.util.List;

public class CompanyDTO {
    public BlobEntity Blob;
    public List<BrandDTO> Brands;
    public boolean Closed;
    public String Name;
    public Date PhotoUpdateDate;
    public String ShortName;
    public Integer ListOrder;
    public int ID;
}
