/*
 * One localized name for a color group, keyed by country and language.
 */
package com.pelnezo.tryitonme.service.dto;

public class ColorGroupLcDTO {
    public ColorGroupDTO ColorGroup;

    public int CountryID;

    public int ID;

    public int LanguageCode;

    public String Name;
}
