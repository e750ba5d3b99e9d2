package com.pelnezo.tryitonme;

import java.util.ArrayList;
import java.util.List;

/**
 * A look: a named set of products tried on together. sku is the package code, which is painted
 * like a product's sku.
 */
public class PackageInfo {

	public int id;
	public String sku;
	public String name;
	public String photoUrl;
	public ImageInfo image;
	public List<ProductInfo> products;

	public PackageInfo(int id, String packageCode, String name, String photoUrl, ImageInfo image) {
		this.id = id;
		this.sku = packageCode;
		this.name = name;
		this.photoUrl = photoUrl;
		this.image = image;
		this.products = new ArrayList<ProductInfo>();
	}
}
