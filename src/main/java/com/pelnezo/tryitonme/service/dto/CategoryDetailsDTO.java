/*
 * A flat view of a category: its name, ID and subcategory details.
 */
package com.pelnezo.tryitonme.service.dto;

import java.util.List;

public class CategoryDetailsDTO {
    public List<SubCategoryDetailsDTO> SubCategories;
    public String Name;
    public int ID;
}
