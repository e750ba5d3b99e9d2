/*
 * Lays out two children as an endless horizontal marquee built from animations instead of
 * scrolling. onMeasure gives both children the full height and a width that keeps the first
 * child's image aspect ratio. onLayout builds two linear translate animations once. Each time a
 * pass has ended, it starts one animation on the child entering from the right edge and the other
 * on the child moving out to the left. The entering animation's end sets _passEnded and requests
 * layout, and _child1Visible swaps the two roles on each pass. At least two children are needed,
 * the first an ImageView with a drawable.
 */
package com.pelnezo.tryitonme.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import java.util.List;
import java.util.Timer;

/**
 * Scrolls two same-size children leftward in turn, each pass lasting DELTA_MILLISECONDS. The end of
 * a pass requests layout, which starts the next pass.
 */
public class MarqueeLayout extends ViewGroup {

    //region Constants
    private static final String TAG = MarqueeLayout.class.getName();
    private static final int HORIZONTAL_SPACING = 0;
    private static final int VERTICAL_SPACING = 0;
    private static final int DELTA_X = 50;
    /**
     * Length of one pass in milliseconds, used by both animations.
     */
    private static final int DELTA_MILLISECONDS = 15000;
    //endregion

    //region Properties
    private Timer _timer;
    private Handler _handler;
    private long _lastLayoutTime;
    private List<View> _views;
    private int _childCount;
    private int _lineWidth;
    private int _scrollX = 0;
    private int _index = 0;
    View _child1 = null;
    View _child2 = null;
    Animation _anim2 = null;
    Animation _anim1 = null;
    /**
     * _child1Visible picks which child enters on the next pass; onLayout starts a pass only while
     * _passEnded is true.
     */
    boolean _child1Visible = true;
    boolean _passEnded = true;
    int _childWidth;
    int _childHeight;
    //endregion

    public MarqueeLayout(Context context) {
        super(context);
    }

    public MarqueeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        View child1 = getChildAt(0);
        View child2 = getChildAt(1);

        // The first child must be an ImageView whose drawable has a non-zero intrinsic height; the
        // second child is sized from the first child's image.
        int imgWidth = ((ImageView) child1).getDrawable().getIntrinsicWidth();
        int imgHeight = ((ImageView) child1).getDrawable().getIntrinsicHeight();

        // Both children fill the height and keep the image's aspect ratio
        final int childWidthMeasureSpec =
                MeasureSpec.makeMeasureSpec(imgWidth * height / imgHeight, MeasureSpec.EXACTLY);
        final int childHeightMeasureSpec =
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        // Example: height 300 and a 400 by 200 image give each child 600 by 300; the
        // multiplication happens before the integer division.
        child1.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        child2.measure(childWidthMeasureSpec, childHeightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params get 1 by 1 pixel params. onMeasure uses EXACTLY specs, so
        // this size is overridden.
        return new LayoutParams(1, 1);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Accepts any ViewGroup.LayoutParams, since LayoutParams here is ViewGroup's own class.
        return p instanceof LayoutParams;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int viewWidth = this.getMeasuredWidth();
        int viewHeight = this.getMeasuredHeight();
        // Children, sizes and animations are captured once, on the first layout; later size
        // changes do not rebuild them.
        if (_child1 == null) {
            _child1 = getChildAt(0);
            _child2 = getChildAt(1);
            _childWidth = _child1.getMeasuredWidth();
            _childHeight = _child1.getMeasuredHeight();

            _child1.layout(0, 0, _childWidth, _childHeight);
            // Example: view width 1080 and child width 800 give anim1 from 1080 to 280 and anim2
            // from 280 to -520. Both cover 800 pixels in the same time, so the outgoing child's
            // right edge stays against the entering child's left edge.
            _anim1 = new TranslateAnimation(viewWidth, viewWidth - _childWidth, 0, 0);
            _anim2 = new TranslateAnimation(viewWidth - _childWidth, viewWidth - _childWidth * 2, 0, 0);
            _anim1.setDuration(DELTA_MILLISECONDS);
            _anim2.setDuration(DELTA_MILLISECONDS);
            _anim1.setInterpolator(new LinearInterpolator());
            _anim2.setInterpolator(new LinearInterpolator());
            // Fill-after keeps each child at its end offset until the next pass starts a new
            // animation on it.
            _anim1.setFillAfter(true);
            _anim2.setFillAfter(true);
            _anim1.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Only anim1's end drives the next pass; anim2 runs in step with it.
                    _passEnded = true;
                    MarqueeLayout.this.requestLayout();
                }
            });
            _anim2.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
        }
        // Only the first layout and the end of a pass start a pass; other layouts leave it running.
        if (!_passEnded) return;
        _passEnded = false;
        // Alternate which child scrolls in and which scrolls out
        if (_child1Visible) {
            _child1.startAnimation(_anim2);
            // Only the entering child is laid out again. Both animations translate from x 0, so
            // the outgoing child keeps its earlier layout.
            _child2.layout(0, 0, _childWidth, _childHeight);
            _child2.startAnimation(_anim1);
        }
        else {
            _child1.layout(0, 0, _childWidth, _childHeight);
            _child1.startAnimation(_anim1);
            _child2.startAnimation(_anim2);
        }

        _child1Visible = !_child1Visible;
    }
}
