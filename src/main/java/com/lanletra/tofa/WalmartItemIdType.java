package com.lanletra.tofa;

/**
 * Item identifier types.
 */
public enum WalmartItemIdType {
    /**
     * WALMART_ID entries are parsed from itemWalmartIds and UPC entries from itemUPCs.
     */
    WALMART_ID, UPC
}
