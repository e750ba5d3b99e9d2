package com.pelnezo.tryitonme.exceptions;

/**
 * The device has no network connection, so no server call was made.
 */
public class NoInternetConnectionException extends Exception {

    public NoInternetConnectionException() {
        super("No internet connection");
    }
}
