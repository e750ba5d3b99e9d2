/*
 * A category with its subcategories, localized text in ValueLcs, an image blob and date, and a
 * sort order.
 */
package com.pelnezo.tryitonme.service.dto;

import java.util.Date;
import java.util.List;

public class CategoryDTO {
    public List<SubCategoryDTO> SubCategories;
    public Date PhotoUpdateDate;
    public BlobEntity Blob;
    public List<CategoryLcDTO> ValueLcs;
    public int Listorder;
    public int ID;
}
