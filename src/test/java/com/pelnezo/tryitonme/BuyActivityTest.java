/*
 * Drives the buy-button checkout under Robolectric. A tried-on product goes through the cart to
 * the offers screen, its buy button is clicked, and the test checks the started BuyActivity
 * intent, the cart address nested in it, the logged impression URLs and the checkout WebView.
 * Impressions are read back from the component's log, so debugging is switched on before each test
 * and off after it. Error handling is tested by calling the WebView client's error callbacks
 * directly and by clearing the active network before a launch.
 */
package com.pelnezo.tryitonme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.lanletra.tofa.BuyActivity;
import com.lanletra.tofa.WalmartSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class BuyActivityTest extends AppTestBase {
    /**
     * Asset page the checkout loads in place of its URL once it treats the page as unreachable.
     * The tests compare the WebView's last loaded URL with it.
     */
    private static final String ERROR_PAGE = "file:///android_asset/error.html";

    /** The component's own log switch, so that the impressions it sends can be seen. */
    @Before
    public void logTheComponent() {
        WalmartSDK.enableDebugging(true);
    }

    /**
     * Resets the static debugging switch so later tests run with it off.
     */
    @After
    public void quietTheComponent() {
        WalmartSDK.enableDebugging(false);
    }

    /**
     * Collects, in log order, every line logged under the component's tag that starts with the
     * impression prefix. The prefix is cut off by its length and the rest is parsed. If nothing
     * matches, the list is empty.
     */
    private static List<Uri> impressions() {
        List<Uri> urls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BuyButton")) {
            if (item.msg.startsWith("Impression url ")) {
                urls.add(Uri.parse(item.msg.substring("Impression url ".length())));
            }
        }
        return urls;
    }

    @Test
    public void walmartBuyButtonOpensCheckoutForTheItem() throws Exception {
        StartActivity start = startRegistered();
        LooksCartProductActivity offers = LooksCartProductActivityTest.openOffers(start,
                LooksCartProductActivityTest.tryOn(start, LooksCartProductActivityTest.RUBY, null).products.get(0));
        // The click starts a new activity instead of opening the page in place, so the test takes
        // the started intent and checks its target.
        offers.findViewById(R.id.com_walmart_buybutton).performClick();
        Intent intent = nextStarted(offers);
        assertEquals(BuyActivity.class.getName(), intent.getComponent().getClassName());

        // A Linkshare publisher: the cart address goes, encoded twice, through Linkshare's redirect.
        String url = intent.getStringExtra("URL");
        assertTrue(url, url.startsWith("http://links.shop.example/fs-bin/click?") && url.endsWith("&id=lnk-tryitonme"));
        // The address is nested. getQueryParameter decodes RD_PARM1 once, and the cart URL inside
        // is still percent-encoded, so URLDecoder removes the second layer before parsing.
        Uri cart = Uri.parse(URLDecoder.decode(Uri.parse(url).getQueryParameter("RD_PARM1"), "UTF-8"));
        assertEquals("partner.shop.example", cart.getHost());
        assertEquals("/cart/buynow", cart.getPath());
        assertEquals(LooksCartProductActivityTest.RUBY + "|1", cart.getQueryParameter("upcs"));
        assertEquals("", cart.getQueryParameter("items"));
        assertEquals("orange", cart.getQueryParameter("colorscheme"));
        assertEquals("linkshare", cart.getQueryParameter("affpublishertype"));
        assertEquals(app.getPackageName(), cart.getQueryParameter("affsdkreferer"));

        // Impressions for the item added and the button shown, tied to the checkout by one tracking id;
        // their beacon can't be reached, which the component only logs.
        List<Uri> sent = impressions();
        assertEquals(2, sent.size());
        assertEquals("buynow_button_add_item", sent.get(0).getQueryParameter("affsdkaction"));
        assertEquals("buynow_button_impression", sent.get(1).getQueryParameter("affsdkaction"));
        for (Uri impression : sent) {
            assertEquals("beacon.shop.example", impression.getHost());
            assertEquals(cart.getQueryParameter("affsdktrack"), impression.getQueryParameter("affsdktrack"));
            assertEquals("lnk-tryitonme", impression.getQueryParameter("affpublisherid"));
            assertEquals(LooksCartProductActivityTest.RUBY + "|1", impression.getQueryParameter("upcs"));
        }
        // Posting runs off the test thread, so the test waits until both failures are logged under
        // the posting tag before it reads the first message.
        waitFor("the failed impressions", () -> ShadowLog.getLogsForTag("ImpressionPost").size() == 2);
        assertEquals("Impression not posted due to connection problem.", ShadowLog.getLogsForTag("ImpressionPost").get(0).msg);

        // Launches the checkout with the exact intent the button produced, so the WebView must
        // load the redirect URL unchanged.
        BuyActivity buy = launch(BuyActivity.class, intent);
        WebView page = buy.findViewById(R.id.com_walmart_buyactivity_webview);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        assertEquals("Affiliate Buy Button Mobile", page.getSettings().getUserAgentString());
        Toolbar bar = buy.findViewById(R.id.com_walmart_titlebar);
        assertEquals(app.getString(R.string.com_walmart_buyactivity_title), bar.getTitle().toString());
        // The test finds the toolbar's navigation button by type among its children and clicks it.
        // The isFinishing check below shows that the click closes the checkout.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        assertTrue(buy.isFinishing());
    }

    /**
     * Uses the same two-step decoding as the first test: the redirect parameter, then URLDecoder,
     * then parse.
     */
    private static Uri cart(Intent checkout) throws Exception {
        return Uri.parse(URLDecoder.decode(Uri.parse(checkout.getStringExtra("URL")).getQueryParameter("RD_PARM1"), "UTF-8"));
    }

    @Test
    public void checkoutLeavesOutTheDeviceIdOnceTheComponentIsInitializedWithoutTracking() throws Exception {
        StartActivity start = startRegistered();
        LooksCartProductActivity offers = LooksCartProductActivityTest.openOffers(start,
                LooksCartProductActivityTest.tryOn(start, LooksCartProductActivityTest.RUBY, null).products.get(0));
        View buy = offers.findViewById(R.id.com_walmart_buybutton);
        buy.performClick();
        // Before the component is re-initialised, the cart carries the device id that openOffers
        // wrote into the secure settings.
        assertEquals("5f2c0a9e71d3b846", cart(nextStarted(offers)).getQueryParameter("deviceid"));
        // The same button view is clicked again after this call, and the new cart has no deviceid
        // parameter at all, so getQueryParameter gives null.
        WalmartSDK.initialize(offers, true);
        buy.performClick();
        assertNull(cart(nextStarted(offers)).getQueryParameter("deviceid"));
    }

    @Test
    public void checkoutShowsTheErrorPageWithoutANetworkOrWhenTheHostCannotBeReached() {
        String url = "http://links.shop.example/fs-bin/click?id=lnk-tryitonme";
        Intent intent = new Intent(app, BuyActivity.class).putExtra("URL", url);
        WebView page = launch(BuyActivity.class, intent).findViewById(R.id.com_walmart_buyactivity_webview);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A file-not-found error leaves the loaded URL as it was. The host-lookup error that
        // follows replaces it with the error page.
        client.onReceivedError(page, WebViewClient.ERROR_FILE_NOT_FOUND, "not found", url);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "unknown host", url);
        assertEquals(ERROR_PAGE, shadowOf(page).getLastLoadedUrl());

        // With no active network, the checkout loads the error page at launch, without any error
        // callback.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        page = launch(BuyActivity.class, intent).findViewById(R.id.com_walmart_buyactivity_webview);
        assertEquals(ERROR_PAGE, shadowOf(page).getLastLoadedUrl());
    }

    /** A request as the WebView hands it to its client, for the page itself or for a part of it. */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A dynamic proxy implements the interface. isForMainFrame answers mainFrame and every
        // other method returns the parsed URL, so only isForMainFrame and getUrl give usable
        // answers.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : Uri.parse(url));
    }

    @Test
    public void checkoutKeepsItsPageWhenOnlyAnImageOfItCannotBeReached() {
        String url = "http://links.shop.example/fs-bin/click?id=lnk-tryitonme";
        WebView page = launch(BuyActivity.class, new Intent(app, BuyActivity.class).putExtra("URL", url))
                .findViewById(R.id.com_walmart_buyactivity_webview);
        WebResourceError hostLookup = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "unknown host"; }
        };
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A failed sub-resource request, where mainFrame is false, keeps the checkout page. The
        // same error on the main frame below swaps in the error page.
        client.onReceivedError(page, request("http://tracker.example/pixel.gif", false), hostLookup);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        client.onReceivedError(page, request(url, true), hostLookup);
        assertEquals(ERROR_PAGE, shadowOf(page).getLastLoadedUrl());
    }
}
