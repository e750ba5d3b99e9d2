/*
 * Tests the saved-coupon screen end to end. A try-on yields one coupon, which is kept through
 * TryItOnCore. The list is then opened, its row checked and tapped to show a dialog with the
 * coupon's photo. Persistence is tested by clearing the core's singleton field through reflection,
 * so the next getInstance call builds a new core from storage. A long press starts the scanner,
 * and the result it returns decides whether the coupon is removed.
 */
package com.pelnezo.tryitonme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CouponActivityTest extends AppTestBase {
    /** Tries on a Rosewell lipstick, which brings the brand's coupon, and keeps it as the coupon dialog's keep button does. */
    private StartActivity keepCoupon() throws Exception {
        StartActivity start = startRegistered();
        List<CouponInfo> coupons = new ArrayList<>();
        LooksCartProductActivityTest.tryOn(start, LooksCartProductActivityTest.RUBY, coupons);
        assertEquals(1, coupons.size());
        TryItOnCore.getInstance(start).addToCoupons(start, coupons.get(0));
        return start;
    }

    /** Opens the saved coupons, checks the one row and taps it; returns the photo it shows. */
    private static ImageView tapTheCoupon(StartActivity start) {
        CouponActivity screen = launch(CouponActivity.class, new Intent(start, CouponActivity.class));
        ListView list = screen.findViewById(R.id.lstCoupons);
        // The rows may appear after launch, so the test waits until both the adapter count and the
        // laid-out children reach one before reading the row.
        waitFor("the coupon row", () -> list.getChildCount() == 1 && list.getAdapter().getCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("20% off Rosewell lipsticks", ((TextView) row.findViewById(R.id.txtCouponDescription)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.txtCouponExpiration)).getText().toString().contains("2099"));

        // performItemClick goes through the list's item click listener, which shows the dialog
        // that is then read back as the latest one.
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ImageView photo = dialog.findViewById(R.id.imgNotification);
        assertEquals(View.VISIBLE, photo.getVisibility());
        return photo;
    }

    /** Drops the app's TryItOnCore, as a new start of the app does, so the next one reads what was stored. */
    private static void restartApp() throws Exception {
        // The static field is written with a null target. setAccessible lets the test write it
        // even if it is not public, and getDeclaredField throws NoSuchFieldException if the name
        // stops matching.
        Field instance = TryItOnCore.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void keptCouponIsListedAndTappingItShowsItsPhoto() throws Exception {
        ImageView photo = tapTheCoupon(keepCoupon());
        Bitmap bitmap = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // Only the centre pixel is compared. Masking with 0xFFFFFF drops the alpha byte, so only
        // the RGB part counts.
        assertEquals(0xF2C14E, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xFFFFFF);

        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnCloseNotification).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void keptCouponsAreStillListedAfterTheAppRestarts() throws Exception {
        StartActivity start = keepCoupon();
        restartApp();

        // The photo is still a bitmap after the core is rebuilt, so it came back from storage and
        // not only from memory.
        assertTrue(tapTheCoupon(start).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void longPressAndASuccessfulScanRedeemTheCouponWhileACancelledScanKeepsIt() throws Exception {
        StartActivity start = keepCoupon();
        TryItOnCore core = TryItOnCore.getInstance(start);
        // A second coupon makes two rows. It sits at position 1, which is the row the loop
        // long-presses.
        core.addToCoupons(start, new CouponInfo(2, new Date(0), new Date(4102444800000L), null, "Free mascara sample", "081234500042"));
        CouponActivity screen = launch(CouponActivity.class, new Intent(start, CouponActivity.class));
        ListView list = screen.findViewById(R.id.lstCoupons);
        waitFor("the coupon rows", () -> list.getChildCount() == 2);

        // The cancelled result comes first and leaves 2 rows. The OK result with a scan code then
        // drops it to 1. In the other order, row 1 would be gone before the second pass.
        for (int result : new int[] { Activity.RESULT_CANCELED, Activity.RESULT_OK }) {
            assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, list.getItemIdAtPosition(1)));
            Intent scan = nextStarted(screen);
            assertEquals(LooksScannerActivity.class.getName(), scan.getComponent().getClassName());
            shadowOf(screen).receiveResult(scan, result, new Intent().putExtra("SCAN_RESULT", "ROSE20"));
            assertEquals(result == Activity.RESULT_OK ? 1 : 2, list.getAdapter().getCount());
        }

        assertFalse(screen.isFinishing());
        restartApp();
        // After another rebuild, the stored list holds only the first coupon, so the redemption
        // was written out.
        List<CouponInfo> stored = TryItOnCore.getInstance(start).SavedCoupons;
        assertEquals(1, stored.size());
        assertEquals("20% off Rosewell lipsticks", stored.get(0).description);
    }
}
