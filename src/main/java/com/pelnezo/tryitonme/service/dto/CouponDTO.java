package com.pelnezo.tryitonme.service.dto;

import java.util.Date;

/**
 * A coupon code with a photo and start and expiration dates. Its product, super product, store,
 * branch and brand IDs are Integer, so each may be null.
 */
public class CouponDTO {
    public int ID;
    public String Code;
    public String Description;
    public byte[] Photo;
    public Integer ProductID;
    public Integer SuperProductID;
    public Integer StoreID;
    public Integer BranchID;
    public Integer BrandID;
    public Date StartDate;
    public Date ExpirationDate;
}
