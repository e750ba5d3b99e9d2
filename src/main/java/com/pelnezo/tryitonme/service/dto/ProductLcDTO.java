/*
 * One localized name and description for a product, keyed by country and language.
 */
package com.pelnezo.tryitonme.service.dto;

public class ProductLcDTO {
    public ProductDTO Product;

    public int CountryID;

    public String Description;

    public int ID;

    public int LanguageCode;
    public String Name;
}
