/*
 * One localized name for a model, keyed by category and language.
 */
package com.pelnezo.tryitonme.service.dto;

public class ModelLcDTO {
    public ModelDTO Model;

    public int CategoryID;

    public int LanguageCode;

    public String Name;


    public int ID;
}
