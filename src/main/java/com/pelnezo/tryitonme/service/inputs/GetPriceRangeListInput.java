/*
 * Adds no fields; a price range request uses only the inherited InputCfg.
 */
package com.pelnezo.tryitonme.service.inputs;

public class GetPriceRangeListInput extends BaseInput {
}
