/*
 * Shows a user photo in a zoomable image view and, for a before/after pair, blends the painted
 * after image over the before image at an opacity chosen with a seek bar. updateImage(ImageInfo)
 * is the entry point: it clears cached state, decodes one or two bitmaps, caches their pixel
 * arrays and calls updateImage(true), which finds the changed pixels once and renders. Each later
 * slider release goes through updateImage(float), which stores the new opacity in the blend
 * products and reblends only those cached pixels. The rendered _bitmap is also used by the two
 * share methods, and cropped pairs need _original to be set first.
 */
package com.pelnezo.tryitonme.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnezo.tryitonme.FileManager;
import com.pelnezo.tryitonme.ImageInfo;
import com.pelnezo.tryitonme.ProductInfo;
import com.pelnezo.tryitonme.R;
import com.pelnezo.tryitonme.ShareInfo;
import com.pelnezo.tryitonme.service.dto.PaintPrescription;
import com.pelnezo.tryitonme.service.dto.Rect;
import com.pelnezo.tryitonme.views.ScalableImageView;

import java.util.ArrayList;
import java.util.List;

public class PreviewFragment extends Fragment {
    private Bitmap _before;
    private Bitmap _after;
    private Bitmap _original;
    private Bitmap _bitmap;
    private ScalableImageView _imgUser;
    private SeekBar _seekAlpha;
    private View _frameAlpha;
    private OnFlingListener _flingCallback;
    private int _lastProgress = -100;
    private int _width;
    private int _height;
    /**
     * Row-major pixel arrays of _width * _height entries; the before and after arrays are filled
     * once per image pair and reused by every reblend.
     */
    private int[] _pixelsBitmap;
    private int[] _pixelsBefore;
    private int[] _pixelsAfter;
    /**
     * Indexes into the pixel arrays where before and after differ, built by a createChanges pass
     * and read by every later pass without createChanges.
     */
    private List<Integer> _changedPixels;
    private ImageInfo _userImage;
    private BitmapFactory.Options _mutableOptions = new BitmapFactory.Options();
    private TextView _txtOpacity;

    private static final String TAG = PreviewFragment.class.getName();

    public interface OnFlingListener {
        void onFlingRight();

        void onFlingLeft();
    }

