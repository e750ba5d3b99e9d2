/*
 * Keeps a price as three strings. Amount is text, not a number.
 */
package com.pelnezo.tryitonme.service.dto;

public class AmazonPriceDTO {
    public String Amount;
    public String FormattedPrice;
    public String CurrencyCode;
}
