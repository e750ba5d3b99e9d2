/*
 * Tests the cart screen, which is filled by toggling the cart button on the first rows of the
 * lipstick grid and opened from the grid's cart button. Deleting a row updates the count, and the
 * screen stays open until the last item goes. A row's Buy button selects that item in TryItOnCore
 * and starts the offers screen. Its paint button starts the try-on screen for the item's sku and
 * finishes the cart.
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
import android.view.View;
import android.widget.AbsListView;

import org.junit.Test;

public class LooksCartActivityTest extends AppTestBase {

    @Test
    public void removeOneOpenItsOffersAndTryOneOn() throws Exception {
        LooksCartActivity cart = cart(this, 2);
        assertEquals("2 Products", text(cart, R.id.txtResultCount));
        // Position 1 is read before row 0 is deleted, so it is the one item left for the Buy and
        // paint taps below.
        ProductInfo kept = (ProductInfo) ((AbsListView) cart.findViewById(R.id.lstCartItems)).getItemAtPosition(1);

        tapIn(cart, R.id.lstCartItems, 0, R.id.btnCartItemDelete);
        assertEquals("1 Products", text(cart, R.id.txtResultCount));
        assertEquals(1, ((AbsListView) cart.findViewById(R.id.lstCartItems)).getCount());
        assertFalse(cart.isFinishing());

        tapIn(cart, R.id.lstCartItems, 0, R.id.btnBuy);
        Intent offers = nextStarted(cart);
        assertEquals(LooksCartProductActivity.class.getName(), offers.getComponent().getClassName());
        assertEquals(kept.sku, TryItOnCore.getInstance(cart).getSelectedCartItem().sku);
        LooksCartProductActivity product = launch(LooksCartProductActivity.class, offers);
        // The first offer frame turns visible once the offers have loaded.
        waitFor("the offers", () -> product.findViewById(R.id.frameOffer1).getVisibility() == View.VISIBLE);

        tapIn(cart, R.id.lstCartItems, 0, R.id.btnPaintCartItem);
        Intent intent = nextStarted(cart);
        assertEquals(LooksPreviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(kept.sku, intent.getStringExtra("ScanSku"));
        // The flags must be exactly these two, so an existing try-on screen is brought back and
        // the screens above it are cleared.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
        assertTrue(cart.isFinishing());
    }

    @Test
    public void removingTheLastItemClosesTheScreen() throws Exception {
        LooksCartActivity cart = cart(this, 1);
        tapIn(cart, R.id.lstCartItems, 0, R.id.btnCartItemDelete);
        assertTrue(cart.isFinishing());
        assertTrue(TryItOnCore.getInstance(cart).isCartItemsEmpty());
    }

    /** Puts the first lipsticks of the products grid in the cart and opens it from its cart button. */
    private static LooksCartActivity cart(AppTestBase test, int count) throws Exception {
        LooksProductsActivity products = productsWithPhoto(test, null, null, null);
        searchLipsticks(products);
        for (int i = 0; i < count; i++) {
            // One tap on each of the first count rows adds count items. With count 2, the cart
            // opens with 2 products.
            tapIn(products, R.id.lstGrid, i, R.id.btnCartToggle);
        }
        click(products, R.id.btnCart);
        return launch(LooksCartActivity.class, nextStarted(products));
    }
}
