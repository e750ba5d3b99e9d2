package com.pelnezo.tryitonme.service.results;

/**
 * Base response carrying an integer return code and three message strings; each result class here
 * extends it.
 */
public class Result {
    /**
     * This is 0, the default of the int RetCode, so a fresh result reads as not set until
     * assigned; success is 1 and every error code is negative.
     */
    public static final int RET_CODE_NOT_SET = 0;

    public static final int RET_CODE_SUCCESS = 1;

    public static final int RET_CODE_VALIDATION_ERROR = -1;

    public static final int RET_CODE_SESSION_ENDED = -2;

    public static final int RET_CODE_PROVIDER_ERROR = -3;

    public static final int RET_CODE_GENERAL_SECURITY_ERROR = -4;

    public static final int RET_CODE_INVALID_TOKEN = -5;

    public static final int RET_CODE_SESSION_TIMEOUT = -6;

    public static final int RET_CODE_ACCESS_DENIED = -7;

    public static final int RET_CODE_USER_NOT_LOGIN = -8;

    public static final int RET_CODE_ERROR = -9;

    public String FormattedMessage;

    public int RetCode;

    public String ReturnMessage;

    public String ReturnUiMessage;
}
