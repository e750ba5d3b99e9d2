package com.lanletra.tofa;

/**
 * Class that defines Exceptions from Walmart SDK
 */
public class WalmartException extends RuntimeException {

    /**
     * It is unchecked, so the SDK getters can throw it without declaring it.
     */
    public WalmartException(String msg) {
        super(msg);
    }

    public WalmartException(String msg, Throwable t) {
        super(msg, t);
    }
}
