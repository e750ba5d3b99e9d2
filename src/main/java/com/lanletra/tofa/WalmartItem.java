package com.lanletra.tofa;

/**
 * Class that holds walmart items identifiers
 */
public class WalmartItem {

    String itemId;
    WalmartItemIdType idType;

    /**
     * Creates a Walmart Item identifier with associated id type.
     * @param itemId id of the item
     * @param idType type of id {WALMART_ID, UPC}
     */
    public WalmartItem(String itemId, WalmartItemIdType idType) {
        // itemId must not be null. Trimming makes " 415101" and "415101" the same item.
        this.itemId = itemId.trim();
        this.idType = idType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WalmartItem that = (WalmartItem) o;

        // Both id and type must match, so the same string as WALMART_ID and as UPC gives two
        // different items.
        if (!itemId.equals(that.itemId)) return false;
        if (idType != that.idType) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal items hash alike.
        int result = itemId.hashCode();
        result = 31 * result + idType.hashCode();
        return result;
    }
}
