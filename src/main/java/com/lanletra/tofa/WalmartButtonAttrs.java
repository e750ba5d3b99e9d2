/*
 * Holds a button's color, size and ordered list of line items, and turns them into query
 * parameters. Items stay unique by equals on the item: adding an existing item sums the
 * quantities, updating sets the quantity, and removing subtracts and drops the entry at zero or
 * below. The change methods return whether the list changed, which the button uses to decide on an
 * impression. The list is returned as the same object, so callers that alter it go around these
 * rules.
 */
package com.lanletra.tofa;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class WalmartButtonAttrs {

    private WalmartButtonSize mSize = WalmartButtonSize.PRIMARY;
    private WalmartButtonColor mColor = WalmartButtonColor.ORANGE;

    private ArrayList<WalmartLineItem> mLineItems;

    static final String BUY_NOW_TEXT = "Buy Now";
    static final int WM_SPARK = R.drawable.com_walmart_spark;

    WalmartButtonAttrs() {
        this(WalmartButtonSize.PRIMARY, WalmartButtonColor.ORANGE);
    }

    WalmartButtonAttrs(WalmartButtonSize size, WalmartButtonColor color) {
        this.mSize = size;
        this.mColor = color;
        this.mLineItems = new ArrayList<>();
    }

    WalmartButtonAttrs(WalmartButtonSize size, WalmartButtonColor color, List<WalmartLineItem> items) {
        this(size, color);
        setLineItems(items);
    }

    WalmartButtonAttrs(WalmartButtonSize size, WalmartButtonColor color, String items, String upcs) {
        this(size, color, WalmartItemUtils.getParsedLineItems(items, upcs));
    }

    public WalmartButtonSize getSize() {
        return mSize;
    }

    public WalmartButtonColor getColor() {
        return mColor;
    }

    public ArrayList<WalmartLineItem> getLineItems() {
        return mLineItems;
    }

    /**
     * Linear search by equals; returns the first matching position, or -1 if there is none.
     */
    int getIndexOfItem(WalmartItem item) {
        int index = -1;
        for(int i = 0; i < mLineItems.size(); ++i) {
            if (mLineItems.get(i).item.equals(item)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Clears first, then adds each entry back through addItem, so duplicates merge and quantities
     * below 1 are dropped with a log. A null list or a null element ends in a WalmartException
     * after the clear, leaving only the items added up to that point.
     */
    void setLineItems(List<WalmartLineItem> items) {
        mLineItems.clear();
        try {
            for (WalmartLineItem lineItem : items) {
                addItem(lineItem.item, lineItem.quantity);
            }
        } catch (NullPointerException e) {
            throw new WalmartException("Items cannot be null.");
        }
    }

    boolean addItem(WalmartItem item, int quantity) {
        boolean result = true;
        if (item == null)
            throw new WalmartException("Item cannot be null.");
        // A quantity of 0 or less is logged and refused with false rather than thrown.
        if (quantity < 1) {
            WalmartLogger.e("WMT Add Item", "Quantity cannot be less than 1. Item : {" + item.itemId + ", " + item.idType + "} not added.");
            result = false;
        }
        else {
            int index = getIndexOfItem(item);
            if (index == -1)
                mLineItems.add(new WalmartLineItem(item, quantity));
            else {
                WalmartLineItem lineItem = mLineItems.get(index);
                // Adding 2 of an item already held at 3 leaves one entry of 5.
                lineItem.quantity += quantity;
            }
        }
        return result;
    }

    boolean removeItem(WalmartItem item) {
        // With removeFully set, the entry is removed whatever its quantity; the count passed only
        // has to be at least 1.
        return removeItem(item, 100/* a number greater than minimum possible quantity */, true);
    }

    boolean removeItem(WalmartItem item, int quantity) {
        return removeItem(item, quantity, false);
    }

    boolean removeItem(WalmartItem item, int quantity, boolean removeFully) {
        boolean result = false;
        if (item == null)
            throw new WalmartException("Item cannot be null.");
        if (quantity < 1)
            WalmartLogger.e("WMT Remove Item", "Quantity cannot be less than 1. Item : {" + item.itemId + ", " + item.idType + "} not removed.");
        else {
            int index = getIndexOfItem(item);
            if (index == -1)
                WalmartLogger.e("WMT Remove Item", "Item : {" + item.itemId + ", " + item.idType + "} not present. Therefore, not removed");
            else {
                WalmartLineItem lineItem = mLineItems.get(index);
                lineItem.quantity -= quantity;
                // Example: an item held at 3 keeps an entry of 1 after removing 2, while removing
                // 5 gives -2 and the entry is dropped.
                if (removeFully || mLineItems.get(index).quantity <= 0) {
                    mLineItems.remove(index);
                }
                // True means the list changed, even when the entry stayed with a lower quantity.
                result = true;
            }
        }
        return result;
    }

    boolean updateItem(WalmartItem item, int quantity) {
        boolean result;
        if (item == null)
            throw new WalmartException("Item cannot be null.");
        if (quantity < 1) {
            WalmartLogger.e("WMT Update Item", "Quantity cannot be less than 1. Item : {" + item.itemId + ", " + item.idType + "} not updated.");
            result = false;
        }
        else {
            int index = getIndexOfItem(item);
            // An absent item is added, so update also works as an insert.
            if (index == -1)
                mLineItems.add(new WalmartLineItem(item, quantity));
            else {
                mLineItems.get(index).quantity = quantity;
            }
            result = true;
        }
        return result;
    }

    void removeAllItems(){
        mLineItems.clear();
    }

    void setItemsFromItemsString(String items, String upcs) {
        setLineItems(WalmartItemUtils.getParsedLineItems(items, upcs));
    }

    Map<String, String> getItemsGrouped() {
        LinkedHashMap<String, String> itemsQueryParams = new LinkedHashMap<>();

        String itemQtyDelimiter = "|";

        String delimiterItems = "";
        String delimiterUPCs = "";
        StringBuilder sbItems = new StringBuilder();
        StringBuilder sbUPCs = new StringBuilder();

        // Builds two comma-separated lists of id|quantity, split by id type; every type other than
        // the one checked here goes to upcs. Example: items 11 x2 and 12 x1 of that type plus UPC
        // 99 x3 give items '11|2,12|1' and upcs '99|3'.
        for (WalmartLineItem lineItem : mLineItems) {
            if (lineItem.item.idType == WalmartItemIdType.WALMART_ID) {
                sbItems.append(delimiterItems);
                sbItems.append(lineItem.item.itemId)
                        .append(itemQtyDelimiter)
                        .append(lineItem.quantity);
                delimiterItems = ",";
            }else {
                sbUPCs.append(delimiterUPCs);
                sbUPCs.append(lineItem.item.itemId)
                        .append(itemQtyDelimiter)
                        .append(lineItem.quantity);
                delimiterUPCs = ",";
            }
        }

        // Both keys are always present; an empty cart gives two empty values.
        itemsQueryParams.put("items", sbItems.toString());
        itemsQueryParams.put("upcs", sbUPCs.toString());

        return itemsQueryParams;
    }

    Map<String, String> getAttrsMap() {
        LinkedHashMap<String, String> attrsQueryParams = new LinkedHashMap<>();

        // Lower-cased with a fixed locale so enum names map the same way on every device, for
        // example ORANGE to 'orange'.
        attrsQueryParams.put("colorscheme", mColor.name().toLowerCase(Locale.ENGLISH));
        attrsQueryParams.put("sizescheme", mSize.name().toLowerCase(Locale.ENGLISH));

        return attrsQueryParams;
    }
}
