package com.pelnezo.tryitonme.service.dto;

import java.util.Date;
import java.util.List;

/**
 * A subcategory inside a category, with its products, localized names, image blob and date, and
 * sort order.
 */
public class SubCategoryDTO {
    public List<ProductDTO> Products;
    public CategoryDTO Category;
    public Date PhotoUpdateDate;
    public List<SubCategoryLcDTO> ValueLcs;
    public BlobEntity Blob;
    public int Listorder;
    public int ID;
}
