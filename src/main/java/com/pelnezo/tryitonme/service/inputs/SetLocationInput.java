package com.pelnezo.tryitonme.service.inputs;

/**
 * Request input carrying a latitude and a longitude as single-precision floats.
 */
public class SetLocationInput extends BaseInput {
    public float Latitude;

    public float Longitude;
}
