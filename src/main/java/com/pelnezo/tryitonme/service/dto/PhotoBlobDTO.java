/*
 * One stored image of a photo, as bytes or a Base64 string. It carries its size, dimensions,
 * optional type, update date and a MaxBlob flag.
 */
package com.pelnezo.tryitonme.service.dto;

import java.util.Date;

public class PhotoBlobDTO {
    public long ID;
    public byte[] Blob;
    public String BlobBase64;
    public Date UpdateDate;
    public Short Type;
    public boolean MaxBlob;
    public Integer Width;
    public Integer Height;
    public Integer Size;
}
