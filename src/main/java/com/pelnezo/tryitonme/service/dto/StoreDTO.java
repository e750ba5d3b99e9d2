/*
 * A store with its brand, region, location, address, logo and number. Distance is a plain double,
 * and Active is an optional Integer.
 */
package com.pelnezo.tryitonme.service.dto;

public class StoreDTO {
    public int BrandID;
    public double Longitude;
    public int ID;
    public double Latitude;
    public byte[] Logo;
    public String Address;
    public RegionDTO Region;
    public String StoreNo;
    public int SourceID;
    public double Distance;
    public String Name;

    public Integer Active;
}
