/*
 * Three price brackets, each labeled by PriceRangeInfo's constructor.
 */
package com.pelnezo.tryitonme.views;

public enum PriceRangeType {
    Max25,
    Min25Max50,
    Min50
}
