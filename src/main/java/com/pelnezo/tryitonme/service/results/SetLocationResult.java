package com.pelnezo.tryitonme.service.results;

/**
 * Response returning a country code string after a location is set, plus the inherited code.
 */
public class SetLocationResult extends Result {
    public String CountryCode;
}
