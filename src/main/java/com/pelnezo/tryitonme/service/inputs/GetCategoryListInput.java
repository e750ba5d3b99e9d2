/*
 * Adds no fields; a category list request uses only the inherited InputCfg.
 */
package com.pelnezo.tryitonme.service.inputs;

public class GetCategoryListInput extends BaseInput {
}
