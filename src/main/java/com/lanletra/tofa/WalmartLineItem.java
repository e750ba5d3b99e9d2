/*
 * Pairs a WalmartItem with its quantity, raising any quantity below 1 to 1 and logging that
 * change.
 */
package com.lanletra.tofa;

/**
 * class for walmart item with it's quantities
 */
public class WalmartLineItem {
    private static final String LOGTAG = BuyButton.class.getSimpleName();
    WalmartItem item;
    int quantity;


    public WalmartLineItem(WalmartItem item, int quantity) {
        this.item = item;
        // E.g. 0 or -2 stores 1; the message reads item's fields, so item must be non-null.
        if (quantity <= 0) {
            WalmartLogger.e(LOGTAG, "Quantity provided for item : {" + item.itemId + ", " + item.idType
                    + "} being less than 1, is defaulted to 1");
            this.quantity = 1;
        } else {
            this.quantity = quantity;
        }
    }
}
