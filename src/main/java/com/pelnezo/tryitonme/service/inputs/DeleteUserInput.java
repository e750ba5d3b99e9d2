/*
 * Adds no fields; a delete request carries only the inherited InputCfg.
 */
package com.pelnezo.tryitonme.service.inputs;

public class DeleteUserInput extends BaseInput {
}
