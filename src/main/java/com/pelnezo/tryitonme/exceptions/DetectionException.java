package com.pelnezo.tryitonme.exceptions;

/**
 * No face was found on the uploaded photo. tryEyePins tells whether the user may place the eyes by
 * hand instead; uiMessage is the server's text for the user.
 */
public class DetectionException extends Exception {
    public boolean tryEyePins;
    public String uiMessage;

    public DetectionException(boolean tryEyePins, String uiMessage) {
        super(uiMessage);
        this.tryEyePins = tryEyePins;
        this.uiMessage = uiMessage;
    }
}
