package com.pelnezo.tryitonme.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Magnifier for an edited image: shows its image (set like any ImageView's) enlarged around the
 * location given with setLocation, with a cross-hair on that spot.
 */
public class ZoomView extends ImageView {
    /**
     * View pixels per drawable pixel.
     */
    private static final float ZOOM = 2f;

    private final Matrix _matrix = new Matrix();
    private Paint _crossPaint;
    private float _x, _y;

    public ZoomView(Context context) {
        super(context);
        sharedConstructor();
    }

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedConstructor();
    }

    public ZoomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        sharedConstructor();
    }

    private void sharedConstructor() {
        setScaleType(ScaleType.MATRIX);

        _crossPaint = new Paint();
        _crossPaint.setColor(Color.parseColor("#FFFF00"));
        _crossPaint.setStrokeWidth(2);
        _crossPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Centres the magnifier on a point of the image.
     * @param x horizontal position in drawable pixels
     * @param y vertical position in drawable pixels
     */
    public void setLocation(float x, float y) {
        _x = x;
        _y = y;
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    private void updateMatrix() {
        _matrix.setScale(ZOOM, ZOOM);
        _matrix.postTranslate(getWidth() / 2f - _x * ZOOM, getHeight() / 2f - _y * ZOOM);
        setImageMatrix(_matrix);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) / 4f;
        canvas.drawLine(cx - r, cy, cx + r, cy, _crossPaint);
        canvas.drawLine(cx, cy - r, cx, cy + r, _crossPaint);
    }
}
