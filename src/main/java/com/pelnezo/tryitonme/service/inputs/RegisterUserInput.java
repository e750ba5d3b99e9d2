package com.pelnezo.tryitonme.service.inputs;

import com.pelnezo.tryitonme.service.dto.UserDTO;

/**
 * Request input registering a user, carrying the user data, the app version and a notification
 * preference flag.
 */
public class RegisterUserInput extends BaseInput {
    public String AppVersion;

    public boolean PreferNotificationNoBlob;

    public UserDTO User;
}
