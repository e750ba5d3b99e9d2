package com.pelnezo.tryitonme.views;

/**
 * Orders for a product list. Labels live in SortByInfo.
 */
public enum SortType {
    BestMatch,
    PriceLowToHigh,
    PriceHighToLow
}
