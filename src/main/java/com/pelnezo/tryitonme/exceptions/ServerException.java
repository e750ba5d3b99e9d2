package com.pelnezo.tryitonme.exceptions;

/**
 * The server answered a call with a failure code. uiMessage is the server's text for the user, or
 * null when the server gave none.
 */
public class ServerException extends Exception {
    public String uiMessage;

    public ServerException(String message) {
        super(message);
    }

    public ServerException(String message, String uiMessage) {
        super(message);
        this.uiMessage = uiMessage;
    }
}
