/*
 * Adds no fields; a colour family request uses only the inherited InputCfg settings.
 */
package com.pelnezo.tryitonme.service.inputs;

public class GetColorFamilyListInput extends BaseInput {
}
