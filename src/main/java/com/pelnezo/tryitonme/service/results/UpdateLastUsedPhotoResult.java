package com.pelnezo.tryitonme.service.results;

/**
 * Adds nothing to Result; only the inherited return code and messages are returned.
 */
public class UpdateLastUsedPhotoResult extends Result {
}
