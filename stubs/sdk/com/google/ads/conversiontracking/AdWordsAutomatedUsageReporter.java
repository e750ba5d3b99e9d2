// Stand-in for the AdWords conversion tracking SDK's AdWordsAutomatedUsageReporter (an ad service): turning on usage
// reporting only notes it in the log.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public final class AdWordsAutomatedUsageReporter {

    private static final String TAG = AdWordsAutomatedUsageReporter.class.getName();

    private AdWordsAutomatedUsageReporter() {
    }

    public static void enableAutomatedUsageReporting(Context context, String conversionId) {
        Log.i(TAG, "Automated usage reporting on for conversion id " + conversionId);
    }
}
