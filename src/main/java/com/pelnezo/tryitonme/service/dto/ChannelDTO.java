/*
 * A channel that links products, shades and look details. It carries an image blob and date, a
 * sort order, and an optional Z order and group ID.
 */
package com.pelnezo.tryitonme.service.dto;

import java.util.Date;
import java.util.List;

public class ChannelDTO {
    public List<HotlookDetailDTO> HotlookDetails;
    public List<ProductDTO> Products;
    public String Name;
    public Integer ZOrder;

    public int ID;

    public List<ProductShadeDTO> ProductShades;

    public BlobEntity Blob;
    public Date PhotoUpdateDate;
    public int ListOrder;
    public Integer GroupID;
}
