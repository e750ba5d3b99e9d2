package com.pelnezo.tryitonme.service.results;

import com.pelnezo.tryitonme.service.dto.ProductBrandDTO;

import java.util.List;

/**
 * Response listing product brands for the requested SKUs, alongside the inherited return code.
 */
public class GetProductBrandsBySKUsResult extends Result {
    public List<ProductBrandDTO> ProductBrands;
}
