/*
 * A photo record. It holds the original, resized and processed forms, each as a string and as
 * bytes with its own update date, along with processing inputs and results, status, owner and
 * looks. PhotoData.Photo points back to this object, so the graph is cyclic.
 */
package com.pelnezo.tryitonme.service.dto;

import java.util.Date;
import java.util.List;

public class PhotoDTO {

    public String RequestID;

    public String ProcessComputerIP;

    public Date ProcessedThumbnailUpdateDate;

    public Date ProcessedPhotoUpdateDate;

    public String InputParams;

    public String InputVectors;

    public String LogPhoto;

    public String RejectCauses;

    public String Features;

    public Date StartProcessDate;

    public PhotoDataDTO PhotoData;

    public List<PhotoBlobDTO> PhotoBlobs;

    public Date PhotoStatusDate;

    public long ID;

    public String Masks;

    public String InputEyesPinsPoints;

    public UserDTO User;
    public String OriginalPhoto;
    public Date Arrivaldate;
    public String ResizedPhoto;
    public Long SessionID;
    public Integer OriginalPhotoSize;
    /**
     * A primitive int, so it reads 0 when no status was set.
     */
    public int StatusID;
    public byte[] ResizedPhotoBytes;
    public byte[] ProcessedPhotoBytes;
    public byte[] OriginalPhotoBytes;
    public Date OriginalPhotoUpdateDate;
    public String ProcessedPhoto;
    /**
     * A primitive long that defaults to 0 when absent, while User may be null; the two can
     * disagree.
     */
    public long UserID;
    public int PhotoAngle;
    public String UniqueID;
    public Long UniquePicID;
    public List<UserLookDTO> UserLooks;
    /**
     * Integer rather than boolean, so null, 0 and other values are all possible.
     */
    public Integer Hidden;
}
