/*
 * Analysis results for one photo: a pass status, a validation value, optional age, eyes, gender,
 * hair, race and skin IDs, and optional Svr values for blush, face, foundation, liner, mouth,
 * pencil and teeth.
 */
package com.pelnezo.tryitonme.service.dto;

import java.util.Date;

public class PhotoDataDTO {
    public long ID;
    public Date UpdateDatetime;
    public String Comment;
    public String EarsID;
    public String EyesStatusID;
    public String MouthID;
    /**
     * A Boolean, so null is distinct from false, and unboxing it without a check throws
     * NullPointerException.
     */
    public Boolean PhotoPassedStatus;
    public String ValidationID;
    public Integer BlushSvr;
    public Integer FaceSvr;
    public Integer FoundationSvr;
    public Integer LinerSvr;
    public Integer MouthSvr;
    public Integer PencilSvr;
    public Integer TeethSvr;
    public Integer AgeID;
    public Integer EyesID;
    public Integer GenderID;
    public Integer HairID;
    public Integer RaceID;
    public Integer SkinID;

    public PhotoDTO Photo;
}
