package com.pelnezo.tryitonme.service.results;

import com.pelnezo.tryitonme.service.dto.AmazonCartDTO;

/**
 * Response carrying the updated cart alongside the inherited return code and message fields.
 */
public class UpdateAmazonCartResult extends Result{
    public AmazonCartDTO Cart;
}
