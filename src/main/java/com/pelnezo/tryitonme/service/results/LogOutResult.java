package com.pelnezo.tryitonme.service.results;

/**
 * Adds nothing to Result; a logout reply carries only the inherited code and messages.
 */
public class LogOutResult extends Result {
}
