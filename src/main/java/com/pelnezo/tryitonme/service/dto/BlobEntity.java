/*
 * Pairs raw bytes with an ID and a modification date.
 */
package com.pelnezo.tryitonme.service.dto;

import java.util.Date;

public class BlobEntity {
    public Date ModifiedDate;
    public int ID;
    public byte[] Blob;
}
