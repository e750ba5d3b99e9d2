package com.pelnezo.tryitonme.service.results;

import com.pelnezo.tryitonme.service.dto.AmazonItemDTO;

import java.util.List;

/**
 * Response listing Amazon items alongside the inherited return code and messages.
 */
public class GetAmazonProductsResult extends Result {
    public List<AmazonItemDTO> Items;
}
