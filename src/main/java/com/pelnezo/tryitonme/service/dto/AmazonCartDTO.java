/*
 * Holds a cart as plain fields: purchase links, HMAC values, a subtotal and its items. It has no
 * behavior of its own.
 */
package com.pelnezo.tryitonme.service.dto;

import java.util.List;

public class AmazonCartDTO {
    public String PurchaseURL;
    public String HMAC;
    public String URLEncodedHMAC;
    public String CartId;
    public String MobileCartURL;
    public AmazonPriceDTO SubTotal;
    public List<AmazonCartItemDTO> CartItems;
}
