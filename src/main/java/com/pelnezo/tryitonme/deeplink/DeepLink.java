package com.pelnezo.tryitonme.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.pelnezo.tryitonme.LooksHomeActivity;
import com.pelnezo.tryitonme.LooksPreviewActivity;
import com.pelnezo.tryitonme.LooksUploadActivity;
import com.pelnezo.tryitonme.TryItOnCore;

/**
 * Links of the form tryiton://preview?sku=SKU (try the product on) and
 * tryiton://preview/packages?index=N (the looks, scrolled to look N). The opened screen gets the
 * link as its data and reads the sku or index back from it.
 */
public class DeepLink {
    private static final String SCHEME = "tryiton";
    private static final String HOST_PREVIEW = "preview";
    private static final String PATH_PACKAGES = "/packages";
    private static final String PARAM_SKU = "sku";
    private static final String PARAM_INDEX = "index";

    /**
     * The intent that opens the screen the link names, or null for a null uri or any other link.
     * Without a photo the try-on screen cannot open, so the link leads to the upload screen with
     * the sku, as a product chosen from the search does.
     */
    public static Intent getIntent(Activity activity, Uri data) {
        if (data == null || !SCHEME.equals(data.getScheme()) || !HOST_PREVIEW.equals(data.getHost())) {
            return null;
        }

        String path = data.getPath();
        Intent intent;
        if (path == null || path.isEmpty() || path.equals("/")) {
            if (TryItOnCore.getInstance(activity).ImageBefore != null) {
                intent = new Intent(activity, LooksPreviewActivity.class);
            } else {
                intent = new Intent(activity, LooksUploadActivity.class);
                intent.putExtra("ScanSku", getSku(activity, data));
            }
        } else if (path.equals(PATH_PACKAGES)) {
            intent = new Intent(activity, LooksHomeActivity.class);
        } else {
            return null;
        }
        intent.setData(data);
        return intent;
    }

    /**
     * The link's sku parameter, or null when the link has none.
     */
    public static String getSku(Activity activity, Uri data) {
        String sku = getParameter(data, PARAM_SKU);
        return sku != null && !sku.isEmpty() ? sku : null;
    }

    /**
     * The link's index parameter, or 0 when the link has none or it is not a number.
     */
    public static int getIndex(Activity activity, Uri data) {
        String index = getParameter(data, PARAM_INDEX);
        try {
            return index != null ? Integer.parseInt(index.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String getParameter(Uri data, String name) {
        return data != null && data.isHierarchical() ? data.getQueryParameter(name) : null;
    }
}
