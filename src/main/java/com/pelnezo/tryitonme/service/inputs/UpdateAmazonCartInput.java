package com.pelnezo.tryitonme.service.inputs;

import com.pelnezo.tryitonme.service.dto.AmazonCartDTO;

/**
 * Request input carrying one cart to update, on top of the shared InputCfg settings.
 */
public class UpdateAmazonCartInput extends BaseInput{

    public AmazonCartDTO Cart;


}
