/*
 * Pairs a sort order with the label shown for it; the constructor picks the label from the type. A
 * null type makes the switch throw NullPointerException.
 */
package com.pelnezo.tryitonme.views;

public class SortByInfo {
    public SortType Type;
    public String Name;

    public SortByInfo(SortType type){
        this.Type = type;
        // Every SortType value sets a display label here.
        switch (type){
            case BestMatch:
                this.Name = "Best match";
                break;
            case PriceLowToHigh:
                this.Name = "Price: low to high";
                break;
            case PriceHighToLow:
                this.Name = "Price: high to low";
                break;
        }
    }
}
