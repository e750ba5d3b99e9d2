package com.pelnezo.tryitonme.service.inputs;

import java.util.List;

/**
 * Request input naming SKUs and providers; unlike most inputs here it does not extend BaseInput.
 */
public class GetECommerceOffersInput {
    public List<String> Providers;

    public List<String> SKUs;
}
