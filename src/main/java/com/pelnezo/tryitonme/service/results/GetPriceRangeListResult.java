package com.pelnezo.tryitonme.service.results;

import com.pelnezo.tryitonme.service.dto.PriceRangeDTO;

import java.util.List;

/**
 * Response listing price ranges alongside the inherited return code and messages.
 */
public class GetPriceRangeListResult extends Result {
    public List<PriceRangeDTO> PriceRanges;
}
