package com.pelnezo.tryitonme.service.results;

import com.pelnezo.tryitonme.service.dto.ProductDetailsDTO;

import java.util.List;

/**
 * Response listing the product details found by a search, alongside the inherited return code.
 */
public class SearchProductsResult extends Result {
    public List<ProductDetailsDTO> Products;
}
