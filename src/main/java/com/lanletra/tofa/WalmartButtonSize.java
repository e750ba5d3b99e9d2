package com.lanletra.tofa;

/**
 * The different sizes of Walmart button.
 */
public enum WalmartButtonSize {
    /**
     * Constant names are sent lowercased as the sizescheme value, so renaming one changes the
     * request.
     */
    PRIMARY,
    COMPACT,
    MINI
}
