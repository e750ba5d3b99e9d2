package com.pelnezo.tryitonme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;

public class LooksCartProductActivityTest extends AppTestBase {
    /** Amazon $12.99 and Walmart $12.49 in the stand-in's catalogue. */
    static final String RUBY = "081234500011";
    /** Pink Shimmer (offered by both stores), then Plum Glow and Berry Cream (offered by none). */
    static final String PARTY_LOOK = "LOOK-PARTY";

    /**
     * The user's photo (a face: skin with darker hair above), chosen, uploaded and confirmed as the
     * upload screens do, then sku tried on it as the try-on screen does; coupons receives its coupons.
     */
    static ImageInfo tryOn(Activity activity, String sku, List<CouponInfo> coupons) throws Exception {
        givePhoto(activity, null, null, null);
        return TryItOnCore.getInstance(activity).paint(activity, null, sku, false, coupons, null);
    }

    /**
     * Adds a tried-on product to the cart as the try-on strip's cart toggle does, opens the cart,
     * taps its row's Buy button and opens the offers screen it starts, with its offers loaded.
     */
    static LooksCartProductActivity openOffers(Activity start, ProductInfo product) throws Exception {
        // The device's id, which the buy button's tracking sends: every device has one, Robolectric none.
        Settings.Secure.putString(start.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c0a9e71d3b846");
        TryItOnCore.getInstance(start).addToCart(start, product);
        LooksCartActivity cart = launch(LooksCartActivity.class, new Intent(start, LooksCartActivity.class));
        ListView rows = cart.findViewById(R.id.lstCartItems);
        int count = rows.getAdapter().getCount();
        waitFor("the cart rows", () -> rows.getChildCount() == count);
        rows.getChildAt(count - 1).findViewById(R.id.btnBuy).performClick();
        Intent intent = nextStarted(cart);
        assertEquals(LooksCartProductActivity.class.getName(), intent.getComponent().getClassName());
        LooksCartProductActivity offers = launch(LooksCartProductActivity.class, intent);
        waitFor("the offers", () -> offers.findViewById(R.id.frameOffer1).getVisibility() == View.VISIBLE
                || offers.findViewById(R.id.frameNotAvailable).getVisibility() == View.VISIBLE);
        return offers;
    }

    private static String price(View frame) {
        return ((TextView) frame.findViewById(R.id.txtPrice)).getText().toString();
    }

    @Test
    public void showsTheStoresOffersCheapestFirst() throws Exception {
        StartActivity start = startRegistered();
        LooksCartProductActivity offers = openOffers(start, tryOn(start, RUBY, null).products.get(0));

        assertEquals("Rosewell - Velvet Lip, Ruby Matte", ((TextView) offers.findViewById(R.id.txtDetails)).getText().toString());
        assertEquals("$12.49 - $12.99", ((TextView) offers.findViewById(R.id.txtPrice)).getText().toString());
        ViewGroup first = offers.findViewById(R.id.frameOffer1);
        ViewGroup second = offers.findViewById(R.id.frameOffer2);
        assertEquals("$12.49", price(first));
        assertNotNull(first.findViewById(R.id.btnWalmart));
        assertEquals("$12.99", price(second));
        assertEquals(View.VISIBLE, second.getVisibility());
        assertNotNull(second.findViewById(R.id.btnAmazon));
        assertEquals(View.GONE, offers.findViewById(R.id.frameNotAvailable).getVisibility());
    }

    @Test
    public void productWithoutOffersOrWhoseOffersFailShowsNotAvailable() throws Exception {
        StartActivity start = startRegistered();
        List<ProductInfo> look = tryOn(start, PARTY_LOOK, null).products;
        assertEquals("081234500059", look.get(1).sku);
        LooksCartProductActivity offers = openOffers(start, look.get(1));
        assertEquals(View.VISIBLE, offers.findViewById(R.id.frameNotAvailable).getVisibility());
        assertEquals(View.GONE, offers.findViewById(R.id.frameOffer1).getVisibility());
        assertEquals(View.GONE, offers.findViewById(R.id.frameOffer2).getVisibility());

        // The server no longer knows the session: the offers call fails and nothing is offered.
        TryItOnCore.getInstance(start).logOut();
        LooksCartProductActivity failed = openOffers(start, look.get(0));
        assertEquals(View.VISIBLE, failed.findViewById(R.id.frameNotAvailable).getVisibility());
        assertNull(failed.findViewById(R.id.btnAmazon));
    }
}
