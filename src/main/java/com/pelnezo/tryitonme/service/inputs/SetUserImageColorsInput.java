package com.pelnezo.tryitonme.service.inputs;

/**
 * Request input assigning eye, hair and skin colour IDs to the photo named by PhotoID.
 */
public class SetUserImageColorsInput extends BaseInput {
    public short EyeColorID;

    public int HairColorID;

    public long PhotoID;

    public short SkinColorID;
}
