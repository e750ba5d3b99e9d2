/*
 * One localized name, short description and description of a look, keyed by country and language.
 */
package com.pelnezo.tryitonme.service.dto;

public class HotlookLcDTO {
    public HotlookDTO Hotlook;

    public String ShortDescription;

    public int CountryID;

    public String Description;

    public String Name;


    public int ID;

    public int LanguageCode;
}
