/*
 * Tests the favourites screen, which is filled by toggling the favourite button on the first rows
 * of the lipstick grid. Deleting a row updates the count, and the screen finishes when the last
 * one goes. The cart button first shows the empty-cart toast. After a row's cart toggle adds one
 * item and the badge shows 1, the button opens the cart. A row's paint button starts the try-on
 * screen for the remaining sku and closes favourites.
 */
package com.pelnezo.tryitonme;

import static com.pelnezo.tryitonme.LooksProductsActivityTest.productsWithPhoto;
import static com.pelnezo.tryitonme.LooksProductsActivityTest.searchLipsticks;
import static com.pelnezo.tryitonme.LooksProductsActivityTest.tapIn;
import static com.pelnezo.tryitonme.LooksProductsActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.AbsListView;

import org.junit.Test;

public class LooksFavoritesActivityTest extends AppTestBase {

    @Test
    public void removeOneOpenTheCartAndTryOneOn() throws Exception {
        LooksFavoritesActivity favourites = favourites(this, 2);
        assertEquals("2 Products", text(favourites, R.id.txtResultCount));
        // Position 1 is read before row 0 is deleted, so it is the remaining favourite that the
        // paint tap below must carry.
        ProductInfo kept = (ProductInfo) ((AbsListView) favourites.findViewById(R.id.lstFavorites)).getItemAtPosition(1);

        tapIn(favourites, R.id.lstFavorites, 0, R.id.btnFavoriteDelete);
        assertEquals("1 Products", text(favourites, R.id.txtResultCount));
        assertEquals(1, ((AbsListView) favourites.findViewById(R.id.lstFavorites)).getCount());
        assertFalse(favourites.isFinishing());

        // Favouriting does not fill the cart, so the cart is still empty here and the button only
        // shows a toast.
        click(favourites, R.id.btnCart);
        assertEquals(favourites.getString(R.string.txt_no_cart_products), toast());
        tapIn(favourites, R.id.lstFavorites, 0, R.id.btnCartToggle);
        assertEquals(favourites.getString(R.string.txt_saved_to_cart), toast());
        assertEquals("1", text(favourites, R.id.txtCartBadge));
        click(favourites, R.id.btnCart);
        assertEquals(LooksCartActivity.class.getName(), nextStarted(favourites).getComponent().getClassName());

        tapIn(favourites, R.id.lstFavorites, 0, R.id.btnPaintFavorite);
        Intent intent = nextStarted(favourites);
        assertEquals(LooksPreviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(kept.sku, intent.getStringExtra("ScanSku"));
        // Only this exact pair of flags passes, so an existing try-on screen is brought back with
        // the screens above it cleared.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
        assertTrue(favourites.isFinishing());
    }

    @Test
    public void removingTheLastFavouriteClosesTheScreen() throws Exception {
        LooksFavoritesActivity favourites = favourites(this, 1);
        tapIn(favourites, R.id.lstFavorites, 0, R.id.btnFavoriteDelete);
        assertTrue(favourites.isFinishing());
        // Removing the last row also empties the stored favourites, not only the list.
        assertTrue(TryItOnCore.getInstance(favourites).isFavoritesEmpty());
    }

    /** Favourites the first lipsticks of the products grid and opens them from its favourites button. */
    private static LooksFavoritesActivity favourites(AppTestBase test, int count) throws Exception {
        LooksProductsActivity products = productsWithPhoto(test, null, null, null);
        searchLipsticks(products);
        for (int i = 0; i < count; i++) {
            tapIn(products, R.id.lstGrid, i, R.id.btnFavoriteToggle);
        }
        click(products, R.id.btnFavorites);
        return launch(LooksFavoritesActivity.class, nextStarted(products));
    }
}
