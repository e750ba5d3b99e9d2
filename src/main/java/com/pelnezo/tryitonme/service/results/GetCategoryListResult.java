package com.pelnezo.tryitonme.service.results;

import com.pelnezo.tryitonme.service.dto.CategoryDetailsDTO;

import java.util.List;

/**
 * Response listing category details alongside the inherited return code and message fields.
 */
public class GetCategoryListResult extends Result {
    public List<CategoryDetailsDTO> Categories;
}
