package com.pelnezo.tryitonme.exceptions;

/**
 * External storage could not be read or written.
 */
public class StorageException extends Exception {

    public StorageException(String message) {
        super(message);
    }
}
