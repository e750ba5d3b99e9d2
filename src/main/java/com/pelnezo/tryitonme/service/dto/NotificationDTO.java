/*
 * A message with a photo given as bytes or a URL, creation and expiration dates, a deep link, and
 * optional coupon and commercial IDs.
 */
package com.pelnezo.tryitonme.service.dto;

import java.util.Date;

public class NotificationDTO {
    public byte[] Photo;
    public String PhotoUrl;
    public String Message;
    public Date CreationDate;
    public Date ExpirationDate;
    public String DeepLink;
    public Integer CouponID;
    public Integer CommercialID;
    public int ID;
}
