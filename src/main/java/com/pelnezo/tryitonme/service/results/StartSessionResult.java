package com.pelnezo.tryitonme.service.results;

/**
 * Response returning the new session's numeric ID and its token string, plus the inherited code.
 */
public class StartSessionResult extends Result {
    public long SessionID;

    public String Token;
}
