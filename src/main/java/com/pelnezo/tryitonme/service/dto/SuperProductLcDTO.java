/*
 * Holds one language-specific record of a super product as public fields, with no logic or
 * validation.
 */
package com.pelnezo.tryitonme.service.dto;

public class SuperProductLcDTO {
    public String Benefit;

    public int CountryID;

    public String Description;

    public int ID;

    public int LanguageCode;

    public String Name;

    public SuperProductDTO SuperProduct;

    public String Tips;
}
