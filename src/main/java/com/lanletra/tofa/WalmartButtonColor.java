package com.lanletra.tofa;

/**
 * The different color of Walmart button.
 */
public enum WalmartButtonColor {
    /**
     * ORANGE selects the orange background. Any other value gets the blue one.
     */
    ORANGE,
    BLUE
}
