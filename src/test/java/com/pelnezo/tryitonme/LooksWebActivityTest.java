/*
 * Follows an Amazon offer from a tried-on product to the web screen. The offer button is expected
 * to start LooksWebActivity with a ProductUrl extra that ends in the offers path and the SKU, and
 * that screen is expected to load the URL with JavaScript on. After the first page-finished call,
 * the screen loads a javascript: URL that finds the add-to-cart button and dispatches an event on
 * it. The second call, for that script, must load nothing more and must show the added-to-cart
 * toast exactly once.
 */
package com.pelnezo.tryitonme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.URL;

public class LooksWebActivityTest extends AppTestBase {
    @Test
    public void amazonOfferOpensItsPageAndAddsTheProductToTheCart() throws Exception {
        StartActivity start = startRegistered();
        LooksCartProductActivity offers = LooksCartProductActivityTest.openOffers(start,
                LooksCartProductActivityTest.tryOn(start, LooksCartProductActivityTest.RUBY, null).products.get(0));
        offers.findViewById(R.id.btnAmazon).performClick();
        Intent intent = nextStarted(offers);
        assertEquals(LooksWebActivity.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra("ProductUrl");
        assertTrue(url, url.endsWith("/offers/amazon/" + LooksCartProductActivityTest.RUBY));
        // The offer's page holds the button that the screen clicks.
        assertTrue(IOUtils.toString(new URL(url), "UTF-8").contains("id=\"add-to-cart-button\""));

        LooksWebActivity web = launch(LooksWebActivity.class, intent);
        WebView page = web.findViewById(R.id.webProduct);
        ShadowWebView shadow = shadowOf(page);
        assertEquals(url, shadow.getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());

        // Counted before the page loads, so the last check sees exactly one new toast rather than
        // one for each finish.
        int toasts = ShadowToast.shownToastCount();
        // The page finishes loading (the WebView reports it twice: the page, then the injected click).
        shadow.getWebViewClient().onPageFinished(page, url);
        String click = shadow.getLastLoadedUrl();
        assertTrue(click, click.startsWith("javascript:") && click.contains("getElementById('add-to-cart-button')")
                && click.contains("dispatchEvent"));
        shadow.getWebViewClient().onPageFinished(page, url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(click, shadow.getLastLoadedUrl());
        assertEquals(app.getString(R.string.txt_added_to_amazon_cart), toast());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }
}
