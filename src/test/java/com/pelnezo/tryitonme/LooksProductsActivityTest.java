package com.pelnezo.tryitonme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;

public class LooksProductsActivityTest extends AppTestBase {

    @Test
    public void explore() throws Exception {
        StartActivity start = startRegistered();
        givePhoto(start, null, null, null);
        LooksProductsActivity products = launch(LooksProductsActivity.class, new Intent(app, LooksProductsActivity.class));
        waitFor("filters", () -> ((ExpandableListView) products.findViewById(R.id.lstSubCategories)).getAdapter() != null
                && ((AbsListView) products.findViewById(R.id.lstPriceRanges)).getAdapter() != null
                && ((AbsListView) products.findViewById(R.id.lstBrands)).getAdapter() != null
                && ((AbsListView) products.findViewById(R.id.lstColors)).getAdapter() != null);
        pickSubCategory(products, 0, 0);
        click(products, R.id.btnFiltersNext);
        click(products, R.id.btnFiltersNext);
        click(products, R.id.btnFiltersNext);
        click(products, R.id.btnFiltersNext);
        GridView grid = products.findViewById(R.id.lstGrid);
        waitFor("results", () -> grid.getAdapter() != null);
        System.out.println("RESULT " + ((TextView) products.findViewById(R.id.txtResultCount)).getText() + " children " + grid.getChildCount() + " toast " + toast());
    }

    /** Gives the registered user a photo the way the upload screens do: stores, uploads and confirms it. */
    static void givePhoto(Activity activity, Short skin, Short eye, Integer hair) throws Exception {
        Bitmap photo = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFFE0B090);
        for (int x = 30; x < 90; x++) {
            photo.setPixel(x, 60, 0xFF302020);
        }
        TryItOnCore core = TryItOnCore.getInstance(activity);
        core.setOriginalPhoto(activity, photo, null);
        core.uploadPhoto(activity);
        core.confirmUploadedPhoto(activity, false, skin, eye, hair);
    }

    static void pickSubCategory(Activity products, int group, int child) {
        ExpandableListView list = products.findViewById(R.id.lstSubCategories);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
