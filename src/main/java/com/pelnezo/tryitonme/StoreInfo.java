/*
 * Holds a store's display name and logo image, both set by the constructor.
 */
package com.pelnezo.tryitonme;

public class StoreInfo {
    public String name;
    public ImageInfo logo;

    public StoreInfo(String name, ImageInfo logo) {
        this.name = name;
        this.logo = logo;
    }
}
