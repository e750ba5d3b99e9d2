/*
 * Request input for coupons by store and SKU list, skipping listed coupon IDs, with optional image
 * inclusion and sizing.
 */
package com.pelnezo.tryitonme.service.inputs;

import java.util.List;

public class GetCouponListInput extends BaseInput {
    public List<Integer> IgnoreCouponIDs;

    public int ImageHeight;

    public int ImageWidth;

    public boolean IncludeImages;

    public List<String> SKUs;

    public int StoreID;
}
