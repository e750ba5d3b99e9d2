/*
 * Groups products and carries localized names, an image blob and date, and optional Type,
 * ItemsPrePackage and ListOrder values.
 */
package com.pelnezo.tryitonme.service.dto;

import java.util.Date;
import java.util.List;

public class SuperProductDTO {
    public List<ProductDTO> Products;
    public List<SuperProductLcDTO> ValueLcs;
    public Date PhotoUpdateDate;
    public Byte Type;
    public Byte ItemsPrePackage;
    public Integer ListOrder;
    public BlobEntity Blob;
    public int ID;
}
