/*
 * One localized attribute value, keyed by country and language code numbers.
 */
package com.pelnezo.tryitonme.service.dto;

public class AttributeLcDTO {
    public int CountryID;

    public int LanguageCode;

    public String Value;
}
