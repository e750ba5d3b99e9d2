/*
 * Adds no fields; a brands request relies only on the inherited InputCfg.
 */
package com.pelnezo.tryitonme.service.inputs;

public class GetBrandsInput extends BaseInput {
}
