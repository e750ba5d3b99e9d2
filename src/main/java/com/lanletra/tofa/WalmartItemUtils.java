package com.lanletra.tofa;

import java.util.ArrayList;

/**
 * Utility class for dealing with walmart items
 */
final class WalmartItemUtils {

    /**
     * The tag is BuyButton's simple name, so these messages share that class's tag.
     */
    private static final String LOGTAG = BuyButton.class.getSimpleName();

    private WalmartItemUtils() {
        // do not use
    }


    /**
     * Both arguments must be non-null; blank strings add nothing. Walmart ids come before UPCs.
     * For example, "415101|2,414898" with "98380000|3" gives three line items.
     */
    static ArrayList<WalmartLineItem> getParsedLineItems(String itemWalmartIds, String itemUPCs) {
        ArrayList<WalmartLineItem> lineItems = new ArrayList<WalmartLineItem>();
        if (!itemWalmartIds.trim().equals("")) {
            lineItems.addAll(parseLineItems(itemWalmartIds, WalmartItemIdType.WALMART_ID));
        }
        if (!itemUPCs.trim().equals("")) {
            lineItems.addAll(parseLineItems(itemUPCs, WalmartItemIdType.UPC));
        }
        return lineItems;
    }

    /**
     * Parse a comma (',') separated string of walmart items. Item and quantity are separated by pipe ('|').
     * Example {"26622148", "408957|3"}
     * <p>If quantity is not provided, default quantity 1 is assumed for the item </p>
     *
     * @param itemsString itemString to be parsed
     * @param idType Id type for the given string
     * @return List of items described by the parameter {@code itemsString}.
     */
    private static ArrayList<WalmartLineItem> parseLineItems(String itemsString, WalmartItemIdType idType) {
        ArrayList<WalmartLineItem> lineItems = new ArrayList<WalmartLineItem>();

        final String itemsDelimiter = ",";
        // split drops trailing empty segments, so "1,2," yields two entries. An inner empty
        // segment, as in "1,,2", is rejected by getParsedLineItem and skipped. Duplicates are not
        // merged: "1,1" gives two line items.
        String[] items = itemsString.split(itemsDelimiter);

        for (int i = 0; i < items.length; i++) {
            WalmartLineItem lineItem = getParsedLineItem(items[i], idType);
            if (lineItem != null) {
                lineItems.add(lineItem);
            }
        }
        return lineItems;
    }

    /**
     * Parse a single item string. Using a default quantity of 1, if not provided or is invalid
     *
     * @return WalmartLineItem described by itemString
     */
    private static WalmartLineItem getParsedLineItem(String itemString, WalmartItemIdType idType) {

        // The pipe is escaped because split takes a regex. Parts after the second are ignored, so
        // "408957|3|9" gives quantity 3.
        final String itemQtyDelimiter = "\\|";

        String[] itemQty = itemString.split(itemQtyDelimiter);

        // invalid item
        if (itemQty[0].trim().equals("")) {
            WalmartLogger.e(LOGTAG, "Item ID cannot be empty for item : " + itemString);
            return null;
        }

        WalmartItem walmartItem = new WalmartItem(itemQty[0], idType);
        int qty = 1;
        if (itemQty.length > 1) {
            // "3" is accepted, while "-3", "2.5" and "x" fall back to 1. "0" passes here, and
            // WalmartLineItem then raises it to 1.
            if (isInteger(itemQty[1].trim())) {
                qty = Integer.parseInt(itemQty[1].trim());
            } else {
                WalmartLogger.e(LOGTAG, "Item quantity invalid for item : " + itemString + " , defaulted to 1");
            }
        }
        return new WalmartLineItem(walmartItem, qty);
    }

    /**
     * Only unsigned digit strings match, so signs and decimals count as invalid.
     */
    private static boolean isInteger(String s) {
        return s.trim().matches("^\\d+$");
    }
}
