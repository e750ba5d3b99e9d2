/*
 * Request input marking a photo as last used; the constants below give PhotoType values 0 for a
 * user photo and 1 for a model photo.
 */
package com.pelnezo.tryitonme.service.inputs;

public class UpdateLastUsedPhotoInput extends BaseInput {
    public static final int PHOTO_TYPE_USER = 0;

    public static final int PHOTO_TYPE_MODEL = 1;

    public long PhotoID;

    public int PhotoType;
}
