/*
 * Robolectric tests of the photo confirm screen, built on the upload screen's helpers in
 * LooksUploadActivityTest. confirmScreen reaches the confirm screen through a gallery pick.
 * pickColours presses Use and answers the colour dialog, reading the toast that each Accept gives.
 * tryOnScreen then waits for the started activity and expects the success toast and the try-on
 * screen. Tests that go through the colour dialog first store RecommendationModeEnabled as true;
 * the others cover remembered colours, no repeated confirmation after a wait, an EXIF turn kept
 * through to try-on, Another, Back, and a deep link's SKU.
 */
package com.pelnezo.tryitonme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class LooksUploadConfirmActivityTest extends AppTestBase {

    private LooksUploadConfirmActivity confirmScreen(File photo) {
        LooksUploadActivity upload = LooksUploadActivityTest.openUpload(this);
        return launch(LooksUploadConfirmActivity.class, LooksUploadActivityTest.pickFromGallery(upload, photo));
    }

    /** Presses Accept and returns the toast it shows. */
    private String accept(Dialog dialog) {
        // Clears the toasts shown so far, so a toast left from an earlier step is not read as this
        // press's.
        ShadowToast.reset();
        dialog.findViewById(R.id.btnAccept).performClick();
        // Runs the work the click posted to the main thread, so its toast is shown before it is
        // read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return toast();
    }

    private static void pickFirst(Dialog dialog, int list) {
        RecyclerView colours = dialog.findViewById(list);
        // The rows may not be laid out when the dialog opens, so this waits for at least one
        // before clicking the first.
        waitFor("the colours", () -> colours.getChildCount() > 0);
        colours.getChildAt(0).performClick();
    }

    /** Picks the three colours in the dialog of the Use button, as the dialog asks for them, and accepts. */
    private void pickColours(LooksUploadConfirmActivity confirm) {
        click(confirm, R.id.btnUse);
        Dialog colours = ShadowDialog.getLatestDialog();
        assertTrue(colours.isShowing());
        assertEquals(View.VISIBLE, colours.findViewById(R.id.frameEditColors).getVisibility());
        // Accept with a colour still missing is expected to ask for that colour, one at a time:
        // skin first, then eye once a skin colour is picked, then hair.
        assertEquals(app.getString(R.string.txt_select_skin_color), accept(colours));
        pickFirst(colours, R.id.lstSkinColors);
        assertEquals(app.getString(R.string.txt_select_eye_color), accept(colours));
        pickFirst(colours, R.id.lstEyeColors);
        assertEquals(app.getString(R.string.txt_select_hair_color), accept(colours));
        // The hair list can be brought into sight above Accept on a small screen.
        View hair = colours.findViewById(R.id.lstHairColors);
        hair.requestRectangleOnScreen(new Rect(0, 0, hair.getWidth(), hair.getHeight()), true);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        int[] hairAt = new int[2];
        int[] acceptAt = new int[2];
        hair.getLocationOnScreen(hairAt);
        colours.findViewById(R.id.btnAccept).getLocationOnScreen(acceptAt);
        // hairAt[1] is the list's top on screen, so adding its height gives its bottom, which must
        // not pass the top of Accept; the height check keeps an empty list from passing.
        assertTrue(hair.getHeight() > 0 && hairAt[1] + hair.getHeight() <= acceptAt[1]);
        pickFirst(colours, R.id.lstHairColors);
        accept(colours);
    }

    private Intent tryOnScreen(LooksUploadConfirmActivity confirm) {
        Intent next = LooksUploadActivityTest.waitForStart(confirm);
        assertEquals(app.getString(R.string.txt_upload_success), toast());
        assertEquals(LooksPreviewActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void useAsksForTheColoursThenShowsThePhotoOnTheTryOnScreen() throws Exception {
        // commit writes synchronously, so the flag is stored before the confirm screen is
        // launched.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("RecommendationModeEnabled", true).commit();
        LooksUploadConfirmActivity confirm = confirmScreen(LooksUploadActivityTest.facePhoto(app));
        pickColours(confirm);
        LooksUploadActivityTest.assertShowsPhoto(launch(LooksPreviewActivity.class, tryOnScreen(confirm)));
    }

    @Test
    public void knownColoursAreShownAndTheDialogClosesByItself() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("RecommendationModeEnabled", true).commit();
        LooksUploadConfirmActivity first = confirmScreen(LooksUploadActivityTest.facePhoto(app));
        pickColours(first);
        tryOnScreen(first);
        // The next photo, as the try-on screen's "change photo" opens the upload screen.
        LooksUploadActivity upload = launch(LooksUploadActivity.class, new Intent(app, LooksUploadActivity.class));
        LooksUploadConfirmActivity second = launch(LooksUploadConfirmActivity.class,
                LooksUploadActivityTest.pickFromGallery(upload, LooksUploadActivityTest.facePhoto(app)));
        // The colours chosen in the first upload are expected to be remembered: the dialog opens
        // showing them with the editing frame hidden, and it moves on to try-on without Accept
        // being pressed.
        click(second, R.id.btnUse);
        Dialog colours = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, colours.findViewById(R.id.frameSelectedColors).getVisibility());
        assertEquals(View.GONE, colours.findViewById(R.id.frameEditColors).getVisibility());
        tryOnScreen(second);
        assertFalse(colours.isShowing());
    }

    @Test
    public void aReturningUsersUseConfirmsThePhotoOnceWhenTheTimersTimeHasPassed() throws Exception {
        LooksUploadActivity upload = LooksUploadActivityTest.openUpload(this);
        givePhoto(upload, (short) 2, (short) 3, 4);
        LooksUploadConfirmActivity confirm = launch(LooksUploadConfirmActivity.class,
                LooksUploadActivityTest.pickFromGallery(upload, LooksUploadActivityTest.facePhoto(app)));
        // Clears earlier toasts so that the count below holds only the toasts shown from Use
        // onward.
        ShadowToast.reset();
        click(confirm, R.id.btnUse);
        tryOnScreen(confirm);
        // The wait is by the wall clock, five seconds past the start of try-on; a second
        // confirmation in that time would start another activity or show a second toast.
        long timerPassed = System.currentTimeMillis() + 5000;
        waitFor("the timer's time", () -> System.currentTimeMillis() > timerPassed);
        assertEquals(null, nextStarted(confirm));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void photoTaggedWithATurnComesBackTheWayUpTheConfirmScreenShowedIt() throws Exception {
        // Bands dark, skin, blue from left to right, tagged to be turned a quarter clockwise: dark on top.
        File photo = LooksUploadActivityTest.facePhoto(app);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        LooksUploadConfirmActivity confirm = confirmScreen(photo);
        Bitmap confirmed = LooksUploadActivityTest.shownPhoto(confirm);
        // The confirm screen is expected to show the photo already turned, 120 px wide.
        assertEquals(120, confirmed.getWidth());
        click(confirm, R.id.btnUse);

        Bitmap tried = LooksUploadActivityTest.shownPhoto(launch(LooksPreviewActivity.class, tryOnScreen(confirm)));
        assertEquals(confirmed.getWidth(), tried.getWidth());
        assertEquals(confirmed.getHeight(), tried.getHeight());
        // Samples the middle column (x 60 of the 120 px width) near the top and lower down, where
        // a wrong turn or a mirrored photo would put different bands.
        for (int y : new int[] {20, 140}) {
            int expected = confirmed.getPixel(60, y), actual = tried.getPixel(60, y);
            // Shifts 0, 8 and 16 pick blue, green and red out of the ARGB int: 0xFF3366CC gives
            // 0xCC, 0x66 and 0x33. Alpha is not compared, and each channel may differ by up to 8.
            for (int shift = 0; shift <= 16; shift += 8) {
                assertEquals(expected >> shift & 0xFF, actual >> shift & 0xFF, 8);
            }
        }
    }

    @Test
    public void anotherPhotoGoesBackToTheUploadScreen() throws Exception {
        LooksUploadConfirmActivity confirm = confirmScreen(LooksUploadActivityTest.facePhoto(app));
        click(confirm, R.id.btnAnother);
        Intent next = nextStarted(confirm);
        assertEquals(LooksUploadActivity.class.getName(), next.getComponent().getClassName());
        // Together these flags start the upload screen in a new task and clear the old task's
        // activities, so Back cannot return here.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    @Test
    public void backCancelsTheUpload() throws Exception {
        LooksUploadConfirmActivity confirm = confirmScreen(LooksUploadActivityTest.facePhoto(app));
        confirm.onBackPressed();
        Intent next = LooksUploadActivityTest.waitForStart(confirm);
        assertEquals(app.getString(R.string.txt_upload_cancel), toast());
        // No photo was confirmed, so the user picks again rather than trying on.
        assertEquals(LooksUploadActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aLinksSkuIsTriedOnOnceTheFirstPhotoIsUploaded() throws Exception {
        // The start screen is opened by a view intent for this link. After the upload and Use, the
        // try-on intent is expected to carry the link's sku as the ScanSku extra.
        Uri link = Uri.parse("tryiton://preview?sku=" + LooksPreviewActivityTest.RUBY);
        StartActivity start = launch(StartActivity.class, new Intent(Intent.ACTION_VIEW, link, app, StartActivity.class));
        Intent upload = LooksUploadActivityTest.waitForStart(start);
        assertEquals(LooksUploadActivity.class.getName(), upload.getComponent().getClassName());
        LooksUploadConfirmActivity confirm = launch(LooksUploadConfirmActivity.class, LooksUploadActivityTest.pickFromGallery(
                launch(LooksUploadActivity.class, upload), LooksUploadActivityTest.facePhoto(app)));
        click(confirm, R.id.btnUse);
        assertEquals(LooksPreviewActivityTest.RUBY, tryOnScreen(confirm).getStringExtra("ScanSku"));
    }
}
