/*
 * Upload and detection response: photo ID, final size, duration, two flags, and an ErrorCode kept
 * apart from RetCode.
 */
package com.pelnezo.tryitonme.service.results;

public class UploadAndDetectResult extends Result {
    /**
     * ErrorCode defaults to 0, equal to this constant, so an unassigned result reads as no error.
     */
    public static final int UPLOAD_ERROR_CODE_NO_ERROR = 0;

    public static final int UPLOAD_ERROR_CODE_SAVE_FAILED = 1;

    public static final int UPLOAD_ERROR_CODE_DETECTION_FAILED = 2;

    public static final int UPLOAD_ERROR_CODE_FILTER_A_FAILED = 3;

    public long Duration;

    public int ErrorCode;

    public int FinalHeight;

    public int FinalWidth;

    public boolean IisResetNeeded;

    public long PhotoID;

    public boolean TryEyePins;
}
