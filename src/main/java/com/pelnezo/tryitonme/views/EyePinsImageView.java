/*
 * Shows an image that the user can pan by dragging and zoom by pinching, with two draggable
 * markers drawn over it whose positions can be read back in the drawable's pixels. Touches reach
 * onTouchEvent first, which maps them into unzoomed content coordinates and then either drags a
 * marker or passes the event to the gesture and scale detectors. Those detectors' callbacks call
 * Transform or Scale, which update the shared content rectangle and _scale. onDraw then applies
 * that rectangle and _scale to the canvas. onLayout must run before touches or GetEyePins, because
 * it sets the frame, the rectangle and the starting marker spots.
 */
package com.pelnezo.tryitonme.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class EyePinsImageView extends ImageView
	implements GestureDetector.OnGestureListener,
			   GestureDetector.OnDoubleTapListener,
			   ScaleGestureDetector.OnScaleGestureListener
{
	Paint _thickPaint;
	Paint _thinPaint;
	private ScaleGestureDetector _scaleGestureDetector;
	private GestureDetector _gestureDetector;
	
	/**
	 * The content rectangle is kept in view coordinates; it starts equal to the frame, and
	 * Transform and Scale keep it covering the frame.
	 */
	private float _left;
	private float _width;
	private float _top;
	private float _height;
		
    private final int RADIUS = 40;

	private float _diffLeft;
	private float _diffTop;

	/**
	 * The frame is the view's own bounds as set in onLayout, so its left and top are zero.
	 */
	private int _frameLeft;
	private int _frameTop;
	private int _frameWidth;
	private int _frameHeight;
	
	/**
	 * After every Scale call this equals _width / _frameWidth; onDraw scales the canvas by it and
	 * onTouchEvent divides by it.
	 */
	private float _scale;
	
	public EyePinsImageView(Context context) {
		super(context);
		sharedConstructor(context);
	}

	public EyePinsImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		sharedConstructor(context);
	}

	public EyePinsImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		sharedConstructor(context);
	}

	private void sharedConstructor(Context context) {
		_scaleGestureDetector = new ScaleGestureDetector(context, this);	
		_gestureDetector = new GestureDetector(context, this);
		
	    _thickPaint = new Paint();
	    _thickPaint.setColor(Color.GREEN);
	    _thickPaint.setStrokeWidth(8);
	    _thickPaint.setStyle(Style.STROKE);
	    
	    _thinPaint = new Paint();
	    _thinPaint.setColor(Color.GREEN);
	    _thinPaint.setStrokeWidth(2);
	    _thinPaint.setStyle(Style.STROKE);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Every layout pass resets pan and zoom and moves both pins back to their start spots, so
		// dragged pin positions do not survive a relayout. The frame is kept in the view's own
		// coordinates, which is where onDraw translates the canvas.
		_left = _frameLeft = 0;
		_top = _frameTop = 0;
		_width = _frameWidth = right - left;
		_height = _frameHeight = bottom - top;
		_scale = 1f;
		
		_eyePins.EyeLeftX = _frameLeft + RADIUS * 3;
		_eyePins.EyeLeftY = _frameTop + _height/2;	
		_eyePins.EyeRightX = _frameLeft + _width - RADIUS * 3;
		_eyePins.EyeRightY = _frameTop + _height/2;
			
		//dest eye pins (in pixels)
		int w = getDrawable().getIntrinsicWidth();
		int h = getDrawable().getIntrinsicHeight();
		
		if(_frameWidth > w)
			_diffLeft = (_frameWidth - w) / 2.0f;
		if(_frameHeight > h)
			_diffTop = (_frameHeight - h) / 2.0f;
	}
	/**
	 * Pans by the offset, then clamps so the rectangle never leaves a gap inside the frame.
	 * Example: a frame 1000 wide and content 2000 wide allow _left from -1000 to 0, so a drag that
	 * would reach -1200 stops at -1000.
	 */
	private void Transform(float dx, float dy)
	{			
		_left += dx;
		_top += dy;
		
		if(_left > _frameLeft)
			_left = _frameLeft;
		else if(_left + _width < _frameWidth)
			_left = _frameWidth - _width;
		
		if(_top > _frameTop)
			_top = _frameTop;
		else if(_top + _height < _frameHeight)
			_top = _frameHeight - _height;
				
		invalidate();
	}	
	/**
	 * Zooms about the centre of the current rectangle. Growing around the centre keeps a covering
	 * rectangle covering, so only shrinking needs the size floor and edge clamps. Example: a frame
	 * 1000 wide, content 1500 wide and a factor of 0.5 give 750, which is raised back to 1000, so
	 * _scale returns to 1.
	 */
	private void Scale(float deltaScale)
	{		
		_left = _left + _width /2 - _width * deltaScale / 2;
		_top = _top + _height/2 - _height * deltaScale / 2;
		_width = _width * deltaScale;
		_height = _height * deltaScale;
		
		if(deltaScale < 1)
		{	
			if(_width < _frameWidth) 
				_width = _frameWidth;
			if(_height < _frameHeight) 
				_height = _frameHeight;		

			if(_left > _frameLeft)
				_left = _frameLeft;
			else if(_left + _width < _frameWidth)
				_left = _frameWidth - _width;
			
			if(_top > _frameTop)
				_top = _frameTop;
			else if(_top + _height < _frameHeight)
				_top = _frameHeight - _height;
		}

		_scale = _width / _frameWidth;

		invalidate();
	}
	
	@Override 
	protected void onDraw(Canvas canvas) {
         canvas.save();
         // Translating and then scaling puts content point p at p * _scale + _left, so the image
         // and markers move together. save and restore keep this transform out of later drawing.
         canvas.translate(_left, _top);
		 canvas.scale(_scale, _scale);
    	 // The image is drawn first so the markers land on top. Each marker is a thick line
    	 // running from RADIUS below its point down-left to (x - RADIUS, y + 4 * RADIUS).
    	 super.onDraw(canvas);		 
    	 
    	 //Draw eye pins
    	 canvas.drawLine(_eyePins.EyeLeftX, _eyePins.EyeLeftY + RADIUS, _eyePins.EyeLeftX - RADIUS, _eyePins.EyeLeftY + RADIUS * 4, _thickPaint);
    	 canvas.drawLine(_eyePins.EyeRightX, _eyePins.EyeRightY + RADIUS, _eyePins.EyeRightX - RADIUS, _eyePins.EyeRightY + RADIUS * 4, _thickPaint);
         
    	 canvas.restore();
	}
	
	/**
	 * Converts marker positions into drawable pixels, assuming the image is fitted and centred in
	 * the frame. s is the larger size ratio, and dw and dh are the margins the fitted image
	 * leaves. Example: a 2000x1000 drawable in a 1000x800 frame gives s = 2, dw = 0 and dh = 150,
	 * so a marker at (500, 400) becomes (1000, 500). Markers are stored in content coordinates, so
	 * pan and zoom don't change the result, whose order is left x, left y, right x, right y.
	 */
	public int[] GetEyePins()
	{	
		//dest eye pins (in pixels)
		int w = getDrawable().getIntrinsicWidth();
		int h = getDrawable().getIntrinsicHeight();
		int fw = _frameWidth;
		int fh = _frameHeight;
		int fl = _frameLeft;
		int ft = _frameTop;
		float dl = _diffLeft;
		float dt = _diffTop;		
		
		Log.e("GetEyePins", "##### w="+w+", h="+h+", fw="+fw+", fh="+fh+", fl="+fl+", ft="+ft+", dl="+dl+", dt="+dt);
		Log.e("GetEyePins", "##### elx="+_eyePins.EyeLeftX+", ely="+_eyePins.EyeLeftY+", erx="+_eyePins.EyeRightX+", ery="+_eyePins.EyeRightY);

		float s = Math.max((float)w / _frameWidth, (float)h / _frameHeight);		
		float dw = (_frameWidth - (float)w / s) / 2;
		float dh = (_frameHeight - (float)h / s) / 2;
		
		int[] result = new int[] {
				(int)((_eyePins.EyeLeftX - dw) * s), 
				(int)((_eyePins.EyeLeftY - dh) * s), 
				(int)((_eyePins.EyeRightX - dw) * s), 
				(int)((_eyePins.EyeRightY - dh) * s)};
		return result;	
	}
	
	public class EyePins 
	{
		public float EyeLeftX;
		public float EyeLeftY;
		public float EyeRightX;
	    public float EyeRightY;

	    public EyePins(float leftX, float leftY, float rightX, float rightY)
	    {
	        this.EyeLeftX = leftX;
	        this.EyeLeftY = leftY;
	        this.EyeRightX = rightX;
	        this.EyeRightY = rightY;
	    }
	}
	public enum SelectedEye
	{
		None,
		Left,
		Right
	}
	private EyePins _eyePins = new EyePins(0, 0, 0, 0);
	private SelectedEye _selectedEye = SelectedEye.None;
	
	/**
	 * The hit box spans RADIUS on each side horizontally, and from RADIUS above the point to 4 *
	 * RADIUS below it, covering the drawn line. The left marker is tested first, so it wins where
	 * the boxes overlap.
	 */
	private SelectedEye GetSelectedEye(float x, float y)
	{	
		SelectedEye result = SelectedEye.None;
		if(x > _eyePins.EyeLeftX - RADIUS && x < _eyePins.EyeLeftX + RADIUS && 
		   y > _eyePins.EyeLeftY - RADIUS && y < _eyePins.EyeLeftY + RADIUS *4)
			result = SelectedEye.Left;
		else if(x > _eyePins.EyeRightX - RADIUS && x < _eyePins.EyeRightX + RADIUS && 
				   y > _eyePins.EyeRightY - RADIUS && y < _eyePins.EyeRightY + RADIUS *4)
					result = SelectedEye.Right;
		
		return result;
	}
	
	@Override
	public boolean onTouchEvent (MotionEvent e)
	{
		boolean handledEyePins = false;
		// Normalize pin coordinates
		float x = (e.getX() - _left) / _scale;
		float y = (e.getY() - _top) / _scale;

		// Second-finger events carry a pointer index in getAction, so they match no case here and
		// go to the detectors, which is how a pinch reaches the scale detector.
		switch(e.getAction())
		{			
			case MotionEvent.ACTION_DOWN:
				_selectedEye = GetSelectedEye(x, y);
				handledEyePins = _selectedEye != SelectedEye.None;
				break;
			
			case MotionEvent.ACTION_UP:
				// An UP that ends a pin drag is not passed on; any other ends the detectors' gesture.
				handledEyePins = _selectedEye != SelectedEye.None;
				_selectedEye = SelectedEye.None;
				break;
			
			case MotionEvent.ACTION_MOVE:								
				
				if(_selectedEye == SelectedEye.Left)
				{
					// The finger becomes the line's lower tip, so the stored point sits RADIUS to
					// the right of and 4 * RADIUS above the touch.
					_eyePins.EyeLeftX = x + RADIUS;
					_eyePins.EyeLeftY = y - RADIUS * 4;
					invalidate();	
					handledEyePins = true;
				}
				else if(_selectedEye == SelectedEye.Right)
				{
					_eyePins.EyeRightX = x + RADIUS;
					_eyePins.EyeRightY = y - RADIUS * 4;
					invalidate();			
					handledEyePins = true;
				}	
				break;
			}
		
		// Events used by a marker drag never reach the detectors, so dragging a marker does not
		// also pan the image.
		if(!handledEyePins)
		{
			_gestureDetector.onTouchEvent(e);
			_scaleGestureDetector.onTouchEvent(e);
		}
		// Returning true always keeps the rest of each gesture coming to this view.
		return(true);
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		Scale(1f);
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
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}
	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Panning is skipped during a pinch so the two gestures don't both move the rectangle.
		// distanceX and distanceY are the previous position minus the current one, so they are
		// negated to make the content follow the finger.
		if(!_scaleGestureDetector.isInProgress())
		Transform(-distanceX, -distanceY);
		return true;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float s = detector.getScaleFactor();
		// A factor of exactly one would change nothing, so the redraw is skipped.
		if(s != 1.0f)
			Scale(s);
		return true;
	}
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}
}
