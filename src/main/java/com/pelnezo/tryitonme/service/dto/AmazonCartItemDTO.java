/*
 * Describes one cart line. Quantity is a string, so callers must parse it before doing arithmetic.
 */
package com.pelnezo.tryitonme.service.dto;

public class AmazonCartItemDTO {
    public String ASIN;
    public String CartItemId;
    public AmazonPriceDTO ItemTotal;
    public AmazonPriceDTO Price;
    public String ProductGroup;
    public String Quantity;
    public String SellerNickname;
    public String Title;
}
