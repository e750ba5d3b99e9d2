/*
 * Checks where each star rating sends the user from the rate screen, which is opened after
 * registering. One or two stars lead to a mail chooser addressed to support, and three to five
 * stars lead to the store, or to its web page when only a browser can open the link. Low and high
 * ratings are both expected to store UserRatedApp, clear the session token and finish the screen.
 */
package com.pelnezo.tryitonme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import org.junit.Test;

public class RateUsActivityTest extends AppTestBase {

    private RateUsActivity openRateUs() {
        startRegistered();
        return launch(RateUsActivity.class, new Intent(app, RateUsActivity.class));
    }

    /** Rating is kept, so that a later exit from the try-on screen doesn't bring the rate screen back. */
    private void assertRatedAndLoggedOut(RateUsActivity rate) {
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("UserRatedApp", false));
        assertNull(TryItOnCore.getInstance(rate).Token);
        assertTrue(rate.isFinishing());
    }

    @Test
    public void oneOrTwoStarsDraftAMailToSupport() {
        RateUsActivity rate = openRateUs();
        click(rate, R.id.ratingBar2);
        Intent chooser = nextStarted(rate);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] { "support@shop.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertRatedAndLoggedOut(rate);
    }

    @Test
    public void threeToFiveStarsOpenTheStorePage() {
        RateUsActivity rate = openRateUs();
        click(rate, R.id.ratingBar4);
        Intent store = nextStarted(rate);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertRatedAndLoggedOut(rate);
    }

    @Test
    public void withoutAStoreAppTheStoreWebPageOpens() {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
        // Registers an activity that answers http view intents, so the web store page can be
        // opened while no activity answers market: links.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        RateUsActivity rate = openRateUs();
        // With activity checks on, Robolectric throws ActivityNotFoundException for an intent that
        // no registered activity resolves, so the market: link fails and the screen falls back to
        // http.
        shadowOf(app).checkActivities(true);
        click(rate, R.id.ratingBar5);
        Intent store = nextStarted(rate);
        assertEquals("http", store.getData().getScheme());
        assertEquals(app.getPackageName(), store.getData().getQueryParameter("id"));
        assertTrue(rate.isFinishing());
    }
}
