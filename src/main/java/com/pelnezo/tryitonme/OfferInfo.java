package com.pelnezo.tryitonme;

/**
 * One store's offer for a product, as the server sends it; the price is whole cents.
 */
public class OfferInfo {

	public String Sku;
	public String ProviderName;
	public int Price;
	public String CurrencyCode;
	public String FormattedPrice;
	public String Url;

	public OfferInfo(String sku, String providerName, int price, String currencyCode, String formattedPrice, String url) {
		this.Sku = sku;
		this.ProviderName = providerName;
		this.Price = price;
		this.CurrencyCode = currencyCode;
		this.FormattedPrice = formattedPrice;
		this.Url = url;
	}

	/**
	 * The price in dollars as ProductInfo shows it, 1999 as "$19.99", or null when the price is
	 * not positive.
	 */
	public String getPriceText() {
		return Price > 0 ? String.format("$%.2f", Price / 100f) : null;
	}
}
