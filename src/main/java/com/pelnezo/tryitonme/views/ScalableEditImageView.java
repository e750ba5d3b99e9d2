package com.pelnezo.tryitonme.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * View class that displays an editable image that can be zoomed and panned with face detection points that can be
 * updated by dragging.
 */
public class ScalableEditImageView extends ImageView implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener {
    public static final String TAG = ScalableEditImageView.class.getName();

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
     * Fitted rectangle of the drawable in the view at zoom 1; _imageScale turns drawable pixels
     * into these units.
     */
    private float            _imageLeft, _imageTop, _imageWidth, _imageHeight, _imageScale;

    /**
     * Current zoomed and panned content rectangle; _scale is _width divided by _frameWidth.
     */
    protected float          _left;
    protected float          _top;
    protected float          _width;
    protected float          _height;
    protected float          _scale;

    /**
     * Frame from the last changed layout, used as the pan and zoom limits.
     */
    protected int            _frameLeft;
    protected int            _frameTop;
    protected int            _frameWidth;
    protected int            _frameHeight;

    private boolean          _skipLayout = false;
    private int              _intrinsicWidth;
    private int              _intrinsicHeight;

    private static final int SWIPE_MIN_DISTANCE            = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY      = 200;

    private FlingListener    _flingListener;

    private ScaleGestureDetector _scaleGestureDetector;
    private GestureDetector      _gestureDetector;

    // radius of a drawn point and the touch distance within which a point gets selected
    private static final int RADIUS = 5, TOUCH_RADIUS = 10;

    /**
     * _detectionPoints are in drawable pixels. The two scaled lists are in fitted-image units at
     * zoom 1 and always have the same length: the original copy stays put, and the other is moved
     * by drags.
     */
    private List<PointF> _detectionPoints, _scaledOriginalDetectionPoints, _scaledDetectionPoints;
    private PointF       _selectedPoint;

    private Paint _pointStrokePaint, _pointFillPaint, _selectedPointFillPaint;
    private Paint _origPointFillPaint, _selectedOrigPointFillPaint;

    private ZoomView _zoomView;

    public ScalableEditImageView(Context context) {
        super(context);
        sharedConstructor(context);
    }