    /**
     * Makes every decode through _mutableOptions return a mutable bitmap.
     */
    public PreviewFragment() {
        _mutableOptions.inMutable = true;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this instance, with its bitmaps and pixel arrays, across configuration changes,
        // while the view itself is inflated again each time.
        setRetainInstance(true);
        View view = inflater.inflate(R.layout.fragment_preview, container, false);
        _imgUser = view.findViewById(R.id.imgUser);
        // Flings on the image are forwarded only when a listener has been set, so a fling before
        // setOnFlingListener is dropped.
        _imgUser.setFlingListener(new ScalableImageView.FlingListener() {
            @Override
            public void flingRight() {
                if (_flingCallback != null)
                    _flingCallback.onFlingRight();
            }

            @Override
            public void flingLeft() {
                if (_flingCallback != null)
                    _flingCallback.onFlingLeft();
            }
        });

        _seekAlpha = view.findViewById(R.id.seekAlpha);
        _frameAlpha = view.findViewById(R.id.frameAlpha);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            _seekAlpha.getProgressDrawable();
            _seekAlpha.getThumb();
        }
        _txtOpacity = view.findViewById(R.id.txtOpacity);
        _txtOpacity.setVisibility(View.INVISIBLE);
        _seekAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress < 1)
                    progress = 1;
                _txtOpacity.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // I turn on the % for seekbar
                _txtOpacity.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Ok now I clear it up
                _txtOpacity.setVisibility(View.INVISIBLE);
                // The image is recomputed only when the thumb is released and the value changed.
                // The -100 that each new image sets makes sure the first release always counts.
                int newProgress = seekBar.getProgress();
                if (newProgress != _lastProgress) {
                    _lastProgress = newProgress;
                    // Progress is a percentage, so a release at 40 blends with opacity 0.4.
                    updateImage(newProgress / 100f);
                }
            }
        });

        return view;
    }

    /**
     * Replaces the image that crops are pasted into and that is shared as the before side. The
     * cached pair is dropped so a stale pair is not blended with it.
     */
    public void setBitmapBefore(Uri uri) {
        _original = BitmapFactory.decodeFile(uri.getPath(), _mutableOptions);
        _width = _original.getWidth();
        _height = _original.getHeight();
        _before = null;
        _after = null;
    }

    public void hideOpacitySlider() {
        if (_frameAlpha != null) {
            _frameAlpha.setVisibility(View.INVISIBLE);
        }
    }

    public void setOnFlingListener(OnFlingListener listener) {
        _flingCallback = listener;
    }

    /**
     * Pairs the unedited original with the current rendered result and the two localized labels.
     */
    public ShareInfo getShareInfo() {
        return new ShareInfo(_original, _bitmap, getString(R.string.txt_before), getString(R.string.txt_after));
    }

    /**
     * Returns null until a before image is loaded and a result has been rendered. The two images
     * sit side by side with 20 px margins and a 50 px label row. With two 400x300 images the
     * canvas is 860 wide and 300 + 110 = 410 tall, the labels have their baseline at y = 70 and
     * the images start at y = 90.
     */
    public Bitmap getShareBitmap() {
        Bitmap both = null;
        if (_before != null && _bitmap != null) {
            Bitmap imageBefore = _original;
            Bitmap imageAfter = _bitmap;
            Canvas comboImage = new Canvas();
            Bitmap.Config config = imageBefore.getConfig();
            // Bitmap.getConfig() can return null for some bitmaps, and createBitmap needs a
            // config, so ARGB_8888 is used then.
            if (config == null) config = Bitmap.Config.ARGB_8888;
            int left = 20;
            int right = 20;
            int top = 20;
            int bottom = 40;
            int headerLineHeight = 50;
            int width = imageBefore.getWidth() + right + imageAfter.getWidth() + left + right;
            int height = Math.max(imageBefore.getHeight(), imageAfter.getHeight()) + top + bottom + headerLineHeight;

            both = Bitmap.createBitmap(width, height, config);
            comboImage.setBitmap(both);
            comboImage.drawRGB(255, 255, 255);

            Paint paint = new Paint();
            paint.setColor(Color.GRAY);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(headerLineHeight);
            paint.setAntiAlias(true);
            paint.setTypeface(Typeface.DEFAULT_BOLD);

            comboImage.drawText(getString(R.string.txt_before), left + imageBefore.getWidth() / 2, top + headerLineHeight, paint);
            comboImage.drawText(getString(R.string.txt_after), left + imageBefore.getWidth() + right + imageAfter.getWidth() / 2, top + headerLineHeight, paint);
            comboImage.drawBitmap(imageBefore, left, top + headerLineHeight + top, null);
            comboImage.drawBitmap(imageAfter, left + imageBefore.getWidth() + right, top + headerLineHeight + top, null);
        }
        return both;
    }

    /**
     * Builds one prescription per product from its SKU and current opacity, so it reflects the
     * last slider release. Returns an empty list when no image or no product list is set.
     */
    public List<PaintPrescription> getPaintPrescriptions () {
        List<PaintPrescription> prescriptions = new ArrayList<>();
        if (_userImage != null && _userImage.products != null) {
            for(ProductInfo product:_userImage.products) {
                PaintPrescription prescription = new PaintPrescription(product.sku,product.opacity);
                prescriptions.add(prescription);
            }
        }
        return prescriptions;
    }

    public void updateImage(ImageInfo userImage) {
        Log.d(TAG, "updateImage() start");

        // All cached data from the previous image is cleared first, and _lastProgress is reset so
        // the first slider release on this image always reblends.
        _before = null;
        _after = null;
        _pixelsBefore = null;
        _pixelsAfter = null;
        _changedPixels = null;
        _userImage = userImage;
        _lastProgress = -100;

        // A plain before image also replaces _original, so later cropped pairs are pasted into it.
        // With _before and _after null, rendering falls through to a copy of _original.
        if (userImage.type == FileManager.BitmapType.Before) {
            Log.d(TAG, "updateImage() image.type == FileManager.BitmapType.Before");
            _frameAlpha.setVisibility(View.INVISIBLE);
            _original = BitmapFactory.decodeFile(userImage.uri.getPath(), _mutableOptions);
            _width = _original.getWidth();
            _height = _original.getHeight();
            updateImage(false);
        }
        else if (userImage.type == FileManager.BitmapType.After && userImage.uriBefore == null) {
            Log.d(TAG, "updateImage() image.type == FileManager.BitmapType.After");
            _frameAlpha.setVisibility(View.INVISIBLE);
            _after = BitmapFactory.decodeFile(userImage.uri.getPath(), _mutableOptions);
            updateImage(false);
        }
        else if (userImage.type == FileManager.BitmapType.After && userImage.uriBefore != null) {
            if (userImage.cropRect != null) {
                Bitmap before = BitmapFactory.decodeFile(userImage.uriBefore.getPath(), _mutableOptions);
                Bitmap after = BitmapFactory.decodeFile(userImage.uri.getPath(), _mutableOptions);

                _before = setRect(before, userImage.cropRect, 8, _original);
                _after = setRect(after, userImage.cropRect, 8, _original);
            } else {
                _before = BitmapFactory.decodeFile(userImage.uriBefore.getPath(), _mutableOptions);
                _after = BitmapFactory.decodeFile(userImage.uri.getPath(), _mutableOptions);

            }

            Log.d(TAG, "updateImage() image.uriBefore.getPath() = " + userImage.uriBefore.getPath());
            Log.d(TAG, "updateImage() image.uri.getPath() = " + userImage.uri.getPath());
            // Sizes come from _before only, so the after image must be at least as large or
            // getPixels throws.
            _width = _before.getWidth();
            _height = _before.getHeight();
            _pixelsBefore = new int[_width * _height];
            _before.getPixels(_pixelsBefore, 0, _width, 0, 0, _width, _height);
            _pixelsAfter = new int[_width * _height];
            _after.getPixels(_pixelsAfter, 0, _width, 0, 0, _width, _height);
            // When blending is allowed, the slider starts at the first product's stored opacity,
            // so the product list must not be empty. setProgress only updates the label through
            // onProgressChanged; the render comes from updateImage(true) below.
            if (userImage.disableBlend) {
                _frameAlpha.setVisibility(View.INVISIBLE);
            } else {
                _frameAlpha.setVisibility(View.VISIBLE);
                ProductInfo product = userImage.products.get(0);
                _seekAlpha.setProgress(product.opacity);
            }
            updateImage(true);
        }

        Log.d(TAG, "updateImage() end");
    }

    /**
     * The paste goes into a mutable copy, so original itself stays unchanged and can serve as the
     * base for both halves of a pair.
     */
    private Bitmap setRect(Bitmap cropBitmap, Rect cropRect, int border, Bitmap original) {
        Bitmap dstBitmap = original.copy(original.getConfig(), true);
        // This pastes the crop-sized bitmap into a copy of original, skipping a border-wide strip
        // on every side. With width 100 and border 8, columns 8..91 of the crop land at x+8..x+91.
        // The crop must be wider and taller than 2*border; the result always has original's size.
        int pixelsRect[] = new int[(cropRect.width - border * 2) * (cropRect.height - border * 2)];
        cropBitmap.getPixels(pixelsRect, 0, cropRect.width - border * 2, border, border, cropRect.width - border * 2, cropRect.height - border * 2);
        dstBitmap.setPixels(pixelsRect, 0, cropRect.width - border * 2, cropRect.x + border, cropRect.y + border, cropRect.width - border * 2, cropRect.height - border * 2);
        return dstBitmap;
    }

    /**
     * Writes the percentage into every blend product, e.g. 0.4 becomes 40, so the prescriptions
     * and a later updateImage(boolean) see it. It then takes the fast path, which needs the change
     * list from an earlier updateImage(true) on the same pair.
     */
    public void updateImage(float opacity) {
        for(ProductInfo product:_userImage.products) {
            if (product.isBlendProduct) {
                product.opacity = (int) (opacity * 100);
            }
        }
        updateImageOpacity(opacity,false);
    }

    /**
     * Maps alphaDefault linearly within [alphaMin, alphaMax] and inverts it. With min 0, max 200
     * and default 50 this gives 1 - 50/200 = 0.75. Equal min and max divides by zero in float,
     * giving NaN or an infinity instead of an exception.
     */
    public float alphasToOpacity(String sku, int alphaDefault, int alphaMin, int alphaMax) {
        float opacity = 1f - (float) ((alphaDefault - alphaMin)) / ((float) (alphaMax - alphaMin));
        Log.d("ALPHA -> OPACITY", sku + ": " + alphaMin + "," + alphaDefault + "," + alphaMax + " -> " + opacity);
        return opacity;
    }

    /**
     * Inverse of alphasToOpacity. With min 0, max 200 and opacity 0.75: opMin = 55, opMax = 255,
     * opDefault = 55 + 200 * 0.75 = 205, so the alpha is 255 - 205 = 50.
     */
    public int opacityToAlpha(String sku, float opacity, int alphaMin, int alphaMax) {
        float opMin = 255 - alphaMax;
        float opMax = 255 - alphaMin;
        float opDefault = opMin + (opMax - opMin) * opacity;
        int alphaDefault = 255 - Math.round(opDefault);
        return alphaDefault;
    }

    /**
     * Uses the first blend product's stored percentage as the opacity, e.g. 40 gives 0.4. With no
     * blend product it stays at 1, which shows the full after image.
     */
    public void updateImage(boolean createChanges) {
        Log.d(TAG, "updateImage() start");

        float opacity = 1;
        for(ProductInfo product:_userImage.products) {
            if (product.isBlendProduct) {
                opacity = product.opacity / 100f;
                break;
            }
        }


        updateImageOpacity(opacity,createChanges);
    }

    private void updateImageOpacity(float opacity,boolean createChanges) {
        Log.d(TAG, "updateImage() start");
        // An opacity outside 0..1 recomputes nothing, so the previous _bitmap, if any, is shown
        // again.
        if (_before != null && _after != null) {
            if (opacity >= 0 && opacity <= 1) {
                // The result starts as a copy of before, so every pixel not touched below already
                // shows the before value.
                _bitmap = _before.copy(_before.getConfig(), true);

                _pixelsBitmap = new int[_width * _height];
                _bitmap.getPixels(_pixelsBitmap, 0, _width, 0, 0, _width, _height);

                Log.d(TAG, "updateImage() _before != null && _after != null");

                // The full pass visits every pixel and records the indexes whose packed ARGB ints
                // differ by more than 6. The ints are subtracted as whole numbers, not channel by
                // channel.
                if (createChanges) {
                    _changedPixels = new ArrayList<>();
                    for(int i = 0; i < _width * _height; i++) {
                        int beforePixel = _pixelsBefore[i];
                        int afterPixel = _pixelsAfter[i];
                        if (Math.abs(beforePixel - afterPixel) > 6) {
                            _changedPixels.add(i);
                            _pixelsBitmap[i] = blendPixel(opacity,  beforePixel, afterPixel);
                        }
                        else {
                            _pixelsBitmap[i] = beforePixel;
                        }
                    }
                }
                else {
                    // The fast pass touches only the recorded indexes. Each of them differed by
                    // more than 6 when recorded, so the lower threshold of 3 lets them reach the
                    // blend branch.
                    for(int i : _changedPixels) {
                        int beforePixel = _pixelsBefore[i];
                        int afterPixel = _pixelsAfter[i];
                        if (Math.abs(beforePixel - afterPixel) > 3) {
                            _pixelsBitmap[i] = blendPixel(opacity,  beforePixel, afterPixel);
                        }
                        else {
                            _pixelsBitmap[i] = beforePixel;
                        }
                    }

                }

                Log.d(TAG, "updateImage() changedPixels = " + _changedPixels.size());

                _bitmap.setPixels(_pixelsBitmap, 0, _width, 0, 0, _width, _height);
            }
        }
        else if (_before != null) {
            Log.d(TAG, "updateImage() _before != null");
            _bitmap = _before.copy(_before.getConfig(), true);
        }
        else if (_after != null) {
            Log.d(TAG, "updateImage() _after != null");
            _bitmap = _after.copy(_after.getConfig(), true);
        }
        else if (_original != null) {
            Log.d(TAG, "updateImage() _original != null");
            _bitmap = _original.copy(_original.getConfig(), true);
        }

        if (_bitmap != null) {
            Log.d(TAG, "updateImage() _bitmap != null");
            _imgUser.setImageBitmap(_bitmap);
        }
        Log.d("COUPONS", "updateImage() end");
    }

    /**
     * Blends each channel, alpha included, linearly and truncates the result. At opacity 0.25, a
     * before red of 200 and an after red of 40 give 150 + 10 = 160.
     */
    private int blendPixel(float opacity, int beforePixel, int afterPixel) {
        int r = (int)(Color.red(beforePixel) * (1f - opacity) + Color.red(afterPixel) * opacity);
        int g = (int)(Color.green(beforePixel) * (1f - opacity) + Color.green(afterPixel) * opacity);
        int b = (int)(Color.blue(beforePixel) * (1f - opacity) + Color.blue(afterPixel) * opacity);
        int a = (int)(Color.alpha(beforePixel) * (1f - opacity) + Color.alpha(afterPixel) * opacity);
        return Color.argb(a, r, g, b);
    }
}
