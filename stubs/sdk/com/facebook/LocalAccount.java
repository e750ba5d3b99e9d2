// Part of the stand-in for the Facebook SDK (sign-in service): the one local account that logging in signs in, and
// whose profile the Graph "me" request answers.
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalAccount {

    public static final String USER_ID = "1000000000000001";
    private static final String FIRST_NAME = "Local";
    private static final String LAST_NAME = "User";
    private static final String EMAIL = "local.user@example.com";
    private static final String LOCALE = "en_US";

    private LocalAccount() {
    }

    /**
     * Every profile field the account has, under its Graph name.
     */
    static JSONObject profileFields() throws JSONException {
        JSONObject fields = new JSONObject();
        fields.put("id", USER_ID);
        fields.put("name", FIRST_NAME + " " + LAST_NAME);
        fields.put("first_name", FIRST_NAME);
        fields.put("last_name", LAST_NAME);
        fields.put("email", EMAIL);
        fields.put("link", "https://www.facebook.com/" + USER_ID);
        fields.put("locale", LOCALE);
        return fields;
    }
}
