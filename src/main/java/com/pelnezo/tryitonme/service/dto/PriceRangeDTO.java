/*
 * A named price range. Min and Max are Integer, so either bound may be null.
 */
package com.pelnezo.tryitonme.service.dto;

public class PriceRangeDTO {
    public int ID;
    public String Name;
    public Integer Min;
    public Integer Max;
    public boolean isSelected;
}
