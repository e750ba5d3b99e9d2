package com.pelnezo.tryitonme.service.results;

import com.pelnezo.tryitonme.service.dto.CouponDTO;
import com.pelnezo.tryitonme.service.dto.ProductDetailsDTO;

import java.util.List;

/**
 * Response for a product list, returning product details together with a separate coupon list and
 * the inherited code.
 */
public class GetProductListResult extends Result {
    public List<CouponDTO> Coupons;

    public List<ProductDetailsDTO> Products;
}
