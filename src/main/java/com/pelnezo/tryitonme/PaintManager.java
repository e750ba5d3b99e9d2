/*
 * Merges painted layer images into a before bitmap and an after bitmap. Layers are added with
 * addPaint, and then createImageBeforeAfter decodes the chosen layers from their files. It takes
 * the first as the base and blends each later layer into it only at that layer's painted pixel
 * positions. The pixels merged up to the second-to-last layer become the before image, and the
 * pixels merged from all layers become the after image.
 */
package com.pelnezo.tryitonme;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class PaintManager {

	private static final String HAND_SUB_CATEGORY_NAME = "Nail Polish";
	
	/**
	 * Layers in the order they were added; the last entry is treated as the newest.
	 */
	private List<PaintInfo>	_paintList = new ArrayList<PaintInfo>();
	
	private Bitmap _bitmapBefore;
	private Bitmap _bitmapAfter;
	
	public PaintManager() {
		
	}
	
	public void addPaint(PaintInfo paint) {
		_paintList.add(paint);
	}
	
	public Bitmap getBitmapBefore() {
		return _bitmapBefore;
	}
	
	public Bitmap getBitmapAfter() {
		return _bitmapAfter;
	}
	
	/**
	 * Needs at least one added layer, because the newest entry is read at index size minus one.
	 * With a single selected layer, before and after are the same bitmap.
	 */
	public void createImageBeforeAfter() 
	{
		PaintInfo paintItem;
		int[] pixelsMerged = null;
		List<String> subCategories = new ArrayList<String>();
		
		int width = -1;
		int height = -1;
		Bitmap bitmap;
		int alphaCurrent;
		int alphaMerged;
		int redCurrent;
		int redMerged;
		int greenCurrent;
		int greenMerged;
		int blueCurrent;
		int blueMerged;
		float alphaCurrRatio;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		
		List<PaintInfo> paintList = new ArrayList<PaintInfo>();
		PaintInfo paint = _paintList.get(_paintList.size() - 1);
		// A newest layer in the hand sub-category is shown alone; otherwise every layer outside
		// that sub-category is merged.
		if (paint.subCategoryName.equals(HAND_SUB_CATEGORY_NAME)) {
			paintList.add(paint);
		} else {
			// Walking backwards while inserting at index 0 keeps the selected layers oldest-first.
			for (int i = _paintList.size() - 1; i >= 0; i-- ) {
				paintItem = _paintList.get(i);
				if (!paintItem.subCategoryName.equals(HAND_SUB_CATEGORY_NAME) && !subCategories.contains(paintItem.subCategoryName)) {
					paintList.add(0, paintItem);
				}
			}		
		}
		
		for (int i = 0; i < paintList.size(); i++)  {
			paintItem = paintList.get(i);
			bitmap = BitmapFactory.decodeFile(paintItem.uri.getPath(), options);
			
			if (pixelsMerged == null) {
				width = bitmap.getWidth();
				height = bitmap.getHeight();
			}
			
			int[] pixelsCurrent = new int[width * height];
			bitmap.getPixels(pixelsCurrent, 0, width, 0, 0, width, height);
			
			if (pixelsMerged == null) {
				pixelsMerged = pixelsCurrent;
			} else {
				// With alphaCurrent 51 the ratio is 0.2, so a current red of 200 over a merged red
				// of 100 gives 200*0.8 + 100*0.2 = 180.
				alphaCurrRatio = (float)paintItem.alphaCurrent / 0xff;
				for (int pos : paintItem.paintedPixels) {
					alphaCurrent = Color.alpha(pixelsCurrent[pos]);
					redCurrent = Color.red(pixelsCurrent[pos]);
					greenCurrent = Color.green(pixelsCurrent[pos]);
					blueCurrent = Color.blue(pixelsCurrent[pos]);
					
					alphaMerged = Color.alpha(pixelsMerged[pos]);
					redMerged = Color.red(pixelsMerged[pos]);
					greenMerged = Color.green(pixelsMerged[pos]);
					blueMerged = Color.blue(pixelsMerged[pos]);
					
					if (pixelsCurrent[pos] != pixelsMerged[pos]) {
						pixelsMerged[pos]= Color.argb(
								(int)(alphaCurrent*(1.0f - alphaCurrRatio) + alphaMerged*alphaCurrRatio), 
								(int)(redCurrent*(1.0f - alphaCurrRatio) + redMerged*alphaCurrRatio), 
								(int)(greenCurrent*(1.0f - alphaCurrRatio) + greenMerged*alphaCurrRatio), 
								(int)(blueCurrent*(1.0f - alphaCurrRatio) + blueMerged*alphaCurrRatio)
						);
					}
				}
			}

			// setPixels copies the array, so later blending does not alter the before bitmap.
			if (i == (paintList.size() - 2))
			{
				bitmap.setPixels(pixelsMerged, 0, width, 0, 0, width, height);
				_bitmapBefore = bitmap;
			}
			else if (i == (paintList.size() - 1))
			{
				bitmap.setPixels(pixelsMerged, 0, width, 0, 0, width, height);
				_bitmapAfter = bitmap;
				if (paintList.size() == 1) {
					_bitmapBefore = bitmap;
				}
			}
		}
	}
}
