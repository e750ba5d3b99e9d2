/*
 * Robolectric tests of the try-on preview screen, which paints products onto the user's photo.
 * Most tests give a registered user a photo through userWithPhoto, open the preview with a SKU
 * from tryOn, and feed further SKUs to the same activity with ActivityController.newIntent. Each
 * paint ends by starting ScanSuccessActivity for a result; painted waits for that start and
 * answers it, so the next paint's start can be told apart. Checks read TryItOnCore's shared fields
 * (ImageAfter, SavedCoupons, Token and others), the product strip's size through stripSize, and
 * single pixels of the shown photo through shown and centre.
 */
package com.pelnezo.tryitonme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class LooksPreviewActivityTest extends AppTestBase {
    /**
     * SKUs handed to the preview through tryOn's ScanSku extra; the paint tests compare them with
     * the SKUs recorded in the core's after image.
     */
    static final String RUBY = "081234500011", ROSE = "081234500028", NUDE = "081234500035", GLOSS = "081234500042";

    /**
     * Registers on the start screen, then gives the user a photo with TryItOnCore's upload calls
     * in the order the upload screens make them (photo file, upload and detect, confirm).
     */
    static TryItOnCore userWithPhoto(AppTestBase test) throws Exception {
        StartActivity start = test.startRegistered();
        givePhoto(start, null, null, null);
        // The tests read the fields of this core to see what the preview screens changed.
        return TryItOnCore.getInstance(start);
    }

    static Intent tryOn(String sku) {
        // ScanSku is the extra that carries the product to paint; the tests that open the preview
        // without it get the photo with nothing painted.
        return new Intent(RuntimeEnvironment.getApplication(), LooksPreviewActivity.class).putExtra("ScanSku", sku);
    }

    /** Waits for a paint to end: it starts ScanSuccessActivity for a result, handed back here. */
    static void painted(Activity preview) {
        // Peeks rather than takes, so dummy keeps seeing the same pending start until it is
        // answered below.
        waitFor("the painted photo", () -> dummy(preview) != null);
        // Takes the start off the queue and answers it with RESULT_CANCELED and no data, so later
        // peeks see only the next start.
        shadowOf(preview).receiveResult(shadowOf(preview).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    }

    static Intent dummy(Activity preview) {
        ShadowActivity.IntentForResult next = shadowOf(preview).peekNextStartedActivityForResult();
        // Only a pending start of ScanSuccessActivity counts; any other start, or none at all,
        // gives null.
        boolean dummy = next != null && next.intent.getComponent().getClassName().equals(ScanSuccessActivity.class.getName());
        return dummy ? next.intent : null;
    }

    static int stripSize(Activity preview) {
        // A hidden strip counts as zero, so the before view and a photo with nothing painted both
        // read 0 without the adapter being asked.
        if (preview.findViewById(R.id.frameProductsToggle).getVisibility() != View.VISIBLE) {
            return 0;
        }
        return ((RecyclerView) preview.findViewById(R.id.lstProducts)).getAdapter().getItemCount();
    }

    static Bitmap shown(Activity activity, int fragmentId) {
        // A fragmentId of 0 searches the whole window; a fragment id limits the search to that
        // fragment, which the landscape checks need because both fragments hold an imgUser view.
        View root = fragmentId == 0 ? activity.getWindow().getDecorView() : activity.findViewById(fragmentId);
        ImageView image = root.findViewById(R.id.imgUser);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    static int centre(Bitmap bitmap) {
        // Samples one pixel at half the width and a third of the height, e.g. (50, 33) on a 100 by
        // 100 bitmap; the tests compare these ints to tell a painted photo from a bare one.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 3);
    }

    private Intent afterStart(Uri link) {
        Intent intent = new Intent(app, StartActivity.class);
        // A null link starts the app plainly; otherwise the start screen gets a view intent
        // carrying the link, as a tapped link would.
        if (link != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(link);
        }
        StartActivity start = launch(StartActivity.class, intent);
        // The start screen moves on asynchronously, so this waits until it has started something
        // before reading it.
        waitFor("the start screen to move on", () -> shadowOf(start).peekNextStartedActivity() != null);
        return nextStarted(start);
    }

    private static List<Dialog> notifications() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing that have a close-notification button are kept, so coupon
            // dialogs and notifications already closed are left out.
            if (dialog.isShowing() && dialog.findViewById(R.id.btnCloseNotification) != null) {
                shown.add(dialog);
            }
        }
        return shown;
    }

    @Test
    public void skuExtraPaintsTheProductAndUnknownSkuShowsPaintError() throws Exception {
        TryItOnCore core = userWithPhoto(this);
        // Colour of the bare photo, read from a preview opened without a SKU, to compare with the
        // painted one.
        int before = centre(shown(launch(LooksPreviewActivity.class, new Intent(app, LooksPreviewActivity.class)), 0));

        LooksPreviewActivity preview = launch(LooksPreviewActivity.class, tryOn(NUDE));
        waitFor("the painted photo", () -> dummy(preview) != null);
        // Launching the ScanSuccessActivity start shows that screen finishing itself during
        // launch.
        assertTrue(launch(ScanSuccessActivity.class, dummy(preview)).isFinishing());
        painted(preview);
        // Once the paint is answered, the before/after toast is animating, the strip holds the one
        // product and the photo's colour has changed.
        assertNotNull(preview.findViewById(R.id.toast_before_after).getAnimation());
        assertEquals(1, stripSize(preview));
        assertEquals(NUDE, core.ImageAfter.products.get(0).sku);
        assertNotEquals(before, centre(shown(preview, 0)));

        // A SKU the server does not know shows the paint error toast and never starts
        // ScanSuccessActivity.
        LooksPreviewActivity unknown = launch(LooksPreviewActivity.class, tryOn("000000000000"));
        waitFor("the error toast", () -> app.getString(R.string.txt_paint_error).equals(toast()));
        assertNull(dummy(unknown));
    }

    @Test
    public void linkFromTheStartScreenPaintsItsSku() throws Exception {
        TryItOnCore core = userWithPhoto(this);
        afterStart(null); // the server's one notification goes with this start

        // The link's sku parameter decides what is painted, and the start screen opens the preview
        // instead of its usual next screen.
        Intent opened = afterStart(Uri.parse("tryiton://preview?sku=" + ROSE));
        assertEquals(LooksPreviewActivity.class.getName(), opened.getComponent().getClassName());
        LooksPreviewActivity preview = launch(LooksPreviewActivity.class, opened);
        painted(preview);
        assertEquals(1, stripSize(preview));
        assertEquals(ROSE, core.ImageAfter.products.get(0).sku);
    }

    @Test
    public void lookChosenOnTheLooksScreenIsPainted() throws Exception {
        TryItOnCore core = userWithPhoto(this);
        LooksPreviewActivity preview = launch(LooksPreviewActivity.class, new Intent(app, LooksPreviewActivity.class));
        click(preview, R.id.btnLooks);
        LooksHomeActivity looks = launch(LooksHomeActivity.class, nextStarted(preview));
        AdapterView<?> grid = looks.findViewById(R.id.lstGrid);
        // The looks load asynchronously; all three must be in the grid before one is tapped.
        waitFor("the looks", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        // Builds row 1's view from the adapter and clicks it, which starts the preview for that
        // look.
        grid.getAdapter().getView(1, null, grid).performClick();
        Intent opened = nextStarted(looks);
        assertEquals(LooksPreviewActivity.class.getName(), opened.getComponent().getClassName());

        LooksPreviewActivity painted = launch(LooksPreviewActivity.class, opened);
        painted(painted);
        // Painting a look lays all three of its products into the strip, records the look's name
        // in the after image and leaves no look waiting to be painted.
        assertEquals(3, stripSize(painted));
        assertEquals("Night Out", core.ImageAfter.packageName);
        assertNull(core.PackageToPaint);
    }

    @Test
    public void suggestedCouponIsDismissedOrKept() throws Exception {
        TryItOnCore core = userWithPhoto(this);
        ActivityController<LooksPreviewActivity> controller = Robolectric.buildActivity(LooksPreviewActivity.class, tryOn(RUBY)).setup();
        LooksPreviewActivity preview = controller.get();
        painted(preview);
        // The coupon dialog appears only after a delay, so the main looper's clock is moved two
        // seconds ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog coupon = ShadowDialog.getLatestDialog();
        assertTrue(coupon.isShowing());
        coupon.findViewById(R.id.btnDismissCoupon).performClick();
        assertFalse(coupon.isShowing());
        // Dismissing saves nothing, so the coupon button afterwards only toasts.
        assertTrue(core.SavedCoupons.isEmpty());
        click(preview, R.id.btnCoupon);
        assertEquals(app.getString(R.string.txt_no_saved_coupons), toast());

        // newIntent repaints the same activity with another SKU, whose coupon is accepted this
        // time.
        controller.newIntent(tryOn(ROSE));
        painted(preview);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAcceptCoupon).performClick();
        assertEquals(app.getString(R.string.txt_saved_to_coupons), toast());
        // The badge counts saved coupons, so one accepted coupon shows "1" and the coupon button
        // now opens the coupon screen.
        assertEquals("1", ((TextView) preview.findViewById(R.id.txtCouponsBadge)).getText().toString());
        click(preview, R.id.btnCoupon);
        assertEquals(CouponActivity.class.getName(), nextStarted(preview).getComponent().getClassName());
        assertEquals(1, core.SavedCoupons.get(0).couponId);
    }

    @Test
    public void beforeAfterTogglesAndLandscapeShowsBothSideBySide() throws Exception {
        TryItOnCore core = userWithPhoto(this);
        ActivityController<LooksPreviewActivity> controller = Robolectric.buildActivity(LooksPreviewActivity.class, tryOn(NUDE)).setup();
        LooksPreviewActivity preview = controller.get();
        painted(preview);
        int after = centre(shown(preview, 0));
        TextView label = preview.findViewById(R.id.txtBeforeAfter);

        click(preview, R.id.btnBeforeAfter);
        assertEquals(app.getString(R.string.btn_beforeafter_before), label.getText().toString());
        int before = centre(shown(preview, 0));
        // The before view shows the bare photo and hides the strip, so stripSize reads 0.
        assertNotEquals(after, before);
        assertEquals(0, stripSize(preview));
        click(preview, R.id.btnBeforeAfter);
        assertEquals(app.getString(R.string.btn_beforeafter_after), label.getText().toString());
        assertEquals(after, centre(shown(preview, 0)));

        // The landscape change recreates the activity with before and after side by side in two
        // fragments; each must show the colour seen for it in portrait.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        LooksPreviewActivity land = controller.get();
        assertEquals(before, centre(shown(land, R.id.fragmentUserImageBefore)));
        assertEquals(after, centre(shown(land, R.id.fragmentUserImageAfter)));

        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        LooksPreviewActivity back = controller.get();
        // Back in portrait the after view returns with its one-product strip, and the toggle still
        // switches to the bare photo.
        assertEquals(after, centre(shown(back, 0)));
        assertEquals(1, stripSize(back));
        click(back, R.id.btnBeforeAfter);
        assertEquals(before, centre(shown(back, 0)));
    }

    @Test
    public void productSentToTheLandscapeScreenIsNotPainted() throws Exception {
        TryItOnCore core = userWithPhoto(this);
        ActivityController<LooksPreviewActivity> controller = Robolectric.buildActivity(LooksPreviewActivity.class, tryOn(NUDE)).setup();
        painted(controller.get());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // In landscape a new SKU reaches the activity, but after the looper has idled the after
        // image still holds only the first product.
        controller.newIntent(tryOn(GLOSS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, core.ImageAfter.products.size());
    }

    @Test
    public void undoAndRedoStepThroughThePaints() throws Exception {
        TryItOnCore core = userWithPhoto(this);
        ActivityController<LooksPreviewActivity> controller = Robolectric.buildActivity(LooksPreviewActivity.class, tryOn(NUDE)).setup();
        LooksPreviewActivity preview = controller.get();
        painted(preview);
        // After one paint there is nothing to redo, so the redo button is hidden.
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.btnHomeAfter).getVisibility());
        controller.newIntent(tryOn(GLOSS));
        painted(preview);
        assertEquals(2, stripSize(preview));

        // btnHomeBefore undoes one paint and btnHomeAfter redoes one; each press moves the strip
        // by one product, 2 to 1 to 0, then back up to 2.
        click(preview, R.id.btnHomeBefore);
        assertEquals(1, stripSize(preview));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.btnHomeAfter).getVisibility());
        click(preview, R.id.btnHomeBefore);
        assertEquals(0, stripSize(preview));
        // At the bare photo there is nothing left to undo, so the undo button hides itself.
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.btnHomeBefore).getVisibility());
        click(preview, R.id.btnHomeAfter);
        click(preview, R.id.btnHomeAfter);
        assertEquals(2, stripSize(preview));
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.btnHomeAfter).getVisibility());
    }

    @Test
    public void paintAfterUndoLeavesNothingToRedo() throws Exception {
        userWithPhoto(this);
        ActivityController<LooksPreviewActivity> controller = Robolectric.buildActivity(LooksPreviewActivity.class, tryOn(NUDE)).setup();
        LooksPreviewActivity preview = controller.get();
        painted(preview);
        click(preview, R.id.btnHomeBefore);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.btnHomeAfter).getVisibility());
        // A new paint after an undo drops the undone step: the strip goes from 0 to 1, not to 2,
        // and redo is hidden.
        controller.newIntent(tryOn(GLOSS));
        painted(preview);
        assertEquals(1, stripSize(preview));
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.btnHomeAfter).getVisibility());
    }

    @Test
    public void undoHistoryKeepsTenStepsAndStillReachesTheBarePhoto() throws Exception {
        TryItOnCore core = userWithPhoto(this);
        // Twelve paints in a row, one per SKU, fill the strip with twelve products.
        String[] skus = {NUDE, GLOSS, RUBY, ROSE, "081234500059", "081234500066", "081234500073", "081234500080",
                "081234500097", "081234500103", "081234500110", "081234500127"};
        ActivityController<LooksPreviewActivity> controller = Robolectric.buildActivity(LooksPreviewActivity.class, tryOn(skus[0])).setup();
        LooksPreviewActivity preview = controller.get();
        painted(preview);
        for (int i = 1; i < skus.length; i++) {
            controller.newIntent(tryOn(skus[i]));
            painted(preview);
        }
        // With only ten steps kept, nine undos from twelve products reach the oldest kept step, 12
        // - 9 = 3 products; one more undo still lands on the bare photo (0 products) rather than
        // stopping at 3, and undo is then hidden.
        for (int i = 0; i < 9; i++) {
            click(preview, R.id.btnHomeBefore);
        }
        assertEquals(3, stripSize(preview));
        click(preview, R.id.btnHomeBefore);
        assertEquals(0, stripSize(preview));
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.btnHomeBefore).getVisibility());
    }

    @Test
    public void clearAllRemovesTheMakeUp() throws Exception {
        TryItOnCore core = userWithPhoto(this);
        ActivityController<LooksPreviewActivity> controller = Robolectric.buildActivity(LooksPreviewActivity.class, new Intent(app, LooksPreviewActivity.class)).setup();
        LooksPreviewActivity preview = controller.get();
        // Colour before any paint, which must come back after clearing.
        int before = centre(shown(preview, 0));
        // Clearing with nothing painted only shows a toast.
        click(preview, R.id.btnClear);
        assertEquals(app.getString(R.string.txt_apply_makeup_before_clear), toast());

        controller.newIntent(tryOn(NUDE));
        painted(preview);
        click(preview, R.id.btnClear);
        // Clearing a painted photo drops the core's after image entirely, empties the strip, hides
        // undo and shows the bare photo's colour again.
        assertNull(core.ImageAfter);
        assertEquals(0, stripSize(preview));
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.btnHomeBefore).getVisibility());
        assertEquals(before, centre(shown(preview, 0)));
    }

    @Test
    public void opacitySliderBlendsThePaintedPhoto() throws Exception {
        TryItOnCore core = userWithPhoto(this);
        ActivityController<LooksPreviewActivity> controller = Robolectric.buildActivity(LooksPreviewActivity.class, tryOn(GLOSS)).setup();
        LooksPreviewActivity preview = controller.get();
        painted(preview);
        // The opacity slider shows for this product.
        assertEquals(View.VISIBLE, preview.findViewById(R.id.frameAlpha).getVisibility());
        int full = centre(shown(preview, 0));

        SeekBar seek = preview.findViewById(R.id.seekAlpha);
        // Calls the slider's listener as a drag would (start tracking, move to 10, stop tracking);
        // the shown photo and the product's stored opacity must both change.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seek).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seek);
        seek.setProgress(10);
        listener.onStopTrackingTouch(seek);
        int faint = centre(shown(preview, 0));
        assertNotEquals(full, faint);
        assertEquals(10, core.ImageAfter.products.get(0).opacity);

        controller.newIntent(tryOn(NUDE));
        painted(preview);
        // After another paint the first product is still GLOSS and keeps the opacity of 10 set on
        // the slider.
        assertEquals(GLOSS, core.ImageAfter.products.get(0).sku);
        assertEquals(10, core.ImageAfter.products.get(0).opacity);
    }

    @Test
    public void blendProductShowsAtTheOpacityItIsPaintedAt() throws Exception {
        TryItOnCore core = userWithPhoto(this);
        int bare = centre(shown(launch(LooksPreviewActivity.class, new Intent(app, LooksPreviewActivity.class)), 0));
        LooksPreviewActivity preview = launch(LooksPreviewActivity.class, tryOn(GLOSS));
        painted(preview);
        // This product is painted at an opacity of 50, which the colour check below relies on.
        assertEquals(50, core.ImageAfter.products.get(0).opacity);

        // Pink Shimmer (#E58FAE) laid on the photo at 50%, as the stand-in's renderer lays a colour on.
        int shown = centre(shown(preview, 0));
        // Checks the blue, green and red bytes (shifts 0, 8, 16) one at a time: the photo byte
        // times colour/255 is laid on at half strength, e.g. photo 200 with colour byte 0x8F (143)
        // gives 200 * 143 / 255 ≈ 112.2, and 200 + (112.2 - 200) * 0.5 ≈ 156.1, allowed to be off
        // by 3.
        for (int shift = 0; shift <= 16; shift += 8) {
            int photo = bare >> shift & 0xFF, colour = 0xE58FAE >> shift & 0xFF;
            assertEquals(photo + (photo * colour / 255f - photo) * 0.5f, shown >> shift & 0xFF, 3);
        }
    }

    @Test
    public void favouriteAndCartTogglesInTheStrip() throws Exception {
        TryItOnCore core = userWithPhoto(this);
        LooksPreviewActivity preview = launch(LooksPreviewActivity.class, tryOn(NUDE));
        painted(preview);
        RecyclerView strip = preview.findViewById(R.id.lstProducts);
        // The strip lays out its row asynchronously, so this waits for the single row before
        // reading it.
        waitFor("the strip's row", () -> strip.getChildCount() == 1);
        View row = strip.getChildAt(0);
        assertEquals("Northbay - Everyday Color, Bare Nude", ((TextView) row.findViewById(R.id.txtDetails)).getText().toString());
        assertEquals("$7.99 - $8.99", ((TextView) row.findViewById(R.id.txtPrice)).getText().toString());
        TextView favourites = preview.findViewById(R.id.txtFavoritesBadge);

        // Tapping the row's favourite toggle saves the product, toasts and sets the badge to 1.
        row.findViewById(R.id.btnFavoriteToggle).performClick();
        assertEquals(app.getString(R.string.txt_saved_to_favorites), toast());
        assertEquals("1", favourites.getText().toString());
        assertTrue(core.isFavorite(preview, NUDE));
        // A second tap removes the favourite; with none left the badge is hidden rather than
        // showing 0.
        row.findViewById(R.id.btnFavoriteToggle).performClick();
        assertFalse(core.isFavorite(preview, NUDE));
        assertEquals(View.INVISIBLE, favourites.getVisibility());

        row.findViewById(R.id.btnCartToggle).performClick();
        assertEquals(app.getString(R.string.txt_saved_to_cart), toast());
        assertEquals("1", ((TextView) preview.findViewById(R.id.txtCartBadge)).getText().toString());
        assertTrue(core.isCartItem(preview, NUDE));
    }

    @Test
    public void changePhotoOpensTheUploadScreen() throws Exception {
        userWithPhoto(this);
        LooksPreviewActivity preview = launch(LooksPreviewActivity.class, new Intent(app, LooksPreviewActivity.class));
        // Changing the photo starts the upload screen and finishes the preview, and the upload
        // screen offers the gallery button.
        click(preview, R.id.btnChangePhoto);
        Intent upload = nextStarted(preview);
        assertEquals(LooksUploadActivity.class.getName(), upload.getComponent().getClassName());
        assertTrue(preview.isFinishing());
        assertNotNull(launch(LooksUploadActivity.class, upload).findViewById(R.id.btnGallery));
    }

    @Test
    public void locationFixSetsTheCountry() throws Exception {
        TryItOnCore core = userWithPhoto(this);
        LooksPreviewActivity preview = launch(LooksPreviewActivity.class, new Intent(app, LooksPreviewActivity.class));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // A fix at 51.5 N, 0.12 W must give the country code GB once the core reports a location.
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) preview.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor("the country", () -> core.LocationObtained);
        assertEquals("GB", core.CountryCode);
    }

    @Test
    public void deniedLocationIsNotAskedForAgain() throws Exception {
        TryItOnCore core = userWithPhoto(this);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<LooksPreviewActivity> controller = Robolectric.buildActivity(LooksPreviewActivity.class, new Intent(app, LooksPreviewActivity.class)).setup();
        LooksPreviewActivity preview = controller.get();
        // Setup requests the location permission with request code 1; the test answers that
        // request itself with a denial.
        assertEquals(1, shadowOf(preview).getLastRequestedPermission().requestCode);
        preview.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(core.LocationPermissionDenied);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Even once the permission is granted, a pause and resume registers no location listener,
        // because the core keeps the denial.
        controller.pause().resume();
        assertTrue(shadowOf((LocationManager) preview.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void backTwiceLeavesAndTheFourthLeavingOpensTheRateScreen() throws Exception {
        TryItOnCore core = userWithPhoto(this);
        // Four uses of the screen: each time the first back press only toasts and the second
        // finishes; the first three leave with nothing started and no token, and the fourth opens
        // the rate screen.
        for (int use = 1; use <= 4; use++) {
            LooksPreviewActivity preview = launch(LooksPreviewActivity.class, new Intent(app, LooksPreviewActivity.class));
            preview.onBackPressed();
            assertEquals(app.getString(R.string.txt_close_app), toast());
            assertFalse(preview.isFinishing());
            preview.onBackPressed();
            assertTrue(preview.isFinishing());
            Intent next = nextStarted(preview);
            if (use < 4) {
                assertNull(next);
                assertNull(core.Token);
            } else {
                assertEquals(RateUsActivity.class.getName(), next.getComponent().getClassName());
            }
        }
    }

    @Test
    public void homeOpensTheStartScreenAndLogsOut() throws Exception {
        TryItOnCore core = userWithPhoto(this);
        LooksPreviewActivity preview = launch(LooksPreviewActivity.class, new Intent(app, LooksPreviewActivity.class));
        click(preview, R.id.btnHome);
        Intent start = nextStarted(preview);
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        // Home opens the start screen on a cleared task, finishes the preview and drops the core's
        // token.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, start.getFlags());
        assertTrue(preview.isFinishing());
        assertNull(core.Token);
    }

    @Test
    public void notificationLinkOpensAfterStartAndItsDialogShows() throws Exception {
        TryItOnCore core = userWithPhoto(this);
        // The first start after the photo carries the server's notification and opens the preview.
        Intent opened = afterStart(null);
        assertEquals(LooksPreviewActivity.class.getName(), opened.getComponent().getClassName());
        LooksPreviewActivity preview = launch(LooksPreviewActivity.class, opened);
        // One notification dialog is showing here; its picture loads asynchronously, so the test
        // waits for it.
        ImageView picture = notifications().get(0).findViewById(R.id.imgNotification);
        waitFor("the notification's picture", () -> picture.getDrawable() != null);
        painted(preview);
        assertEquals(RUBY, core.ImageAfter.products.get(0).sku);
        // Opening the products screen and then the looks screen shows the notification dialog
        // again each time, so the count rises to 2 and then 3; closing all of them clears the
        // core's notifications.
        launch(LooksProductsActivity.class, new Intent(app, LooksProductsActivity.class));
        assertEquals(2, notifications().size());
        launch(LooksHomeActivity.class, new Intent(app, LooksHomeActivity.class));
        assertEquals(3, notifications().size());
        for (Dialog dialog : notifications()) {
            dialog.findViewById(R.id.btnCloseNotification).performClick();
        }
        assertNull(core.Notifications);
    }
}
