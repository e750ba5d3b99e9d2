/*
 * Pairs a price range type with its display label, which the constructor picks with a switch over
 * the three PriceRangeType values.
 */
package com.pelnezo.tryitonme.views;

public class PriceRangeInfo {
    public PriceRangeType Type;
    public String Name;

    public PriceRangeInfo(PriceRangeType type){
        this.Type = type;
        switch (type){
            case Max25:
                this.Name = "< 25$";
                break;
            case Min25Max50:
                this.Name = "25$ - 50$";
                break;
            case Min50:
                this.Name = "> 50$";
                break;
        }
    }
}
