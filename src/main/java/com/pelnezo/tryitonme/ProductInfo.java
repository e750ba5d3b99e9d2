/*
 * Describes one product: its names, category, photo, paint flags, styles and prices in cents. It
 * can load its photo into a view and build a dollar price label.
 */
package com.pelnezo.tryitonme;

import android.app.Activity;
import android.widget.ImageView;

import com.pelnezo.tryitonme.service.dto.StyleDTO;
import com.squareup.picasso.Picasso;

public class ProductInfo implements Cloneable {
	private static final String TAG = ProductInfo.class.getName();
	
	public String sku;
	public String brandName;
	public String superProductName;
	public String productName;
	public String subCategoryName;
	public String photoUrl;
	public int opacity;
	public boolean isPaintOne;
	public boolean isBlendProduct;
	public StyleDTO[] styles;
	public Integer priceAmazon;
	public Integer priceWalmart;
	public Integer priceMax;
	public Integer priceMin;
	
	public ProductInfo (
				String sku,
				String brandName,
				String superProductName, 
				String productName,
				String subCategoryName, 
				String photoUrl,
				int opacity,
				boolean isPaintOne,
				boolean isBlendProduct,
				StyleDTO[] styles,
				Integer priceAmazon,
				Integer priceWalmart,
				Integer priceMax,
				Integer priceMin ) {
		this.sku = sku;
		this.brandName = brandName;
		this.superProductName = superProductName;
		this.productName = productName;
		this.subCategoryName = subCategoryName;
		this.photoUrl = photoUrl;
		this.opacity = opacity;
		this.isPaintOne = isPaintOne;
		this.isBlendProduct = isBlendProduct;
		this.styles = styles;
		this.priceAmazon = priceAmazon;
		this.priceWalmart = priceWalmart;
		this.priceMax = priceMax;
		this.priceMin = priceMin;
	}

	/**
	 * Copies the styles array but shares its StyleDTO elements. styles must not be null here.
	 */
	@Override
    protected Object clone() throws CloneNotSupportedException {
        return new ProductInfo(
	    		sku,
	    		brandName,
	    		superProductName,
	    		productName,
	    		subCategoryName,
	    		photoUrl,
	    		opacity,
	    		isPaintOne,
	    		isBlendProduct,
	    		styles.clone(),
	    		priceAmazon,
	    		priceWalmart,
	    		priceMax,
	    		priceMin
        );
    }
	
	/**
	 * Does nothing when photoUrl is null, so the view keeps whatever it already shows.
	 */
	public void loadImage(Activity context, ImageView imgView) {
		if (photoUrl != null) {
			Picasso.with(context)
			.load(photoUrl)
			.into(imgView);
		}
	}
	
	/**
	 * Returns null unless both priceMin and priceMax are positive. For example, 1299 and 2499 give
	 * "$12.99 - $24.99", and equal bounds give a single price.
	 */
	public String getPriceText() {
		String price = null;
		if (priceMin != null && priceMin > 0 && priceMax != null && priceMax > 0) {
			if (!priceMin.equals(priceMax)) {
				price = getFormattedDollars(priceMin) + " - " + getFormattedDollars(priceMax);
			} else {
				price = getFormattedDollars(priceMin);
			}
		}
		return price;
	}
	
	private String getFormattedDollars(Integer price) {
		// Converts cents to dollars, so 1299 becomes "$12.99". Null, zero or negative values
		// become an empty string.
		return (price != null && price > 0) ? String.format("$%.2f", price/100f) : "";
	}
	
	
}
