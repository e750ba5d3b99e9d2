/*
 * Holds one coupon's id, image, validity dates, description and SKU as public fields.
 */
package com.pelnezo.tryitonme;

import java.util.Date;

public class CouponInfo {
	public int couponId;
	public ImageInfo image;
	public Date startDate;

	public String description;
	public String sku;
	public Date expirationDate;

	/**
	 * Arguments come in a different order from the fields: both dates come before the image.
	 */
	public CouponInfo(int couponId, Date startDate, Date expirationDate, ImageInfo image, String description, String sku) {
		this.couponId = couponId;
		this.startDate = startDate;
		this.expirationDate = expirationDate;
		this.image = image;
		this.description = description;
		this.sku = sku;
	}
}
