/*
 * Tests how the upload screen takes a photo from the gallery or the camera and moves on to the
 * confirm screen. The static helpers take any AppTestBase and are shared with other tests:
 * openUpload walks from start through login's "later" to the upload screen, photo writes a banded
 * JPEG, and pickFromGallery and waitForStart follow the screens that get started. Each result is
 * delivered with receiveResult on the captured request. The confirm screen is then launched by
 * hand to check that it shows the 160x120 photo unscaled. A file that is not an image must produce
 * the decode error toast and start nothing.
 */
package com.pelnezo.tryitonme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LooksUploadActivityTest extends AppTestBase {

    /**
     * Stands in for the media provider, which scans a camera intent's file:// output (target SDK
     * 23) and answers the uri that the camera writes to: here the file's own.
     */
    public static class MediaScan extends ContentProvider {
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The upload screen as a new user first reaches it: start, then "later" on the login screen. */
    static LooksUploadActivity openUpload(AppTestBase test) {
        StartActivity start = test.startRegistered();
        click(start, R.id.btnAmazonApp);
        // The started login intent is launched by hand, since the test drives each screen itself.
        LooksLoginActivity login = launch(LooksLoginActivity.class, nextStarted(start));
        click(login, R.id.btnLater);
        Intent upload = waitForStart(login);
        assertEquals(LooksUploadActivity.class.getName(), upload.getComponent().getClassName());
        return launch(LooksUploadActivity.class, upload);
    }

    /** A 160x120 JPEG under the app's external files dir, in bands of the given colours. */
    static File photo(Context context, int... colours) throws IOException {
        // The bands split the width by integer division. With three colours the edges fall at 0,
        // 53, 106 and 160.
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        for (int i = 0; i < colours.length; i++) {
            paint.setColor(colours[i]);
            canvas.drawRect(160 * i / colours.length, 0, 160 * (i + 1) / colours.length, 120, paint);
        }
        // nanoTime in the name gives each call its own file.
        File file = new File(context.getExternalFilesDir(null), "picked-" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    static File facePhoto(Context context) throws IOException {
        return photo(context, Color.rgb(90, 60, 40), Color.rgb(230, 190, 160), Color.rgb(60, 90, 150));
    }

    /** Picks the file in the gallery and returns the screen that the upload screen starts then. */
    static Intent pickFromGallery(LooksUploadActivity upload, File file) {
        click(upload, R.id.btnGallery);
        Intent pick = nextStarted(upload);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return waitForStart(upload);
    }

    static Intent waitForStart(Activity activity) {
        // The one-element array lets the lambda keep the intent from the poll that found it.
        Intent[] next = new Intent[1];
        waitFor("a screen started by " + activity.getClass().getSimpleName(),
                () -> (next[0] = nextStarted(activity)) != null);
        return next[0];
    }

    /** Waits for the screen's photo and returns it as shown. */
    static Bitmap shownPhoto(Activity screen) {
        ImageView image = screen.findViewById(R.id.imgUser);
        waitFor("the photo", () -> image.getDrawable() != null);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** The screen shows the photo at its own size. */
    static void assertShowsPhoto(Activity screen) {
        Bitmap shown = shownPhoto(screen);
        // 160x120 is photo's own size, so the screen must show the photo without scaling it.
        assertEquals(160, shown.getWidth());
        assertEquals(120, shown.getHeight());
    }

    @Test
    public void galleryPhotoOpensTheConfirmScreenWithIt() throws Exception {
        LooksUploadActivity upload = openUpload(this);
        Intent confirm = pickFromGallery(upload, facePhoto(app));
        assertEquals(LooksUploadConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        assertShowsPhoto(launch(LooksUploadConfirmActivity.class, confirm));
    }

    @Test
    public void cameraPhotoOpensTheConfirmScreenWithIt() throws Exception {
        // Registered under the media store authority before the camera button is clicked.
        Robolectric.buildContentProvider(MediaScan.class).create(MediaStore.AUTHORITY);
        LooksUploadActivity upload = openUpload(this);
        click(upload, R.id.btnCamera);
        Intent take = nextStarted(upload);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
        Uri output = take.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = facePhoto(app);
        // Moving the JPEG onto the requested output path plays the part of the camera writing its
        // photo there.
        assertTrue(file.renameTo(new File(output.getPath())));
        // The camera result carries no data, so the upload screen has to rely on the output path
        // it asked for.
        shadowOf(upload).receiveResult(take, Activity.RESULT_OK, null);
        Intent confirm = waitForStart(upload);
        assertEquals(LooksUploadConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        assertShowsPhoto(launch(LooksUploadConfirmActivity.class, confirm));
    }

    @Test
    public void unreadablePhotoShowsTheDecodeErrorAndStays() throws Exception {
        LooksUploadActivity upload = openUpload(this);
        File file = new File(app.getExternalFilesDir(null), "notes.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Text bytes under a .jpg name, so decoding fails.
            out.write("not a photo".getBytes());
        }
        click(upload, R.id.btnGallery);
        shadowOf(upload).receiveResult(nextStarted(upload), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        String failed = app.getString(R.string.txt_decode_file_failed);
        waitFor("the decode error", () -> failed.equals(toast()));
        // After the decode error, the upload screen must not start the confirm screen.
        assertNull(nextStarted(upload));
    }
}
