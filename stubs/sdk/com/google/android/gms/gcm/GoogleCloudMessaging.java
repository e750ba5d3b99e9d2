// Stand-in for Google Play services' GoogleCloudMessaging: registering gives a registration id derived from the sender
// ids and the app's package (the same for the same app and senders), and a received message's type is its
// "message_type" extra, a plain message when that is absent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    private static final String EXTRA_MESSAGE_TYPE = "message_type";
    private static GoogleCloudMessaging sInstance;

    private final Context _context;

    private GoogleCloudMessaging(Context context) {
        _context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * @throws IOException "INVALID_SENDER" when no sender id is given or one is blank.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("INVALID_SENDER");
        }
        for (String senderId : senderIds) {
            if (senderId == null || senderId.trim().isEmpty()) {
                throw new IOException("INVALID_SENDER");
            }
        }
        String registration = _context.getPackageName() + "/" + TextUtils.join(",", senderIds);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(registration.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
