/*
 * Tests the barcode scanner screen under Robolectric by opening it from the try-on screen, feeding
 * it hand-built camera frames, and checking what it returns. openScanner brings up the scanner and
 * its preview surface. frame and barcode draw a code into an NV21 buffer. scanned pushes that
 * buffer through the shadow camera's preview callback and reads the scanner's result intent. The
 * preview screen and the scan request are kept in fields for the whole test, so several scans in
 * one test all return to the same try-on screen, where receiveResult hands each result back.
 */
package com.pelnezo.tryitonme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelnezo.tryitonme.scanner.ZXingSurfaceView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Arrays;

public class LooksScannerActivityTest extends AppTestBase {
    /**
     * Built on the first openScanner call of a test and reused after that, so later scans are
     * checked against the same try-on state.
     */
    private LooksPreviewActivity preview;
    /**
     * The request from the most recent scan button click; receiveResult must be given this same
     * intent for the preview screen to accept a result.
     */
    private ShadowActivity.IntentForResult scan;

    /** Opens the scanner from the try-on screen's scan button and lets its preview surface come up. */
    private ActivityController<LooksScannerActivity> openScanner() throws Exception {
        if (preview == null) {
            LooksPreviewActivityTest.userWithPhoto(this);
            preview = launch(LooksPreviewActivity.class, new Intent(app, LooksPreviewActivity.class));
        }
        click(preview, R.id.btnScan);
        // The click only records the scanner request; the scanner itself is built by hand from
        // this intent below.
        scan = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals(LooksScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The host's media player plays only sources it is told of: the scanner's beep is one.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.beep),
                new ShadowMediaPlayer.MediaInfo(200, 0));
        // setup runs the usual create, start and resume steps, so the scanner's views exist before
        // the lookup on the next line.
        ActivityController<LooksScannerActivity> controller = Robolectric.buildActivity(LooksScannerActivity.class, scan.intent).setup();
        SurfaceView view = (SurfaceView) ((ViewGroup) controller.get().findViewById(R.id.previewContainer)).getChildAt(0);
        // The fake surface holder only records callbacks. Calling surfaceCreated on each one by
        // hand is what lets the scanner view start its preview, which camera() and the preview
        // callbacks depend on.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        return controller;
    }

    /** The camera that the scanner's view opened for its preview. */
    private static Camera camera(LooksScannerActivity scanner) throws Exception {
        // The camera is only reachable through this private field, so it is read by reflection
        // from the first child of previewContainer, taken to be the ZXingSurfaceView.
        Field field = ZXingSurfaceView.class.getDeclaredField("_camera");
        field.setAccessible(true);
        return (Camera) field.get(((ViewGroup) scanner.findViewById(R.id.previewContainer)).getChildAt(0));
    }

    /** A 640x480 NV21 preview frame with the code in its middle, turned a quarter when sideways. */
    private static byte[] frame(BitMatrix code, boolean sideways) {
        // An NV21 buffer has a full-size Y plane followed by VU samples at half size, so
        // 640*480*3/2 = 460800 bytes. Luma is set to 255 (white), chroma to 128 (no colour), and
        // every set module becomes luma 0 (black). The code must fit inside 640x480, or the
        // offsets go negative.
        int width = 640, height = 480;
        int w = sideways ? code.getHeight() : code.getWidth(), h = sideways ? code.getWidth() : code.getHeight();
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Sideways swaps the x and y lookups. A 400x120 code then fills a 120x400 block at
                // offset (260, 40). The same code lying flat sits at offset (120, 180).
                if (sideways ? code.get(y, x) : code.get(x, y)) {
                    frame[((height - h) / 2 + y) * width + (width - w) / 2 + x] = 0;
                }
            }
        }
        return frame;
    }

    private static BitMatrix barcode(String text) {
        // At least 400 wide and 120 high, so it fits the 640x480 frame either flat or sideways.
        return new Code128Writer().encode(text, BarcodeFormat.CODE_128, 400, 120);
    }

    /** Shows the frame to the scanner's camera and returns what the scanner hands back. */
    private Intent scanned(LooksScannerActivity scanner, byte[] frame) throws Exception {
        // Hands the frame over as if the camera had produced it. Idling the main looper lets any
        // work queued there run before the checks that the scanner finished with RESULT_OK.
        shadowOf(camera(scanner)).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        return shadowOf(scanner).getResultIntent();
    }

    @Test
    public void scannedBarcodeIsTriedOn() throws Exception {
        // The decoded text comes back in the SCAN_RESULT extra and the format's name in Format.
        Intent result = scanned(openScanner().get(), frame(barcode(LooksPreviewActivityTest.RUBY), false));
        assertEquals(LooksPreviewActivityTest.RUBY, result.getStringExtra("SCAN_RESULT"));
        assertEquals("CODE_128", result.getStringExtra("Format"));

        // Passing the result back to the try-on screen should paint exactly one product, with the
        // scanned SKU.
        shadowOf(preview).receiveResult(scan.intent, Activity.RESULT_OK, result);
        LooksPreviewActivityTest.painted(preview);
        assertEquals(1, LooksPreviewActivityTest.stripSize(preview));
        assertEquals(LooksPreviewActivityTest.RUBY, TryItOnCore.getInstance(preview).ImageAfter.products.get(0).sku);
    }

    @Test
    public void sidewaysBarcodeIsReadAndAPageQrCodeIsNotTriedOn() throws Exception {
        Intent sideways = scanned(openScanner().get(), frame(barcode(LooksPreviewActivityTest.NUDE), true));
        assertEquals(LooksPreviewActivityTest.NUDE, sideways.getStringExtra("SCAN_RESULT"));

        // A page link in a QR code is recognised as a QR code, but the try-on screen only shows a
        // toast: no dummy is shown and nothing is tried on.
        String page = "http://localhost/mobileqr.html?id=7";
        Intent qr = scanned(openScanner().get(), frame(new QRCodeWriter().encode(page, BarcodeFormat.QR_CODE, 240, 240), false));
        assertEquals("QR_CODE", qr.getStringExtra("Format"));
        shadowOf(preview).receiveResult(scan.intent, Activity.RESULT_OK, qr);
        waitFor("the QR code toast", () -> app.getString(R.string.txt_qr_code_scanned).equals(toast()));
        assertNull(LooksPreviewActivityTest.dummy(preview));
        assertNull(TryItOnCore.getInstance(preview).ImageAfter);
    }

    @Test
    public void aScannerLeftAndResumedHoldsOneScannerView() throws Exception {
        ActivityController<LooksScannerActivity> controller = openScanner();
        // Two pause/resume cycles. The container must still hold a single scanner view, so
        // resuming must not stack another view on top of the old one.
        controller.pause().resume().pause().resume();
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.previewContainer)).getChildCount());
    }

    @Test
    public void backCancelsTheScanAndReleasesTheCamera() throws Exception {
        ActivityController<LooksScannerActivity> controller = openScanner();
        Camera camera = camera(controller.get());
        // A frame that holds no code must leave the scanner open.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.get().isFinishing());
        // Back followed by pause must release the camera and give RESULT_CANCELED.
        controller.get().onBackPressed();
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());

        // A cancel with no data leaves the try-on screen as it was: the dummy is still shown and
        // no after image exists.
        shadowOf(preview).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertNotNull(LooksPreviewActivityTest.dummy(preview));
        assertNull(TryItOnCore.getInstance(preview).ImageAfter);
    }
}
