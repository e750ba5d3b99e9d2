package com.pelnezo.tryitonme.service.results;

import com.pelnezo.tryitonme.service.dto.BrandDTO;

import java.util.List;

/**
 * Response listing brands alongside the inherited return code and message fields.
 */
public class GetBrandsResult extends Result {
    public List<BrandDTO> Brands;
}
