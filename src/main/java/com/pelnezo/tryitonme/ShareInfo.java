/*
 * Holds a before and an after bitmap with their captions, and makes filtered versions for style
 * indexes 0 to 6. Each version is built on first request and cached separately for before and
 * after. getShareBitmap draws the before and after images of the selected style side by side on
 * white, with a caption centred above each one.
 */
package com.pelnezo.tryitonme;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import cn.Ragnarok.BitmapFilter;

public class ShareInfo {
	private static final String TAG = ShareInfo.class.getName();

	private Bitmap _originalBefore;
	private Bitmap _originalAfter;
	/**
	 * Seven slots per side, one for each style case 0 to 6. Any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private Bitmap[] _before;
	private Bitmap[] _after;
	private String _beforeText;
	private String _afterText;
	/**
	 * Defaults to 0, the unfiltered original.
	 */
	private int _style;
	
	public ShareInfo(Bitmap original, Bitmap bitmap, String beforeText, String afterText) {
		Log.d(TAG, "original = " + (original == null ? "null" : "not null") + ", bitmap = " + (bitmap == null ? "null" : "not null"));
		_originalBefore = original;
		_originalAfter = bitmap;
		_beforeText = beforeText;
		_afterText = afterText;
		_before = new Bitmap[7];
		_after = new Bitmap[7];
	}
	
	public Bitmap getStyledBitmap(int styleIndex, boolean after) {
		Log.d(TAG, "style index = " + styleIndex + ", before = " + (_originalBefore == null ? "null" : "not null") + ", after = " + (_originalAfter == null ? "null" : "not null"));
		Bitmap original = after ? _originalAfter : _originalBefore;
		Bitmap[] bitmaps = after ? _after : _before;
		
		// Filtered bitmaps are computed once per style and cached
		if (bitmaps[styleIndex] == null) {
			int width;
			int height;
			double butterfly_radius;
			switch (styleIndex) {
			case 0:
				// Style 0 caches the original itself, not a copy.
				bitmaps[styleIndex] = original;
				break;
			case 1:
				bitmaps[styleIndex] = BitmapFilter.changeStyle(original, 16);
				break;
			case 2:
				// The radius is two thirds of the width; for a 300-pixel-wide image it is 200.0.
				butterfly_radius = original.getWidth() * 2.0 / 3.0;
				bitmaps[styleIndex] = BitmapFilter.changeStyle(original, 13, butterfly_radius);
				break;
			case 3:
				bitmaps[styleIndex] = BitmapFilter.changeStyle(original, 11);
				break;
			case 4:
				width = original.getWidth();
				height = original.getHeight();
				// For a 400x600 image this passes 100, 150 and 100.
				bitmaps[styleIndex] = BitmapFilter.changeStyle(original, 12, width/4, height/4, Math.min(width/4, height/4));
				break;
			case 5:
				bitmaps[styleIndex] = BitmapFilter.changeStyle(original, 4, 3);
				break;
			case 6:
				bitmaps[styleIndex] = BitmapFilter.changeStyle(original, 14);
				break;
			}
		}
		
		return bitmaps[styleIndex];
	}
	
	public int getStyle() {
		return _style;
	}
	
	public void setStyle(int style) {
		_style = style;
	}
	
	public Bitmap getShareBitmap() {
		if (_before == null || _after == null) {
			return null;
		}

		final int OFFSET = 20;
		final int TEXT_HEIGHT = 50;
		
		int width, height;
		
		Bitmap beforeBitmap = getStyledBitmap(_style, false);
		Bitmap afterBitmap = getStyledBitmap(_style, true);
		
		Canvas canvas = new Canvas();
		Bitmap.Config bitmapConfig = beforeBitmap.getConfig();
		// getConfig can return null for some bitmaps, so ARGB_8888 is used instead.
		if (bitmapConfig == null) {
			bitmapConfig = Bitmap.Config.ARGB_8888;
		}
		int beforeWidth = beforeBitmap.getWidth();
		int afterWidth = afterBitmap.getWidth();
		int beforeHeight = beforeBitmap.getHeight();
		int afterHeight = afterBitmap.getHeight();
		// A 20-pixel margin sits on the left, between the images and on the right. For a 300x400
		// before and a 300x500 after, the result is 660 wide and 60 + 50 + 500 = 610 tall.
		width = beforeWidth + 3*OFFSET + afterWidth;
		height = 3*OFFSET + TEXT_HEIGHT + Math.max(beforeHeight, afterHeight);

		Bitmap shareBitmap = Bitmap.createBitmap(width, height, bitmapConfig);
		canvas.setBitmap(shareBitmap);
		// Fills the whole canvas white before drawing the text and images.
		canvas.drawRGB(0xff, 0xff, 0xff);
		
		Paint textPaint = new Paint();
		textPaint.setColor(0xff888888);
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(TEXT_HEIGHT);
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		// Each caption is centred over its image, with its baseline at y = 70. In the example, x
		// is 170 for before and 300 + 40 + 150 = 490 for after.
		canvas.drawText(_beforeText, beforeWidth/2 + OFFSET, OFFSET + TEXT_HEIGHT, textPaint);
		canvas.drawText(_afterText, beforeWidth + 2*OFFSET + afterWidth/2, OFFSET + TEXT_HEIGHT, textPaint);
		
		// Both images start at y = 90, below the caption row.
		canvas.drawBitmap(beforeBitmap, OFFSET, 2*OFFSET + TEXT_HEIGHT, null);
		canvas.drawBitmap(afterBitmap, beforeWidth + 2*OFFSET, 2*OFFSET + TEXT_HEIGHT, null);
		
		return shareBitmap;
	}
}
