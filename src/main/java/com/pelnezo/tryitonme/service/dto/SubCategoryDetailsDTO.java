package com.pelnezo.tryitonme.service.dto;

import java.util.List;

/**
 * A flat view of a subcategory: its name, ID, selection flag and product attributes.
 */
public class SubCategoryDetailsDTO {
    public List<ProductAttributeDTO> ProductAttributes;
    public boolean isSelected;
    public String Name;
    public int ID;
}