    public ScalableEditImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedConstructor(context);
    }

    public ScalableEditImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        sharedConstructor(context);
    }

    /**
     * Set flingListener.
     * @param flingListener the fling listener implemented on the containing activity.
     */
    public void setFlingListener(FlingListener flingListener) {
        _flingListener = flingListener;
    }

    private void sharedConstructor(Context context) {
        _scaleGestureDetector = new ScaleGestureDetector(context, this);
        _gestureDetector = new GestureDetector(context, this);

        _pointStrokePaint = new Paint();
        _pointStrokePaint.setColor(Color.parseColor("#FFFFFF"));
        _pointStrokePaint.setStrokeWidth(0);
        _pointStrokePaint.setStyle(Paint.Style.STROKE);

        _pointFillPaint = new Paint();
        _pointFillPaint.setColor(Color.parseColor("#2200BA00"));
        _pointFillPaint.setStyle(Paint.Style.FILL);

        _selectedPointFillPaint = new Paint();
        _selectedPointFillPaint.setColor(Color.parseColor("#B1FFFF00"));
        _selectedPointFillPaint.setStyle(Paint.Style.FILL);

        _origPointFillPaint = new Paint();
        _origPointFillPaint.setColor(Color.parseColor("#2200BA00"));
        _origPointFillPaint.setStyle(Paint.Style.FILL);

        _selectedOrigPointFillPaint = new Paint();
        _selectedOrigPointFillPaint.setColor(Color.parseColor("#33FFFF00"));
        _selectedOrigPointFillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Set face detection points passed to this class.
     * @param detectionPoints
     */
    public void setDetectionPoints(List<PointF> detectionPoints) {
        // A null or empty list is ignored and the previous points stay. New points are only shown
        // after the next layout with a changed frame, because that is where they get scaled.
        if (detectionPoints != null && !detectionPoints.isEmpty()) {
            _detectionPoints = detectionPoints;
        }
    }

    /**
     * Get the face detection points reflecting any modifications made by the user.
     * @return list of PointF face points
     */
    public List<PointF> getDetectionPoints() {
        // Before the first successful layout this returns the list given to setDetectionPoints
        // itself. Afterwards it returns a new list converted back to drawable pixels, or null if
        // no points were ever set.
        List<PointF> detectionPoints = null;

        if (_scaledDetectionPoints == null && _detectionPoints != null) {
            detectionPoints = _detectionPoints;
        } else if (_scaledDetectionPoints != null) {
            detectionPoints = scaleToOrig(_scaledDetectionPoints);
        }

        return detectionPoints;
    }

    /**
     * Set zoomView that gets updated when the user moves a face point and zooms into the image at that point.
     * @param zoomView ZoomView that is set on the enclosing activity.
     */
    public void setZoomView(ZoomView zoomView) {
        _zoomView = zoomView;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Only a changed frame resets zoom and pan and rebuilds both point lists from
        // _detectionPoints. That discards any dragged edits, while unchanged relayouts keep them.
        // The frame is kept in the view's own coordinates, which is where onDraw translates the
        // canvas.
        if (changed) {
            _frameLeft = 0;
            _left = 0;
            _frameTop = 0;
            _top = 0;
            _width = _frameWidth = right - left;
            _height = _frameHeight = bottom - top;
            _scale = 1;

            try {
                Drawable drawable = getDrawable();

                _intrinsicWidth = drawable.getIntrinsicWidth();
                _intrinsicHeight = drawable.getIntrinsicHeight();

                float bitmapRatio = (float)_intrinsicWidth / (float)_intrinsicHeight;
                float imageViewRatio = (float)getWidth() / (float)getHeight();

                // Fits the drawable inside the view, keeping its aspect ratio, and centres it
                // along the axis with spare room. A 1000x500 drawable in a 400x400 view becomes
                // 400x200 at top 100, so _imageScale is 0.4.
                if (bitmapRatio > imageViewRatio) {
                    _imageWidth = getWidth();
                    _imageLeft = 0;
                    _imageHeight = (imageViewRatio / bitmapRatio) * (float)getHeight();
                    _imageTop = ((float)getHeight() - _imageHeight) / 2f;
                } else {
                    _imageHeight = getHeight();
                    _imageTop = 0;
                    _imageWidth = (bitmapRatio / imageViewRatio) * (float)getWidth();
                    _imageLeft = ((float)getWidth() - _imageWidth) / 2f;
                }

                _imageScale = _imageHeight / (float)_intrinsicHeight;
                Rect b = drawable.getBounds();
                Log.d("INTRINSIC", _intrinsicWidth + ", " + _intrinsicHeight);
                Log.d("BOUNDS", b.left + ", " + b.top + ", " + b.width() + ", " + b.height());
                Log.d("VIEW BOUNDS", _imageLeft + ", " + _imageTop + ", " + _imageWidth + ", " + _imageHeight);
                Log.d("VIEW BOUNDS 2", getLeft() + ", " + getTop() + ", " + getWidth() + ", " + getHeight());
                Log.d("RATIO", bitmapRatio + ", " + imageViewRatio);
                _scaledOriginalDetectionPoints = scaleToScreen(_detectionPoints);
                _scaledDetectionPoints = new ArrayList<PointF>();
                for (PointF p : _scaledOriginalDetectionPoints) {
                    _scaledDetectionPoints.add(new PointF(p.x, p.y));
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error", ex);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // transform the point to the location on the canvas
        float x = e.getX(),
              y = e.getY();

        // Converts the touch from view pixels into the fitted-image space the points are stored
        // in: remove the pan offset, undo the zoom, then remove the letterbox margin. With _left
        // 0, _scale 2 and _imageLeft 0, a touch at x 300 lands on x 150.
        x = (x - _left) / _scale - _imageLeft;
        y = (y - _top) / _scale - _imageTop;

        boolean handled = false;

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN :
                // select the face point close to the touch, if any
                _selectedPoint = getTouchedPoint(x, y);
                // setZoomView must have been called before any touch. A touch that grabs a point
                // is not passed to the gesture detectors, so dragging a point neither pans nor
                // zooms.
                if (_selectedPoint != null) {
                    handled = true;
                    _zoomView.setVisibility(VISIBLE);
                } else {
                    handled = false;
                    _zoomView.setVisibility(GONE);
                }

                break;
            case MotionEvent.ACTION_UP :
                // An UP that ends a point drag is not passed on; any other ends the detectors'
                // gesture.
                handled = _selectedPoint != null;
                _selectedPoint = null;
                invalidate();

                _zoomView.setVisibility(GONE);
                break;
            case MotionEvent.ACTION_MOVE :
                // move the selected face point along with the touch
                if (_selectedPoint != null) {
                    _selectedPoint.x = x;
                    _selectedPoint.y = y;

                    invalidate();
                    handled = true;

                    // Converts the fitted-image position to drawable pixels for the zoom view.
                    // With a 400-pixel-wide fit of a 1000-pixel drawable, x 100 becomes 250.
                    _zoomView.setLocation(x*_intrinsicWidth/_imageWidth, y*_intrinsicHeight/_imageHeight);
                }

                break;
        }

        if(!handled) {
            _gestureDetector.onTouchEvent(e);
            _scaleGestureDetector.onTouchEvent(e);
        }

        // Always returns true so this view keeps receiving the rest of the gesture, even when
        // nothing here handled the event.
        return true;
    }

    private PointF getTouchedPoint(float x, float y) {
        PointF touchedPoint = null;

        // Compares squared distances, which avoids a square root. The first point in list order
        // within TOUCH_RADIUS wins. The radius is in unzoomed image units, so its size on screen
        // grows with zoom. Before layout has built the list, no point is touched.
        if (_scaledDetectionPoints == null) return null;
        for (PointF p : _scaledDetectionPoints) {
            float distance = (p.x - x) * (p.x - x) + (p.y - y) * (p.y - y);

            if (distance <= TOUCH_RADIUS * TOUCH_RADIUS) {
                touchedPoint = p;
                break;
            }
        }

        return touchedPoint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect b = getDrawable() != null ? getDrawable().getBounds() : new Rect();
        Log.d("INTRINSIC", _intrinsicWidth + ", " + _intrinsicHeight);
        Log.d("BOUNDS", b.left + ", " + b.top + ", " + b.width() + ", " + b.height());
        Log.d("VIEW BOUNDS", _imageLeft + ", " + _imageTop + ", " + _imageWidth + ", " + _imageHeight);
        Log.d("VIEW BOUNDS 2", getLeft() + ", " + getTop() + ", " + getWidth() + ", " + getHeight());

        // Save current canvas
        canvas.save();

        // Move canvas (to allow drag of bitmap)
        canvas.translate(_left, _top);

        // Scale canvas (to allow zoom of bitmap)
        canvas.scale(_scale, _scale);

        // Call the super (so ImageView can draw the bitmap)
        super.onDraw(canvas);

        // Points are drawn after super.onDraw under the same translate and scale, so they pan and
        // zoom together with the bitmap.
        Path p = new Path();

        // draw the current and the original face points on the canvas
        if (_scaledDetectionPoints != null) {
            for (int i = 0; i < _scaledDetectionPoints.size(); i++) {
                PointF point = _scaledDetectionPoints.get(i);
                PointF originalPoint = _scaledOriginalDetectionPoints.get(i);

                // draw a point
                canvas.drawCircle(_imageLeft + point.x, _imageTop + point.y, RADIUS, _pointStrokePaint);
                canvas.drawPoint(_imageLeft + point.x, _imageTop + point.y, _pointStrokePaint);

                // Joins each point to the previous one; the first point only starts the path.
                if (i > 0) {
                    p.lineTo(_imageLeft + point.x, _imageTop + point.y);
                }

                p.addCircle(_imageLeft + point.x, _imageTop + point.y, RADIUS, Path.Direction.CCW);

                if (point == _selectedPoint) {
                    canvas.drawCircle(_imageLeft + point.x, _imageTop + point.y, RADIUS, _selectedPointFillPaint);
                    canvas.drawCircle(_imageLeft + originalPoint.x, _imageTop + originalPoint.y, RADIUS, _selectedOrigPointFillPaint);
                } else {
                    canvas.drawCircle(_imageLeft + point.x, _imageTop + point.y, RADIUS, _pointFillPaint);
                    canvas.drawCircle(_imageLeft + originalPoint.x, _imageTop + originalPoint.y, RADIUS, _origPointFillPaint);
                }
            }

            canvas.drawPath(p, _pointFillPaint);
        }

        canvas.restore();
    }

    /**
     * Scales a list of points in the view's coordinates back to the coordinates of the original image.
     * @param resized list of face point coordinates in the current coordinates based on the size of the view.
     * @return List of face point coordinates in the original coordinates of the image.
     */
    public List<PointF> scaleToOrig(List<PointF> resized) {
        List<PointF> orig = new ArrayList<PointF>();

        for (PointF p : resized) {
            float x = p.x / _imageScale, y = p.y / _imageScale;
            orig.add(new PointF(x, y));
        }

        return orig;
    }

    /**
     * Method called from the layout method to scale the list of points in the original image coordinates
     * that are passed to this view in the setDetectionPoints method to the scaled coordinates based on the size of the view.
     * @param orig list of face point coordinates in the original coordinate of the image.
     * @return List of face point coordinates in the current coordinates based on the size of the view.
     */
    public List<PointF> scaleToScreen(List<PointF> orig) {
        List<PointF> scaled = new ArrayList<PointF>();

        for (PointF p : orig) {
            float x = p.x * _imageScale, y = p.y * _imageScale;
            scaled.add(new PointF(x, y));
        }

        return scaled;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Restores the unzoomed, unpanned frame from the last changed layout.
        _left = _frameLeft;
        _top = _frameTop;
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
        try {
            // Flings only page when the view is not zoomed; otherwise a swipe just pans. A fling
            // needs more than 120 pixels of horizontal travel and more than 200 pixels per second.
            // Exceptions, including a missing listener, are swallowed.
            if (_scale == 1.0f) {
                if (e1.getX() > e2.getX()
                        && Math.abs(e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    _flingListener.flingLeft();
                } else if (e1.getX() < e2.getX()
                        && e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    _flingListener.flingRight();
                }
            }

        } catch (Exception e) {}
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {}

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // GestureDetector reports the distance as previous minus current position, hence the
        // negation. Panning is skipped while a pinch is in progress.
        if (!_scaleGestureDetector.isInProgress())	transform(-distanceX, -distanceY);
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
        // Clamps the pan so the content keeps covering the frame. Its left edge never moves right
        // of _frameLeft and its right edge never left of _frameWidth; the same applies vertically.
        if (_left > _frameLeft) _left = _frameLeft;
        else if (_left + _width < _frameWidth) _left = _frameWidth - _width;
        if (_top > _frameTop) _top = _frameTop;
        else if (_top + _height < _frameHeight) _top = _frameHeight - _height;
        invalidate();
    }

    private void scale(float deltaScale) {
        // Keeps the centre of the content rectangle fixed. Width 400 at left 0, scaled by 1.5,
        // gives width 600 at left -100.
        _left = (_left + _width / 2) - (_width * deltaScale) / 2;
        _top = (_top + _height / 2) - (_height * deltaScale) / 2;
        _width *= deltaScale;
        _height *= deltaScale;
        // Only shrinking is clamped, so the content never gets smaller than the frame or leaves a
        // gap at an edge; after a shrink _scale is at least 1.
        if (deltaScale < 1) {
            if (_width < _frameWidth) _width = _frameWidth;
            if (_height < _frameHeight) _height = _frameHeight;
            if (_left > _frameLeft) _left = _frameLeft;
            else if (_left + _width < _frameWidth) _left = _frameWidth - _width;
            if (_top > _frameTop) _top = _frameTop;
            else if (_top + _height < _frameHeight) _top = _frameHeight - _height;
        }
        _scale = _width / _frameWidth;
        invalidate();
    }

    /**
     * Calculates eye pins position in the drawable's coordinates from their position in the view. Also it
     * returns status, which indicates if each eye pin's coordinates lie within the drawable.
     *
     * @param leftX - current left X pin position
     * @param leftY - current left Y pin position
     * @param rightX - current right X pin position
     * @param rightY - current right Y pin position
     * @param scale - factor of size change, 0 is treated as 1
     * @return new left X and Y pin coordinates and right X and Y pin coordinates, then two flags. First is
     *         status of left pin coordinates check: 1 if the left pin is in bounds, otherwise 0.
     *         The second is the same status for the right pin.
     */
    public int[] scaleEyePins(int leftX, int leftY, int rightX, int rightY, float scale) {
        final int   drawableWidth       = getDrawable().getIntrinsicWidth(),
                    drawableHeight      = getDrawable().getIntrinsicHeight();

        // The larger ratio is the fit-center shrink factor, and the margins below are the
        // letterbox gaps at zoom 1. For 1000x500 in 400x400 the ratio is 2.5, giving margins of 0
        // horizontally and 100 vertically.
        float drawableViewRatio = Math.max((float) drawableWidth / _frameWidth, (float) drawableHeight
                / _frameHeight);

        float drawableLeftDiff = (_frameWidth - ((float) drawableWidth / drawableViewRatio)) / 2,
                drawableTopDiff = (_frameHeight - ((float) drawableHeight / drawableViewRatio)) / 2;

        if (scale == 0f) {
            scale = 1f;
        }

        // Maps view pixels to drawable pixels. It subtracts the pan offset and the zoomed
        // letterbox margin, then divides by the zoomed image size without margins. A 1000x500
        // drawable in a 400x400 frame at zoom 1, with no pan and scale 1, maps a pin at (200, 200)
        // to (500, 250). The int cast truncates toward zero, so a pin less than one drawable pixel
        // left of or above the image still gives 0 and counts as in bounds.
        int   newLeftInDrawableX    = (int) (drawableWidth * (leftX - _left - _scale * drawableLeftDiff)
                / ((_width - 2 * _scale * drawableLeftDiff) * scale)),
              newLeftInDrawableY    = (int) (drawableHeight * (leftY - _top - _scale * drawableTopDiff)
                / ((_height - 2 * _scale * drawableTopDiff) * scale)),
              newRightInDrawableX   = (int) (drawableWidth * (rightX - _left - _scale * drawableLeftDiff)
                / ((_width - 2 * _scale * drawableLeftDiff) * scale)),
              newRightInDrawableY   = (int) (drawableHeight * (rightY - _top - _scale * drawableTopDiff)
                / ((_height - 2 * _scale * drawableTopDiff) * scale));

        boolean leftInBounds = true,
                rightInBounds = true;

        // Limits are the drawable size divided by scale. An X equal to the limit counts as in
        // bounds, a Y equal to it does not.
        if (newLeftInDrawableX < 0 || newLeftInDrawableX > drawableWidth / scale
                || newLeftInDrawableY < 0 || newLeftInDrawableY >= drawableHeight / scale) {
            leftInBounds = false;
        }

        if (newRightInDrawableX < 0 || newRightInDrawableX > drawableWidth / scale
                || newRightInDrawableY < 0 || newRightInDrawableY >= drawableHeight / scale) {
            rightInBounds = false;
        }

        return new int[] {newLeftInDrawableX, newLeftInDrawableY, newRightInDrawableX,
                          newRightInDrawableY, (leftInBounds) ? 1 : 0, (rightInBounds) ? 1 : 0};
    }

    static class SavedState extends View.BaseSavedState {
        float left, top, width, height, scale;
        int frameLeft, frameTop, frameWidth, frameHeight;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Fields must be read in the order writeToParcel writes them: four frame ints, then five
         * floats.
         */
        private SavedState(Parcel in) {
            super(in);
            frameLeft = in.readInt();
            frameTop = in.readInt();
            frameWidth = in.readInt();
            frameHeight = in.readInt();
            left = in.readFloat();
            top = in.readFloat();
            width = in.readFloat();
            height = in.readFloat();
            scale = in.readFloat();
        }
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(frameLeft);
            out.writeInt(frameTop);
            out.writeInt(frameWidth);
            out.writeInt(frameHeight);
            out.writeFloat(left);
            out.writeFloat(top);
            out.writeFloat(width);
            out.writeFloat(height);
            out.writeFloat(scale);
        }
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
