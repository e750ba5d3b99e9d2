package com.pelnezo.tryitonme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import java.io.File;
import java.time.Duration;

public class LooksUploadEyePinsActivityTest extends AppTestBase {

    /** Uploads a photo of one flat colour, in which no face is found, and opens the eye pins screen. */
    private LooksUploadEyePinsActivity eyePinsScreen(File photo) {
        LooksUploadActivity upload = LooksUploadActivityTest.openUpload(this);
        LooksUploadConfirmActivity confirm =
                launch(LooksUploadConfirmActivity.class, LooksUploadActivityTest.pickFromGallery(upload, photo));
        click(confirm, R.id.btnUse);
        Intent next = LooksUploadActivityTest.waitForStart(confirm);
        assertEquals(LooksUploadEyePinsActivity.class.getName(), next.getComponent().getClassName());
        return launch(LooksUploadEyePinsActivity.class, next);
    }

    /** Drags the pin at (pinX, pinY) by its stroke, whose tip is 40 px left and 160 px below, to (x, y). */
    private static void drag(View view, float pinX, float pinY, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pinX, pinY + 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 40, y + 160, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 40, y + 160, 0));
    }

    @Test
    public void placingTheEyesOnAFacelessPhotoReachesTheTryOnScreen() throws Exception {
        LooksUploadEyePinsActivity pins = eyePinsScreen(LooksUploadActivityTest.photo(app, Color.rgb(200, 160, 130)));
        View photo = pins.findViewById(R.id.imgUser);
        int w = photo.getWidth(), h = photo.getHeight();
        // The pins start 120 px in from each side at half height; each moves to an eye of the
        // photo, which fills the view's width.
        drag(photo, 120, h / 2, w * 0.35f, h / 2f);
        drag(photo, w - 120, h / 2, w * 0.65f, h / 2f);
        click(pins, R.id.btnUse);

        Intent next = LooksUploadActivityTest.waitForStart(pins);
        assertEquals(app.getString(R.string.txt_upload_success), toast());
        assertEquals(LooksPreviewActivity.class.getName(), next.getComponent().getClassName());
        LooksUploadActivityTest.assertShowsPhoto(launch(LooksPreviewActivity.class, next));
    }

    @Test
    public void aViewSetInFromItsParentDrawsThePhotoFromItsOwnCorner() throws Exception {
        LooksUploadEyePinsActivity pins = eyePinsScreen(LooksUploadActivityTest.photo(app, Color.rgb(200, 160, 130)));
        View photo = pins.findViewById(R.id.imgUser);
        ((ViewGroup.MarginLayoutParams) photo.getLayoutParams()).setMargins(60, 60, 0, 0);
        photo.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(60, photo.getLeft());
        Bitmap shown = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        photo.draw(new Canvas(shown));
        int h = photo.getHeight();
        // The photo fills the view's width, so its left edge shows the photo too.
        assertEquals(shown.getPixel(photo.getWidth() / 2, h / 2), shown.getPixel(2, h / 2));
    }

    @Test
    public void pinsLeftOffThePhotoShowTheServerMessageAndReturnToUpload() throws Exception {
        LooksUploadEyePinsActivity pins = eyePinsScreen(LooksUploadActivityTest.photo(app, Color.rgb(200, 160, 130)));
        View photo = pins.findViewById(R.id.imgUser);
        drag(photo, 120, photo.getHeight() / 2, 160, -20);
        click(pins, R.id.btnUse);

        Intent next = LooksUploadActivityTest.waitForStart(pins);
        assertEquals("Please place both eye pins on the photo.", toast());
        assertEquals(LooksUploadActivity.class.getName(), next.getComponent().getClassName());
    }
}
