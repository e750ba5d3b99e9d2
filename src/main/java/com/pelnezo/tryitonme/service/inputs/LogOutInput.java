package com.pelnezo.tryitonme.service.inputs;

/**
 * Adds no fields, so the request is carried entirely by the inherited InputCfg.
 */
public class LogOutInput extends BaseInput {
}
