package com.lanletra.tofa;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

/**
 * Class for initializing the Walmart SDK.
 *
 * <p>This class must be initialized before Walmart Buy button is used.
 * <p>Use {@link #initialize(android.content.Context)} or
 * {@link #initialize(android.content.Context, boolean)} before placing Walmart Buy button
 * in layouts, to initialize the sdk and configuration parameters.
 */
public final class WalmartSDK {

    private static final String PUBLISHER_ID_KEY = "com.lanletra.PublisherID";

    /**
     * Version of the SDK
     */
    public static final String SDK_VERSION = "1.0.5";

    private static final String LOGTAG =  WalmartSDK.class.getName();
    private static final String INITIALIZE_ERROR_MSG = "Walmart SDK not initialized. Call WalmartSDK.initialize(context) first.";

    private static String sPublisherId;
    private static boolean sLinksharePublisher = false;
    private static boolean sNetPermissionGiven = false;
    private static boolean sInitialized = false;
    private static boolean sDisableTracking = false;
    private static Map<String, String> sTrackingParams = new HashMap<String, String>();

    /**
     * Initializes the Walmart SDK by checking couple of permission requirements and registers the
     * publisher. Mandatory call before starting any other Walmart SDK operations
     *
     * @param context Application context
     * @throws com.lanletra.tofa.WalmartException the exception might have a cause of runtime
     *                                               exception
     */
    public static synchronized void initialize(Context context) {
        initialize(context, false);
    }

    /**
     * Initializes the Walmart SDK by checking couple of permission requirements and registers the
     * publisher. Mandatory call before starting any other Walmart SDK operations.
     *
     * <p>Device id tracking is on by default. Calling this method with
     * {@code disableTracking} parameter removes device id tracking.
     *
     * @param context Application context
     * @param disableTracking disables tracking of device id
     * @throws com.lanletra.tofa.WalmartException the exception might have a cause of runtime
     *                                               exception
     */
    public static synchronized void initialize(Context context, boolean disableTracking) {
        // A missing INTERNET permission does not stop initialization. It is only recorded and
        // logged, and buttons later check the flag.
        if (hasPermission(context, Manifest.permission.INTERNET)) {
            sNetPermissionGiven = true;
        } else {
            WalmartLogger.e(LOGTAG, "INTERNET permission not provided.");
            sNetPermissionGiven = false;
        }

        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // Without manifest meta-data sPublisherId keeps its earlier value, so on a first call
            // the null check below throws.
            if (appInfo.metaData != null) {
                sPublisherId = appInfo.metaData.getString(PUBLISHER_ID_KEY);
            }
        } catch (NameNotFoundException e) {
            // The cause is not attached; only the message reaches the caller.
            throw new WalmartException("Cannot get publisher ID. Refer documentation for more details");
        }

        // The id must be a string meta-data value under PUBLISHER_ID_KEY. A purely numeric
        // android:value is stored as a number, and getString returns null for it.
        if (sPublisherId == null) {
            throw new WalmartException("Cannot get publisher ID. Refer documentation for more details");
        }

        // sLinksharePublisher and sDisableTracking must be set before populateTrackingParams,
        // which reads both.
        sLinksharePublisher = PublisherManager.isLinksharePublisher(sPublisherId);

        sDisableTracking = disableTracking;

        sInitialized = true;

        populateTrackingParams(context);
    }

    /**
     * Synchronized so a thread other than the one calling initialize sees the updated flag.
     */
    static synchronized boolean isInitialized() {
        return sInitialized;
    }

    /**
     * Enables or disables Walmart SDK logging
     * @param enabled boolean to enable or disable logging
     */
    public static void enableDebugging(boolean enabled) {
        WalmartLogger.setEnableLogging(enabled);
    }

    /**
     * Each getter throws WalmartException until an initialize call has completed without throwing.
     */
    static boolean isDisableTracking() {
        if (!isInitialized()) {
            throw new WalmartException(INITIALIZE_ERROR_MSG);
        }
        return sDisableTracking;
    }


    static String getPublisherId() {
        if (!isInitialized()) {
            throw new WalmartException(INITIALIZE_ERROR_MSG);
        }
        return sPublisherId;
    }

    static boolean isLinksharePublisher() {
        if (!isInitialized()) {
            throw new WalmartException(INITIALIZE_ERROR_MSG);
        }
        return sLinksharePublisher;
    }

    static boolean isNetPermissionGiven() {
        if (!isInitialized()) {
            throw new WalmartException(INITIALIZE_ERROR_MSG);
        }
        return sNetPermissionGiven;
    }

    static Map<String, String> getTrackingParams() {
        if (!isInitialized()) {
            throw new WalmartException(INITIALIZE_ERROR_MSG);
        }
        return sTrackingParams;
    }

    /**
     * The referer is the host app's package name, and affpublishertype is derived from
     * sLinksharePublisher. For example, initialize(ctx, true) leaves out deviceid.
     */
    private static void populateTrackingParams(Context context) {
        // Cleared first, so a deviceid from an earlier initialize is not kept once tracking is off.
        sTrackingParams.clear();
        sTrackingParams.put("veh", "aff");
        sTrackingParams.put("affs", "sdk");
        sTrackingParams.put("affsdkversion", SDK_VERSION);
        sTrackingParams.put("affsdktype", "android");
        sTrackingParams.put("affsdkreferer", context.getPackageName());

        if (sLinksharePublisher) {
            sTrackingParams.put("affpublishertype", "linkshare");
        } else {
            sTrackingParams.put("affpublishertype", "inhouse");
        }

        // deviceid is the ANDROID_ID value of Settings.Secure, added only when tracking is not
        // disabled.
        if (!sDisableTracking) {
            sTrackingParams.put("deviceid", Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
        }
    }

    private static boolean hasPermission(Context context, String perm) {
        // Checks the permission of the calling process or this app.
        return (context.checkCallingOrSelfPermission(perm) == PackageManager.PERMISSION_GRANTED);
    }
}
