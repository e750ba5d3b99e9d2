// Stand-in for the Facebook SDK's LoginResult: what a successful log-in hands its callback.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {

    private final AccessToken _accessToken;

    LoginResult(AccessToken accessToken) {
        _accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return _accessToken;
    }
}
