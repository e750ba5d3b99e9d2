package com.pelnezo.tryitonme;

import android.net.Uri;

/**
 * One paint layer for PaintManager: the painted photo's file, the product's sub-category, the
 * layer's alpha (0-255) and the pixel positions (y * width + x) it covers.
 */
public class PaintInfo {

	public String subCategoryName;
	public Uri uri;
	public int alphaCurrent;
	public int[] paintedPixels;
}
