/*
 * A named package with a code, a photo given as bytes or a URL, and its product details.
 */
package com.pelnezo.tryitonme.service.dto;

import java.util.List;

public class PackageDTO {
    public int ID;
    public byte[] Photo;
    public String Name;
    public String PhotoUrl;
    public String PackageCode;
    public List<ProductDetailsDTO> ProductDetails;
}
