/*
 * Writes a Facebook SDK Profile as a JSON object with snake_case keys for the id, the name parts,
 * the profile link and a picture URI.
 */
package com.pelnezo.tryitonme.service;

import com.facebook.Profile;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ProfileSerializer implements JsonSerializer<Profile> {
    @Override
    public JsonElement serialize(Profile src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject js = new JsonObject();
        js.addProperty("id", src.getId());
        js.addProperty("name", src.getName());
        js.addProperty("first_name", src.getFirstName());
        // addProperty stores a null name part, such as an empty middle name, as a JSON null rather
        // than an empty string.
        js.addProperty("middle_name", src.getMiddleName());
        js.addProperty("last_name", src.getLastName());
        // An absent link URI, common when the link permission was not granted, is written as null.
        js.addProperty("link", src.getLinkUri() != null ? src.getLinkUri().toString() : null);
        // Requests the picture URI for a 100 by 100 size and stores its string form.
        js.addProperty("picture", src.getProfilePictureUri(100, 100).toString());
        return js;
    }
}
