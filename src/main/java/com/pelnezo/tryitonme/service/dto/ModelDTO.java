package com.pelnezo.tryitonme.service.dto;

import java.util.Date;
import java.util.List;

/**
 * A model with a person type, an optional hair color base, localized names and linked brands. It
 * holds two image blobs, model and hand, each with its own update date, plus an optional height
 * and width.
 */
public class ModelDTO {
    public int PersonTypeID;
    public Integer HairColorBaseID;

    public List<ModelLcDTO> ValueLcs;
    public List<BrandDTO> Brands;

    public int ID;

    public BlobEntity ModelBlob;
    public BlobEntity HandBlob;

    public Integer Height;
    public Integer Width;
    public Date ModelPhotoUpdateDate;
    public Date HandPhotoUpdateDate;
}
