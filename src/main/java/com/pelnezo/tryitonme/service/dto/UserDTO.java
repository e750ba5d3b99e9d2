/*
 * Carries a user's profile, login, contact and activation data plus lists of photos, sessions,
 * applications and looks, all as public mutable fields with no accessors or checks.
 */
package com.pelnezo.tryitonme.service.dto;

import java.util.Date;
import java.util.List;

public class UserDTO {
    public Integer Activation;

    public String ActivationToken;

    public String Address;

    public String AdvertiserID;

    public String Cellular;

    public String City;

    public Byte ClientType;

    public String Country;

    public Integer CountryCode;

    public Date DateOfBirth;

    public String Email;

    public String FacebookLoginResponse;

    public String Fax;

    public String FirstName;

    /**
     * ID is a primitive long, so an unset user reads as 0, while the boxed Integer and Long fields
     * stay null until assigned.
     */
    public long ID;

    public String LastName;

    public Long LastUsedPhoto;

    public Integer LastUsedPhotoType;

    public String Login;

    public String Password;

    public String Phone;

    public List<PhotoDTO> Photos;

    public Integer SendSpecialUpdates;

    public List<SessionDTO> Sessions;

    public Integer Sex;

    public Integer SourceID;

    public String State;

    public List<UserApplicationDTO> UserApplications;

    public List<UserLookDTO> UserLooks;

    public String ZIP;
}
