/*
 * One localized name and description for a subcategory, keyed by country and language.
 */
package com.pelnezo.tryitonme.service.dto;

public class SubCategoryLcDTO {
    public String Description;

    public int ID;

    public int LanguageCode;

    public SubCategoryDTO SubCategory;

    public String Name;

    public int CountryID;
}
