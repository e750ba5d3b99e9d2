/*
 * A look that belongs to a brand and a person type and is built from HotlookDetails entries. It
 * has localized text in ValueLcs, a thumbnail blob and update date, and an optional sort order.
 */
package com.pelnezo.tryitonme.service.dto;

import java.util.Date;
import java.util.List;

public class HotlookDTO {
    public List<HotlookDetailDTO> HotlookDetails;
    public Integer ShortDescriptionLc;
    public Integer DescriptionLc;

    public List<HotlookLcDTO> ValueLcs;

    public BrandDTO Brand;
    public PersonTypeDTO PersonType;

    public int ID;
    public BlobEntity Blob;
    public Integer ListOrder;
    public Date ThumbnailUpdateDate;
}
