package com.pelnezo.tryitonme.exceptions;

/**
 * The server no longer accepts the session's token; the app has to start a new session.
 */
public class SessionTimeoutException extends Exception {

    public SessionTimeoutException() {
        super("Session timed out");
    }
}
