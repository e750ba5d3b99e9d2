/*
 * Base request type whose subclasses inherit the InputCfg field of common per-call settings.
 */
package com.pelnezo.tryitonme.service.inputs;

public class BaseInput {
    public CoreInputCfg InputCfg;
}
