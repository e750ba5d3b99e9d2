// Stand-in for the Pinterest PinIt SDK's PinIt: pinning hands the image, its description and its link to the
// Pinterest app as a send intent, then reports completion to the listener, or the failure (no partner id set, no
// Pinterest app to take it) through onException.
package com.pinterest.pinit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * doPinIt sends the image to the Pinterest package as a send intent; partner id and debug flag are
 * static, shared by all instances.
 */
public class PinIt {

    private static final String TAG = PinIt.class.getName();
    private static final String PINTEREST_PACKAGE = "com.pinterest";

    private static String sPartnerId;
    private static boolean sDebugMode;

    private Uri _imageUri;
    private String _url;
    private String _description;
    private PinItListener _listener;

    public static void setPartnerId(String partnerId) {
        sPartnerId = partnerId;
    }

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    public void setImageUri(Uri imageUri) {
        _imageUri = imageUri;
    }

    public void setUrl(String url) {
        _url = url;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public void setListener(PinItListener listener) {
        _listener = listener;
    }

    public void doPinIt(Context context) {
        try {
            if (sPartnerId == null || sPartnerId.isEmpty()) {
                throw new IllegalStateException("No Pinterest partner id set");
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(PINTEREST_PACKAGE);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, _imageUri);
            // Text is description and URL joined by a space, or whichever one is non-null.
            intent.putExtra(Intent.EXTRA_TEXT, _description == null ? _url
                    : _url == null ? _description : _description + " " + _url);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            if (sDebugMode) {
                Log.d(TAG, "Pinning " + _imageUri + " for partner " + sPartnerId);
            }
            context.startActivity(intent);
        } catch (Exception ex) {
            if (_listener != null) {
                _listener.onException(ex);
            }
            return;
        }
        if (_listener != null) {
            _listener.onComplete(true);
        }
    }
}
