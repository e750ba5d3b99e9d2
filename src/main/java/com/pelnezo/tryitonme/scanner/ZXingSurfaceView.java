package com.pelnezo.tryitonme.scanner;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.List;

/**
 * Camera preview that decodes barcodes. The camera opens when the surface is created; each
 * preview frame is decoded with ZXing until one holds a barcode, whose Result is then sent as the
 * obj of a message to the handler given to the constructor. shutdownCamera releases the camera
 * for good: a view is used for one scan, and its owner makes a new one to scan again.
 */
public class ZXingSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = ZXingSurfaceView.class.getName();

    private final Activity _activity;
    private final Handler _callback;
    private final MultiFormatReader _reader = new MultiFormatReader();

    private Camera _camera;
    private boolean _shutdown = false;
    private boolean _resultSent = false;

    public ZXingSurfaceView(Activity activity, MobileBarcodeScanningOptions options, Handler callback) {
        super(activity);
        _activity = activity;
        _callback = callback;

        // The app sets no options, so no hints: every format ZXing knows is tried.
        _reader.setHints(null);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (_shutdown || _camera != null) {
            return;
        }

        try {
            _camera = Camera.open();
            setDisplayOrientation();

            // Barcodes need a sharp picture, so continuous focus is used where the camera has it.
            Camera.Parameters parameters = _camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                _camera.setParameters(parameters);
            }

            _camera.setPreviewDisplay(holder);
            _camera.setPreviewCallback(this);
            _camera.startPreview();
        } catch (Exception ex) {
            Log.e(TAG, "Error", ex);
            shutdownCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        shutdownCamera();
    }

    /**
     * Stops the preview and releases the camera. The view does not open the camera again.
     */
    public void shutdownCamera() {
        _shutdown = true;

        if (_camera != null) {
            try {
                _camera.setPreviewCallback(null);
                _camera.stopPreview();
            } catch (Exception ex) {
                Log.e(TAG, "Error", ex);
            }
            _camera.release();
            _camera = null;
        }
    }

    /**
     * Decodes one NV21 preview frame, as it is and turned a quarter, so that a barcode is read
     * whichever way the phone is held. The first result found is sent to the handler.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (_resultSent || data == null) {
            return;
        }

        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width, height = size.height;

        Result result = decode(data, width, height);
        if (result == null) {
            result = decode(rotate(data, width, height), height, width);
        }

        if (result != null) {
            _resultSent = true;
            _callback.obtainMessage(0, result).sendToTarget();
        }
    }

    private Result decode(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            return _reader.decodeWithState(bitmap);
        } catch (ReaderException ex) {
            return null;
        } finally {
            _reader.reset();
        }
    }

    /**
     * Turns the luminance plane of a frame a quarter clockwise; the result is height wide.
     */
    private static byte[] rotate(byte[] data, int width, int height) {
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + height - 1 - y] = data[y * width + x];
            }
        }
        return rotated;
    }

    /**
     * Turns the preview upright for the screen's rotation, from the back camera's mounting angle.
     * Without camera information the preview is shown as the camera delivers it.
     */
    private void setDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                int degrees = 0;
                switch (_activity.getWindowManager().getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_90: degrees = 90; break;
                    case Surface.ROTATION_180: degrees = 180; break;
                    case Surface.ROTATION_270: degrees = 270; break;
                }
                _camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
                break;
            }
        }
    }
}
