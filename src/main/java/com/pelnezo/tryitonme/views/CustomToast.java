package com.pelnezo.tryitonme.views;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a message as a toast; isLong keeps it on screen for the long duration.
 */
public class CustomToast {

    public static void show(Context context, String text, boolean isLong) {
        Toast.makeText(context, text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
