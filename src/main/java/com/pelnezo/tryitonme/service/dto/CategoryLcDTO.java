/*
 * One localized name and description for a category, keyed by country and language.
 */
package com.pelnezo.tryitonme.service.dto;

public class CategoryLcDTO {
    public CategoryDTO Category;

    public int CountryID;

    public String Description;

    public int ID;

    public int LanguageCode;
    public String Name;
}
