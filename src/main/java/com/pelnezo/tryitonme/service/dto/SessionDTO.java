/*
 * A client session: country and language codes, start, end and last-request dates, type, end
 * reason, email, IP address, token, and optional brand, kiosk, store, user, application and client
 * session IDs.
 */
package com.pelnezo.tryitonme.service.dto;

import java.util.Date;

public class SessionDTO {
    public int CountryID;
    public Date StartDate;
    public Date EndDate;
    public int SessionType;
    public String Email;
    public String IPAddress;
    public int LanguageCode;
    public String EndReason;
    public Integer SourceID;
    public String Attribute1;
    public String Attribute2;
    public String Attribute3;
    public String Attribute4;
    public Long ClientSessionID;
    public long ID;
    /**
     * Double, so a session without a location keeps null rather than 0.
     */
    public Double Latitude;
    public Double Longitude;
    public Integer BrandID;
    public Integer KioskID;
    public Date LastRequestDate;
    public String Token;
    public Long UserID;
    public Integer ApplicationID;
    public Integer StoreID;
}
