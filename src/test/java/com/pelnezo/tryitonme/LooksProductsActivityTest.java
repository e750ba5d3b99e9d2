/*
 * Robolectric tests of the product search screen, whose filters are pages of a ViewFlipper:
 * sub-category, brand, colour and price range. The last Next runs the search and fills the grid.
 * productsWithPhoto sets up a user with a photo and waits until all four filter lists have
 * adapters. searchLipsticks, filter and searchNow then drive the pages by tapping rows and
 * buttons, idling the main looper after each step. Results are read from the grid, the
 * result-count text and the drawer, whose state drawerOpen settles by drawing frames.
 */
package com.pelnezo.tryitonme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pelnezo.tryitonme.views.FilterProductListAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class LooksProductsActivityTest extends AppTestBase {

    @Test
    public void searchNeedsASubCategoryAndNarrowsByBrandColourAndPrice() throws Exception {
        LooksProductsActivity products = productsWithPhoto(this, null, null, null);
        click(products, R.id.btnFiltersNext);
        // Next with no sub-category chosen only shows a toast.
        assertEquals(products.getString(R.string.txt_select_category), toast());

        searchLipsticks(products);
        assertEquals("Found 4 products", text(products, R.id.txtResultCount));
        // A search closes the drawer so the results can be seen.
        assertFalse(drawerOpen(products));

        click(products, R.id.btnSelectedBrand);
        // The brand button on the results reopens the drawer on the brand page, where filter
        // starts.
        assertTrue(drawerOpen(products));
        filter(products, 1, 1, 2); // Rosewell, Reds, $10 - $25
        assertEquals("Found 1 products", text(products, R.id.txtResultCount));
        assertEquals("Rosewell - Velvet Lip, Ruby Matte", text(row(products, R.id.lstGrid, 0), R.id.txtDetails));
    }

    @Test
    public void noMatchSaysSoAndEmptiesTheGrid() throws Exception {
        LooksProductsActivity products = productsWithPhoto(this, null, null, null);
        searchLipsticks(products);
        // From the results, the price button opens the price page directly, so only that row is
        // changed before searching again.
        click(products, R.id.btnSelectedPriceRange);
        tapRow(products, R.id.lstPriceRanges, 4); // Over $50
        searchNow(products);
        assertEquals(products.getString(R.string.txt_no_products_found), toast());
        assertEquals(0, ((AbsListView) products.findViewById(R.id.lstGrid)).getCount());
        assertEquals("Found 0 products", text(products, R.id.txtResultCount));
    }

    @Test
    public void aGridAdapterWithoutAListIsEmpty() throws Exception {
        LooksProductsActivity products = productsWithPhoto(this, null, null, null);
        GridView grid = products.findViewById(R.id.lstGrid);
        // An adapter built with a null product list must still report itself empty.
        grid.setAdapter(new FilterProductListAdapter(products, null, TryItOnCore.getInstance(products), null, null, null, null, null));
        assertTrue(grid.getAdapter().isEmpty());
    }

    @Test
    public void aProductOpensOnTheTryOnScreenAndTheResultsComeBackLater() throws Exception {
        LooksProductsActivity products = productsWithPhoto(this, null, null, null);
        searchLipsticks(products);
        // The second result's SKU is read before its paint button is tapped, so it can be matched
        // with the intent's extra.
        String sku = ((ProductInfo) ((AbsListView) products.findViewById(R.id.lstGrid)).getItemAtPosition(1)).sku;
        tapIn(products, R.id.lstGrid, 1, R.id.btnPaint);
        Intent intent = nextStarted(products);
        assertEquals(LooksPreviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(sku, intent.getStringExtra("ScanSku"));
        // Painting starts the preview on a cleared task and finishes the products screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        assertTrue(products.isFinishing());

        // A new products screen shows the previous four results straight away, with the drawer
        // closed.
        LooksProductsActivity again = launch(LooksProductsActivity.class, new Intent(app, LooksProductsActivity.class));
        assertEquals("Found 4 products", text(again, R.id.txtResultCount));
        assertEquals(4, ((AbsListView) again.findViewById(R.id.lstGrid)).getCount());
        assertFalse(drawerOpen(again));
    }

    @Test
    public void recommendationSwitchSearchesOnlyProductsThatSuitThePhoto() throws Exception {
        ServersActivity servers = launch(ServersActivity.class, new Intent(app, ServersActivity.class));
        // The switch on the servers screen enables recommendation mode, so the products screen
        // shows its own switch.
        click(servers, R.id.switchRecommendationMode);
        // The photo's skin, eye and hair values decide which products suit it.
        LooksProductsActivity products = productsWithPhoto(this, (short) 4, (short) 1, 3);
        assertEquals(View.VISIBLE, products.findViewById(R.id.frameRecommendationMode).getVisibility());
        searchLipsticks(products);
        assertEquals("Found 4 products", text(products, R.id.txtResultCount));

        // With the screen's switch turned on, a new search from the price page narrows four
        // results to the one product that suits the photo.
        click(products, R.id.switchRecommendationMode);
        click(products, R.id.btnSelectedPriceRange);
        searchNow(products);
        assertEquals("Found 1 products", text(products, R.id.txtResultCount));
        assertEquals("081234500035", ((ProductInfo) ((AbsListView) products.findViewById(R.id.lstGrid)).getItemAtPosition(0)).sku);
    }

    @Test
    public void filterPagesNeedASubCategorySkipEmptyAttributesStepBackAndReset() throws Exception {
        LooksProductsActivity products = productsWithPhoto(this, null, null, null);
        // Each brand, colour and price button, on the results and in the drawer, only toasts and
        // stays on page 0 until a sub-category is chosen.
        for (int id : new int[] {R.id.btnSelectedBrand, R.id.btnSelectedColor, R.id.btnSelectedPriceRange,
                R.id.btnSelectedBrandDrawer, R.id.btnSelectedColorDrawer, R.id.btnSelectedPriceRangeDrawer}) {
            ShadowToast.reset();
            click(products, id);
            assertEquals(products.getString(R.string.txt_select_category), toast());
            assertEquals(0, page(products));
        }
        pickSubCategory(products, 1, 1); // Eyeliner has no attributes
        // A sub-category without attributes goes straight to page 2; Back from there returns to
        // page 0, while a sub-category with attributes goes to page 1.
        assertEquals(2, page(products));
        assertEquals("Eyeliner", text(products, R.id.txtSelectedSubCategory));
        click(products, R.id.btnFiltersBack);
        assertEquals(0, page(products));
        pickSubCategory(products, 0, 0);
        assertEquals(1, page(products));

        // Reset returns to page 0 with "All" as the sub-category, so Next asks for one again, and
        // Back on page 0 leaves the screen.
        click(products, R.id.btnFiltersReset);
        assertEquals(0, page(products));
        assertEquals(products.getString(R.string.txt_all), text(products, R.id.txtSelectedSubCategory));
        ShadowToast.reset();
        click(products, R.id.btnFiltersNext);
        assertEquals(products.getString(R.string.txt_select_category), toast());
        click(products, R.id.btnFiltersBack);
        assertTrue(products.isFinishing());
    }

    @Test
    public void filterListsThatFailedToLoadFindNothingOrAskForASubCategory() throws Exception {
        TryItOnCore core = TryItOnCore.getInstance(productsWithPhoto(this, null, null, null));
        // With the server stopped and the brand list cleared, the new screen's fetch fails and the
        // search finds nothing.
        server.stop();
        core.BrowseBrands = null; // the brand list is fetched again, and fails
        searchLipsticks(launch(LooksProductsActivity.class, new Intent(app, LooksProductsActivity.class)));
        assertEquals(app.getString(R.string.txt_no_products_found), toast());

        // With no categories loaded, Next on the first page still only asks for a sub-category.
        core.Categories = null;
        LooksProductsActivity products = launch(LooksProductsActivity.class, new Intent(app, LooksProductsActivity.class));
        click(products, R.id.btnFiltersNext);
        assertEquals(app.getString(R.string.txt_select_category), toast());
    }

    @Test
    public void backOverResultsClosesTheDrawerThenLeaves() throws Exception {
        LooksProductsActivity products = productsWithPhoto(this, null, null, null);
        searchLipsticks(products);
        click(products, R.id.btnFilters);
        assertTrue(drawerOpen(products));
        products.onBackPressed();
        // The drawer closes through queued work, so the looper runs before it is checked.
        idle();
        assertFalse(drawerOpen(products));
        assertFalse(products.isFinishing());
        products.onBackPressed();
        assertTrue(products.isFinishing());
    }

    @Test
    public void gridTogglesFillTheBadgesAndOpenFavouritesAndCart() throws Exception {
        LooksProductsActivity products = productsWithPhoto(this, null, null, null);
        searchLipsticks(products);
        // With nothing saved, the favourites and cart buttons only show toasts.
        click(products, R.id.btnFavorites);
        assertEquals(products.getString(R.string.txt_no_favorite_products), toast());
        click(products, R.id.btnCart);
        assertEquals(products.getString(R.string.txt_no_cart_products), toast());

        tapIn(products, R.id.lstGrid, 0, R.id.btnFavoriteToggle);
        assertEquals(products.getString(R.string.txt_saved_to_favorites), toast());
        tapIn(products, R.id.lstGrid, 0, R.id.btnCartToggle);
        assertEquals(products.getString(R.string.txt_saved_to_cart), toast());
        // One favourite and one cart item set both badges to 1, and the two buttons now open their
        // screens.
        assertEquals("1", text(products, R.id.txtFavoritesBadge));
        assertEquals("1", text(products, R.id.txtCartBadge));
        click(products, R.id.btnFavorites);
        assertEquals(LooksFavoritesActivity.class.getName(), nextStarted(products).getComponent().getClassName());
        click(products, R.id.btnCart);
        assertEquals(LooksCartActivity.class.getName(), nextStarted(products).getComponent().getClassName());

        // Removing the only favourite hides its badge and leaves the favourites empty.
        tapIn(products, R.id.lstGrid, 0, R.id.btnFavoriteToggle);
        assertEquals(View.INVISIBLE, products.findViewById(R.id.txtFavoritesBadge).getVisibility());
        assertTrue(TryItOnCore.getInstance(products).isFavoritesEmpty());

        // With storage permission denied, tapping the toggle saves nothing and requests that
        // permission instead.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapIn(products, R.id.lstGrid, 0, R.id.btnFavoriteToggle);
        assertTrue(TryItOnCore.getInstance(products).isFavoritesEmpty());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(products).getLastRequestedPermission().requestedPermissions[0]);
    }

    // Shared by the looks, favourites and cart tests.

    /** Registers, gives the user a photo and opens the products screen once its filter lists are loaded. */
    static LooksProductsActivity productsWithPhoto(AppTestBase test, Short skin, Short eye, Integer hair) throws Exception {
        givePhoto(test.startRegistered(), skin, eye, hair);
        LooksProductsActivity products = launch(LooksProductsActivity.class, new Intent(test.app, LooksProductsActivity.class));
        // The lists fill asynchronously; all four need an adapter before the screen is driven.
        waitFor("filter lists", () -> {
            for (int id : new int[] {R.id.lstSubCategories, R.id.lstBrands, R.id.lstColors, R.id.lstPriceRanges}) {
                if (((AbsListView) products.findViewById(id)).getAdapter() == null) {
                    return false;
                }
            }
            return true;
        });
        return products;
    }

    /** Searches all lipsticks (four products) from the first filter page. */
    static void searchLipsticks(LooksProductsActivity products) {
        // Group 0, child 0 is the sub-category searched here, and the zeros passed to filter keep
        // "All" on every later page.
        pickSubCategory(products, 0, 0);
        click(products, R.id.btnFiltersNext);
        filter(products, 0, 0, 0);
    }

    /** From the brand page: ticks the given rows (0 keeps "All") and searches. */
    static void filter(LooksProductsActivity products, int brand, int colour, int priceRange) {
        tapRow(products, R.id.lstBrands, brand);
        click(products, R.id.btnFiltersNext);
        tapRow(products, R.id.lstColors, colour);
        click(products, R.id.btnFiltersNext);
        tapRow(products, R.id.lstPriceRanges, priceRange);
        searchNow(products);
    }

    /** Next on the price page, then waits for the grid to be rebuilt. */
    static void searchNow(LooksProductsActivity products) {
        AbsListView grid = products.findViewById(R.id.lstGrid);
        Object before = grid.getAdapter();
        click(products, R.id.btnFiltersNext);
        // A new adapter is not enough: the wait also needs a laid-out child for every result, so
        // row() can reach any of them.
        waitFor("search results", () -> grid.getAdapter() != before && grid.getChildCount() == grid.getCount());
    }

    static void pickSubCategory(Activity products, int group, int child) {
        ExpandableListView list = products.findViewById(R.id.lstSubCategories);
        // A collapsed group is expanded by clicking its header first, since its children have flat
        // positions only once it is open.
        if (!list.isGroupExpanded(group)) {
            list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
            idle();
        }
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // Child views count from the first visible row, so the flat position is shifted, e.g.
        // position 3 with first visible 1 is child 2.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, child);
        idle();
    }

    static void tapRow(Activity activity, int listId, int position) {
        // Position 0 is the "All" row, which is chosen already, so it is not tapped.
        if (position > 0) {
            AbsListView list = activity.findViewById(listId);
            list.performItemClick(row(activity, listId, position), position, position);
            idle();
        }
    }

    /** Clicks a button inside a row of a list. */
    static void tapIn(Activity activity, int listId, int position, int buttonId) {
        row(activity, listId, position).findViewById(buttonId).performClick();
        idle();
    }

    static View row(Activity activity, int listId, int position) {
        AbsListView list = activity.findViewById(listId);
        // The same shift as in pickSubCategory; a row scrolled out of view gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void idle() {
        // Runs every task due now on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int page(Activity products) {
        return ((ViewFlipper) products.findViewById(R.id.flipperFilters)).getDisplayedChild();
    }

    /** Whether the filter drawer is open once it has slid: the slide runs on draws, which the test makes. */
    private static boolean drawerOpen(Activity products) {
        View decor = products.getWindow().getDecorView();
        // A canvas the size of the window, so the whole view tree can be drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Eight rounds of 100 ms, 800 ms in all, each followed by a draw that moves the slide on.
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            decor.draw(canvas);
        }
        return ((DrawerLayout) products.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT);
    }
}
