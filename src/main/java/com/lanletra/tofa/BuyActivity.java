/*
 * Shows a checkout page inside a WebView for the URL passed in the launching intent, under a
 * toolbar whose close icon ends the activity. onCreate reads the URL and configures the WebView
 * and its error client before any load. It then loads either that URL or a bundled error page,
 * depending on a connectivity check. WebView state is written into the saved bundle so that a
 * recreated activity restores its pages instead of reloading them.
 */
package com.lanletra.tofa;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * This class will handle the flow of the BuyNow button.
 * It loads the user's items (selected to buy) in a web page
 * where users can review, alter and checkout.
 * <p>
 * When a user presses the back button, the previous web page of the
 * {@link android.webkit.WebView} is displayed, if there is one.
 */
public class BuyActivity extends AppCompatActivity {

    /**
     * Intent extra key for the URL to load; the button class reads it to start this activity.
     */
    static final String ADD_TO_CART_URL_KEY = "URL";

    /**
     * Local asset page shown instead of the remote page when offline at start, or when a main load
     * fails with one of the checked network errors.
     */
    private static final String WEBVIEW_ERROR_FILE = "file:///android_asset/error.html";
    private static final String WEBVIEW_USER_AGENT = "Affiliate Buy Button Mobile";

    private static final String LOGTAG = BuyActivity.class.getName();

    private WebView mWebView;
    private String mAddtoCartUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_walmart_activity_buy);

        // The launching intent must carry extras; if this key is absent, the URL is null.
        mAddtoCartUrl = getIntent().getExtras().getString(ADD_TO_CART_URL_KEY);
        WalmartLogger.i(LOGTAG, "Open URL: " + mAddtoCartUrl);

        initWebview(savedInstanceState);
        initTitlebar();
    }

    private void initWebview(Bundle savedInstanceState) {
        mWebView = findViewById(R.id.com_walmart_buyactivity_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);

        // An explicit database directory, built from the app's package name, is set only below API
        // 19.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mWebView.getSettings().setDatabasePath("/data/data/" +
                    mWebView.getContext().getPackageName() + "/databases/");
        }

        mWebView.getSettings().setUserAgentString(WEBVIEW_USER_AGENT);

        // From API 21 this lets the WebView load some insecure content on secure pages, which it
        // otherwise blocks there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // The check falls back to true when it cannot be made, so the remote page is still
        // attempted.
        boolean connected = getConnectionStatus();
        WalmartLogger.i(LOGTAG, "Connection status: " + connected);
        mWebView.setNetworkAvailable(connected);

        mWebView.setWebViewClient(new WebViewClient() {
            // Only these three failures to reach the server swap in the error page; other error
            // codes leave the WebView's default handling in place.
            final Set<Integer> errorCodesToCheck = new HashSet<>(Arrays.asList(
                    WebViewClient.ERROR_HOST_LOOKUP,
                    WebViewClient.ERROR_CONNECT,
                    WebViewClient.ERROR_TIMEOUT));

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                if (errorCodesToCheck.contains(errorCode)) {
                    view.loadUrl(WEBVIEW_ERROR_FILE);
                }
            }

            // The request/error overload exists only from API 23. Older devices use the deprecated
            // overload above, so both must stay. From API 23 it also reports the page's images,
            // scripts and other subresources, whose failure leaves the page itself in place.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                if (request.isForMainFrame() && errorCodesToCheck.contains(error.getErrorCode())) {
                    view.loadUrl(WEBVIEW_ERROR_FILE);
                }
            }
        });

        // A non-null bundle means onRestoreInstanceState will hand the saved pages back to the
        // WebView, so no fresh load is started here.
        if (savedInstanceState == null) {
            if (connected) {
                mWebView.loadUrl(mAddtoCartUrl);
            } else {
                mWebView.loadUrl(WEBVIEW_ERROR_FILE);
            }
        }
    }

    private void initTitlebar() {
        Toolbar titlebar = findViewById(R.id.com_walmart_titlebar);
        titlebar.setTitleTextAppearance(getApplicationContext(), R.style.com_walmart_buyactivity_titlestyle);
        titlebar.setNavigationIcon(R.drawable.com_walmart_close_button);

        setSupportActionBar(titlebar);
        getSupportActionBar().setTitle(R.string.com_walmart_buyactivity_title);

        titlebar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the whole activity at once, unlike the back key, which first steps back
                // through the web pages.
                finish();
            }
        });
    }

    /**
     * Reports whether the active network is in the CONNECTED state. No active network gives false,
     * while a missing service or any throwable keeps the initial true, and the throwable is
     * logged.
     */
    private boolean getConnectionStatus() {
        boolean connected = true;
        try {
            ConnectivityManager conMan = (ConnectivityManager) getSystemService(
                            Context.CONNECTIVITY_SERVICE);
            if (conMan != null) {
                NetworkInfo ni = conMan.getActiveNetworkInfo();
                connected = ni != null && ni.getState() == NetworkInfo.State.CONNECTED;
            }
        } catch (Throwable ex) {
            WalmartLogger.e(LOGTAG, "Connection status failed: " + ex.getMessage());
        }

        return connected;
    }

    @Override
    public void onBackPressed() {
        // Web history is used up first, so several back presses may be needed before the activity
        // closes.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving into the activity's bundle lets the WebView get its history back after a
        // recreation such as a rotation.
        mWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mWebView.restoreState(savedInstanceState);
    }
}
