/*
 * Describes one saved look: its owner, photo, model, creating and updating app IDs, and its
 * per-product detail entries.
 */
package com.pelnezo.tryitonme.service.dto;

import java.util.Date;
import java.util.List;

public class UserLookDTO {
    public Integer CreatedByAppID;

    public long ID;

    public Integer LastUpdatedByAppID;

    public Integer ModelID;

    public PhotoDTO Photo;

    public String ResizedPhoto;

    public Date SysCreationDate;

    public UserLookBlobDTO Thumbnail;

    public String UserLookName;

    public UserDTO User;

    /**
     * Each detail entry points back here through UserLookDetailDTO.UserLook, so the two objects
     * reference each other.
     */
    public List<UserLookDetailDTO> UserLookDetails;

    public UserLookDTO() {

    }
}
