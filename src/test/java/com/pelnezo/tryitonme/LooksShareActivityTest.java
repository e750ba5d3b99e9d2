/*
 * Tests each button on the share screen under Robolectric. openShare sets up the share pair, one
 * painted product and style 5 on the shared core once per test, then launches a new share screen
 * each time it is called. Each test clicks a button and inspects whatever follows: the next
 * started intent, the chooser, a broadcast, a dialog or a toast. install registers a fake app that
 * accepts sent images. checkActivities(true) makes starting an intent that no installed activity
 * resolves fail, which is how the not-installed path is reached. assertSharedPicture checks the
 * size of the composed picture file.
 */
package com.pelnezo.tryitonme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LooksShareActivityTest extends AppTestBase {
    private static final String LIPSTICK = "Lipstick Deluxe";

    private TryItOnCore core;

    /** Opens the share screen as the preview screen's tile does, with one product painted and style 5 chosen. */
    private LooksShareActivity openShare() {
        // The core is set up only once per test, so each loop pass opens a new share screen over
        // the same state.
        if (core == null) {
            core = LooksSharePreviewActivityTest.shareReady(this);
            core.ImageAfter = new ImageInfo(FileManager.BitmapType.After, 0, 1, null);
            // Brand, category and name show up in the mail body as "Acme - Lips, Lipstick
            // Deluxe.".
            core.ImageAfter.products.add(new ProductInfo("111111111111", "Acme", "Lips", LIPSTICK, "Lipstick", null,
                    80, false, false, null, null, null, null, null));
            core.ShareInfo.setStyle(5);
        }
        return launch(LooksShareActivity.class, new Intent(app, LooksShareActivity.class));
    }

    /** Puts an app on the device that takes pictures sent to it, as the named package. */
    private void install(String packageName) throws Exception {
        // The class name is made up; it only has to resolve when the share intent names this
        // package.
        ComponentName share = new ComponentName(packageName, packageName + ".Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(share);
        // Matches what the share buttons send: ACTION_SEND with an image type. CATEGORY_DEFAULT is
        // needed for an implicit startActivity to resolve to this activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(share, filter);
    }

    /** The shared picture: before and after side by side with margins and a label row. */
    private static void assertSharedPicture(Uri uri) {
        Bitmap shared = BitmapFactory.decodeFile(uri.getPath());
        assertEquals(60 + 60 + 60, shared.getWidth());
        assertEquals(80 + 110, shared.getHeight());
    }

    @Test
    public void sendsThePictureToTheInstalledApp() throws Exception {
        // The two arrays are paired by index: each button must send to the package in the same
        // position.
        int[] buttons = { R.id.btnWhatsApp, R.id.btnTwitter, R.id.btnInstagram };
        String[] packages = { "com.whatsapp", "com.twitter.android", "com.instagram.android" };
        shadowOf(app).checkActivities(true);
        for (int i = 0; i < buttons.length; i++) {
            // Installs are never undone, so by the last pass all three apps exist. Each button
            // must still pick only its own package.
            install(packages[i]);
            LooksShareActivity share = openShare();
            click(share, buttons[i]);
            Intent sent = nextStarted(share);
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(packages[i], sent.getPackage());
            assertSharedPicture(sent.getParcelableExtra(Intent.EXTRA_STREAM));
            assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.txt_mail_body_title)));
            assertTrue(share.isFinishing());
        }
    }

    @Test
    public void aMissingAppSaysItIsNotInstalled() {
        // Nothing is installed here, so each button must show its own error toast and start no
        // screen.
        int[] buttons = { R.id.btnWhatsApp, R.id.btnTwitter, R.id.btnInstagram };
        int[] errors = { R.string.txt_whatsapp_not_installed_error, R.string.txt_twitter_not_installed_error,
                R.string.txt_instagram_not_installed_error };
        shadowOf(app).checkActivities(true);
        for (int i = 0; i < buttons.length; i++) {
            LooksShareActivity share = openShare();
            click(share, buttons[i]);
            assertEquals(app.getString(errors[i]), toast());
            assertNull(nextStarted(share));
        }
    }

    @Test
    public void mailAttachesThePictureAndListsTheProducts() {
        LooksShareActivity share = openShare();
        click(share, R.id.btnMail);
        // The mail intent is wrapped in a chooser and read back from the chooser's EXTRA_INTENT.
        Intent chooser = nextStarted(share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.txt_mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Acme - Lips, " + LIPSTICK + "."));
        assertSharedPicture(mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(share.isFinishing());
    }

    @Test
    public void facebookShowsTheShareDialogWithTheHashtag() {
        LooksShareActivity share = openShare();
        click(share, R.id.btnFacebook);
        // Unlike the other buttons, Facebook opens a dialog titled with the hashtag and leaves the
        // share screen open.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(app.getString(R.string.txt_hashtag_tryiton),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(share.isFinishing());
    }

    @Test
    public void pinterestPinsThePicture() throws Exception {
        install("com.pinterest");
        shadowOf(app).checkActivities(true);
        LooksShareActivity share = openShare();
        click(share, R.id.btnPinterest);
        Intent pin = nextStarted(share);
        assertEquals("com.pinterest", pin.getPackage());
        assertSharedPicture(pin.getParcelableExtra(Intent.EXTRA_STREAM));
        // The pin carries the website link in its text, and the composed picture in its stream.
        assertTrue(pin.getStringExtra(Intent.EXTRA_TEXT).contains(app.getString(R.string.txt_website_link_pinterest)));
    }

    @Test
    public void photoAlbumAddsThePicture() {
        LooksShareActivity share = openShare();
        click(share, R.id.btnPhotoAlbum);
        // The most recent broadcast must ask the media scanner to index the saved picture file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertSharedPicture(scan.getData());
        assertEquals(app.getString(R.string.txt_added_to_album), toast());
        assertTrue(share.isFinishing());
    }
}
