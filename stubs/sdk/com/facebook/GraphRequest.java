// Stand-in for the Facebook SDK's GraphRequest: the "me" request answers the signed-in local account's profile with
// the fields asked for in the "fields" parameter (the e-mail only when the token was granted "email"), on the main
// thread after the caller's turn, as an asynchronous request does.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {

    private static final String TAG = GraphRequest.class.getName();
    /** The fields answered when the request names none. */
    private static final String DEFAULT_FIELDS = "id,name";

    private final AccessToken _accessToken;
    private final GraphJSONObjectCallback _callback;
    private Bundle _parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        _accessToken = accessToken;
        _callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        _parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                _callback.onCompleted(answerMe(), new GraphResponse());
            }
        });
    }

    /**
     * @return the asked-for fields of the token's user, or null when the token is not the local account's.
     */
    private JSONObject answerMe() {
        if (_accessToken == null || !LocalAccount.USER_ID.equals(_accessToken.getUserId())) {
            Log.e(TAG, "No signed-in user for the me request");
            return null;
        }
        String fields = _parameters.getString("fields", DEFAULT_FIELDS);
        try {
            JSONObject profile = LocalAccount.profileFields();
            JSONObject answer = new JSONObject();
            for (String field : fields.split(",")) {
                String name = field.trim();
                if (profile.has(name) && (!name.equals("email") || _accessToken.hasPermission("email"))) {
                    answer.put(name, profile.get(name));
                }
            }
            return answer;
        } catch (JSONException ex) {
            Log.e(TAG, "Error", ex);
            return null;
        }
    }
}
