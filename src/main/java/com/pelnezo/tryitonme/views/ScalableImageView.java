package com.pelnezo.tryitonme.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * View class that displays an image that can be zoomed and panned, and that reports horizontal
 * flings while it is not zoomed.
 */
public class ScalableImageView extends ImageView implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener {
    public static final String TAG = ScalableImageView.class.getName();

    /**
     * Interface for listening to fling gesture events.
     */
    public interface FlingListener {
        /**
         * Left fling event occurred.
         */
        void flingLeft();

        /**
         * Right fling event occurred.
         */
        void flingRight();
    }

    /**
     * Current zoomed and panned content rectangle in view pixels; _scale is _width divided by
     * _frameWidth.
     */
    private float _left;
    private float _top;
    private float _width;
    private float _height;
    private float _scale = 1f;

    /**
     * The view's own frame from the last changed layout, used as the pan and zoom limits.
     */
    private int _frameWidth;
    private int _frameHeight;

    private static final int SWIPE_MIN_DISTANCE       = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    private FlingListener _flingListener;

    private ScaleGestureDetector _scaleGestureDetector;
    private GestureDetector      _gestureDetector;

    public ScalableImageView(Context context) {
        super(context);
        sharedConstructor(context);
    }

    public ScalableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedConstructor(context);
    }

    public ScalableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        sharedConstructor(context);
    }

    private void sharedConstructor(Context context) {
        _scaleGestureDetector = new ScaleGestureDetector(context, this);
        _gestureDetector = new GestureDetector(context, this);
    }

    /**
     * Set flingListener.
     * @param flingListener the fling listener implemented on the containing fragment.
     */
    public void setFlingListener(FlingListener flingListener) {
        _flingListener = flingListener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // A changed frame resets zoom and pan. The frame is kept in the view's own coordinates,
        // which is where onDraw translates the canvas.
        if (changed) {
            _left = 0;
            _top = 0;
            _width = _frameWidth = right - left;
            _height = _frameHeight = bottom - top;
            _scale = 1;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        _gestureDetector.onTouchEvent(e);
        _scaleGestureDetector.onTouchEvent(e);

        // Always returns true so this view keeps receiving the rest of the gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();

        // Move canvas (to allow drag of bitmap), then scale it (to allow zoom of bitmap)
        canvas.translate(_left, _top);
        canvas.scale(_scale, _scale);

        // Call the super (so ImageView can draw the bitmap)
        super.onDraw(canvas);

        canvas.restore();
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Restores the unzoomed, unpanned frame.
        _left = 0;
        _top = 0;
        _width = _frameWidth;
        _height = _frameHeight;
        _scale = 1f;
        invalidate();
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings only page when the view is not zoomed; otherwise a swipe just pans. A fling
        // needs more than 120 pixels of horizontal travel and more than 200 pixels per second.
        if (_scale == 1.0f && _flingListener != null && e1 != null && e2 != null) {
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                _flingListener.flingLeft();
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                _flingListener.flingRight();
            }
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {}

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // GestureDetector reports the distance as previous minus current position, hence the
        // negation. Panning is skipped while a pinch is in progress.
        if (!_scaleGestureDetector.isInProgress()) transform(-distanceX, -distanceY);
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {}

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (detector.getScaleFactor() != 1) scale(detector.getScaleFactor());
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {}

    private void transform(float distanceX, float distanceY) {
        _left += distanceX;
        _top += distanceY;
        clamp();
        invalidate();
    }

    private void scale(float deltaScale) {
        // Keeps the centre of the content rectangle fixed. The content never gets smaller than
        // the frame, so _scale stays at least 1.
        _left = (_left + _width / 2) - (_width * deltaScale) / 2;
        _top = (_top + _height / 2) - (_height * deltaScale) / 2;
        _width *= deltaScale;
        _height *= deltaScale;
        if (_width < _frameWidth) _width = _frameWidth;
        if (_height < _frameHeight) _height = _frameHeight;
        clamp();
        _scale = _width / _frameWidth;
        invalidate();
    }

    /**
     * Keeps the content covering the frame: its left edge never moves right of the frame's and its
     * right edge never left of it; the same applies vertically.
     */
    private void clamp() {
        if (_left > 0) _left = 0;
        else if (_left + _width < _frameWidth) _left = _frameWidth - _width;
        if (_top > 0) _top = 0;
        else if (_top + _height < _frameHeight) _top = _frameHeight - _height;
    }
}
