// Stand-in for the Facebook SDK's LoginManager (sign-in service): logging in signs in the one local account at once,
// granting the permissions asked for, and reports the new token to the callback registered last.
package com.facebook.login;

import android.app.Activity;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.LocalAccount;

import java.util.Collection;
import java.util.UUID;

public final class LoginManager {

    private static final String TAG = LoginManager.class.getName();
    private static LoginManager sInstance;

    private FacebookCallback<LoginResult> _callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        _callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (_callback == null) {
            Log.w(TAG, "Log-in with no callback registered");
            return;
        }
        AccessToken token = new AccessToken(UUID.randomUUID().toString(), LocalAccount.USER_ID, permissions);
        _callback.onSuccess(new LoginResult(token));
    }
}
