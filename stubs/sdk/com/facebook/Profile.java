// Stand-in for the Facebook SDK's Profile: a user's public profile (ids, name parts, profile link and picture).
package com.facebook;

import android.net.Uri;

public final class Profile {

    private final String _id;
    private final String _firstName;
    private final String _middleName;
    private final String _lastName;
    private final String _name;
    private final Uri _linkUri;

    public Profile(String id, String firstName, String middleName, String lastName, String name, Uri linkUri) {
        _id = id;
        _firstName = firstName;
        _middleName = middleName;
        _lastName = lastName;
        _name = name;
        _linkUri = linkUri;
    }

    public String getId() {
        return _id;
    }

    public String getFirstName() {
        return _firstName;
    }

    public String getMiddleName() {
        return _middleName;
    }

    public String getLastName() {
        return _lastName;
    }

    public String getName() {
        return _name;
    }

    public Uri getLinkUri() {
        return _linkUri;
    }

    /**
     * The address of the user's picture at the given size in pixels.
     */
    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("https://graph.facebook.com/").buildUpon()
                .appendPath(_id)
                .appendPath("picture")
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height))
                .build();
    }
}
