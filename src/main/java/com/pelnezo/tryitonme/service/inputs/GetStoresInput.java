package com.pelnezo.tryitonme.service.inputs;

/**
 * Request input for the store list with one flag controlling whether images are included.
 */
public class GetStoresInput extends BaseInput {
    public boolean IncludeImages;
}
