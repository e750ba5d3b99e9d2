/*
 * Tests the looks home screen, which loads looks from the test server into a grid and a feed list.
 * Its view buttons are enabled only after a successful load. Back from the feed returns to the
 * grid, and a second back finishes the screen. Tapping a look records it as the look to paint and
 * opens the upload screen or the try-on screen, depending on whether a photo was given. A link's
 * index scrolls the grid to that look, and the cart button shows a toast or opens the cart.
 */
package com.pelnezo.tryitonme;

import static com.pelnezo.tryitonme.LooksProductsActivityTest.idle;
import static com.pelnezo.tryitonme.LooksProductsActivityTest.productsWithPhoto;
import static com.pelnezo.tryitonme.LooksProductsActivityTest.row;
import static com.pelnezo.tryitonme.LooksProductsActivityTest.searchLipsticks;
import static com.pelnezo.tryitonme.LooksProductsActivityTest.tapIn;
import static com.pelnezo.tryitonme.LooksProductsActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class LooksHomeActivityTest extends AppTestBase {

    @Test
    public void gridAndFeedListTheLooksFromTheServer() {
        startRegistered();
        LooksHomeActivity home = looks(new Intent(app, LooksHomeActivity.class));
        AbsListView grid = home.findViewById(R.id.lstGrid);
        AbsListView feed = home.findViewById(R.id.lstList);
        assertEquals(3, grid.getCount());
        String[] names = {"Daytime Fresh", "Night Out", "Party Glow"};
        for (int i = 0; i < names.length; i++) {
            // The grid keeps the server's order: position i shows the i-th name.
            assertEquals(names[i], text(row(home, R.id.lstGrid, i), R.id.txtDetails));
        }
        click(home, R.id.btnFeedView);
        assertEquals(View.VISIBLE, feed.getVisibility());
        assertEquals(View.INVISIBLE, grid.getVisibility());
        assertEquals("Daytime Fresh", text(row(home, R.id.lstList, 0), R.id.txtDetails));

        home.onBackPressed();
        // Lets pending main-thread work run before the grid's visibility is read.
        idle();
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void aFailedLoadLeavesTheViewButtonsOff() {
        startRegistered();
        // With the server stopped the load fails. The test waits for the progress dialog to close,
        // because the buttons stay disabled.
        server.stop();
        LooksHomeActivity home = launch(LooksHomeActivity.class, new Intent(app, LooksHomeActivity.class));
        waitFor("the load to end", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(home.findViewById(R.id.btnGridView).isEnabled());
        assertFalse(home.findViewById(R.id.btnFeedView).isEnabled());
        assertEquals(0, ((AbsListView) home.findViewById(R.id.lstGrid)).getCount());
    }

    @Test
    public void aLookOpensOnTheTryOnScreenOrAsksForAPhotoFirst() throws Exception {
        StartActivity start = startRegistered();
        LooksHomeActivity home = looks(new Intent(app, LooksHomeActivity.class));
        TryItOnCore core = TryItOnCore.getInstance(home);
        row(home, R.id.lstGrid, 0).performClick();
        assertEquals(LooksUploadActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        // The tapped look is recorded even when the user is sent to give a photo first.
        assertEquals("LOOK-DAY", core.PackageToPaint.sku);

        givePhoto(start, null, null, null);
        row(home, R.id.lstGrid, 1).performClick();
        assertEquals(LooksPreviewActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        assertEquals("LOOK-NIGHT", core.PackageToPaint.sku);
    }

    @Test
    public void aRowReusedForALookWithoutPictureDropsTheLookItShowed() {
        startRegistered();
        LooksHomeActivity home = looks(new Intent(app, LooksHomeActivity.class));
        AbsListView grid = home.findViewById(R.id.lstGrid);
        ((ImageView) row(home, R.id.lstGrid, 1).findViewById(R.id.imgPackage)).setImageDrawable(new ColorDrawable(Color.RED));
        // The look at position 1 is replaced in the core's array by one with no picture, and the
        // adapter is told to redraw.
        TryItOnCore.getInstance(home).Packages[1] = new PackageInfo(9, "LOOK-PLAIN", "Plain", null, null);
        ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
        idle();
        View look = row(home, R.id.lstGrid, 1);
        assertEquals("Plain", text(look, R.id.txtDetails));
        assertNull(((ImageView) look.findViewById(R.id.imgPackage)).getDrawable());
        look.performClick();
        assertNull(nextStarted(home));
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void aLinksIndexScrollsTheGridToItsLook() {
        StartActivity start = launch(StartActivity.class, new Intent(app, StartActivity.class)
                .setData(Uri.parse("tryiton://preview/packages?index=2")));
        // StartActivity finishes after forwarding the link, so once it is finishing, the intent
        // for the next screen is ready.
        waitFor("the link's screen", start::isFinishing);
        LooksHomeActivity home = looks(nextStarted(start));
        AbsListView grid = home.findViewById(R.id.lstGrid);
        View look = row(home, R.id.lstGrid, 2);
        // A negative top on the first child shows the grid scrolled. Look 2 must also lie fully
        // inside the grid's height.
        assertTrue("scrolled", grid.getChildAt(0).getTop() < 0);
        assertTrue("look 2 shown whole", look.getTop() >= 0 && look.getBottom() <= grid.getHeight());
    }

    @Test
    public void cartButtonSaysAnEmptyCartIsEmptyElseOpensTheCart() throws Exception {
        // The products screen is opened first so the cart can be filled from its grid later. The
        // cart is still empty at this point.
        LooksProductsActivity products = productsWithPhoto(this, null, null, null);
        LooksHomeActivity home = looks(new Intent(app, LooksHomeActivity.class));
        click(home, R.id.btnCart);
        assertEquals(home.getString(R.string.txt_no_cart_products), toast());
        assertEquals(null, nextStarted(home));

        searchLipsticks(products);
        tapIn(products, R.id.lstGrid, 0, R.id.btnCartToggle);
        // A new home screen is launched so the badge reflects the item just added.
        home = looks(new Intent(app, LooksHomeActivity.class));
        assertEquals("1", text(home, R.id.txtCartBadge));
        click(home, R.id.btnCart);
        assertEquals(LooksCartActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    private static LooksHomeActivity looks(Intent intent) {
        LooksHomeActivity home = launch(LooksHomeActivity.class, intent);
        // The grid button turns on only after the looks have loaded, as the failed-load test
        // shows, so it serves as the ready signal.
        waitFor("the looks", () -> home.findViewById(R.id.btnGridView).isEnabled());
        return home;
    }
}
