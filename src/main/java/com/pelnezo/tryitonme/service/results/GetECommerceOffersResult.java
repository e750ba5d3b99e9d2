package com.pelnezo.tryitonme.service.results;

import com.pelnezo.tryitonme.service.dto.OfferDTO;

import java.util.List;

/**
 * Response listing e-commerce offers alongside the inherited return code and messages.
 */
public class GetECommerceOffersResult extends Result {
    public List<OfferDTO> Offers;
}
