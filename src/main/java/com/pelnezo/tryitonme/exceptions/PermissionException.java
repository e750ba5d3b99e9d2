package com.pelnezo.tryitonme.exceptions;

/**
 * A run-time permission the work needs has not been granted. The permission's name is part of the
 * message.
 */
public class PermissionException extends Exception {

    public PermissionException(String message, String permission) {
        super(message != null ? message + ": " + permission : permission);
    }
}
