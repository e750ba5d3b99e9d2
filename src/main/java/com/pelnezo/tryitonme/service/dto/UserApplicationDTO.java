/*
 * Links a user to an application with a registration date; UserType is boxed and may be null.
 */
package com.pelnezo.tryitonme.service.dto;

import java.util.Date;

public class UserApplicationDTO {
    public int ApplicationID;

    public Date DateOfReg;

    public long ID;

    public UserDTO User;

    public Integer UserType;

    public UserApplicationDTO() {

    }
}
