/*
 * One provider's offer for a SKU. Price is an int, and the offer also carries a formatted text
 * copy and a currency code.
 */
package com.pelnezo.tryitonme.service.dto;

public class OfferDTO {
    public int Price;
    public String CurrencyCode;
    public String FormattedPrice;
    public String Sku;
    public String Url;
    public String ProviderProductIdentifier;
    public String ProviderName;
}
