/*
 * Names, writes, copies, reads and deletes the app's JPEG images inside a Temp folder under the
 * app-specific external Pictures directory. Each image is addressed by a BitmapType plus a number,
 * which getFile turns into a file name. The synchronized writeBitmap and copy methods return an
 * ImageInfo carrying the type, number, EXIF rotation angle and, when a file was written, its Uri;
 * most of them draw the number from the shared static counter num. Some writeBitmap overloads only
 * record a URL, stream or byte arrays without touching storage. Readers pass the same type and
 * number back to getImageInfo, readBitmap or deleteBitmap.
 */
package com.pelnezo.tryitonme;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.pelnezo.tryitonme.exceptions.StorageException;
import com.pelnezo.tryitonme.service.dto.Rect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.UUID;

public class FileManager {
	// region Fields

	private static final String TEMP_ALBUM_NAME = "Temp";
	private static final String PUBLIC_ALBUM_NAME = "TryItOn";
	private static final String IMAGE_BEFORE_NAME = "before.jpg";
	private static final String IMAGE_AFTER_NAME = "after.jpg";
	private static final String IMAGE_ORIGINAL_NAME = "original.jpg";
	private static final String IMAGE_ORIGINAL_SMALL_NAME = "original_small.jpg";
	private static final String CORE_FILE_NAME = "core";

	private static final int QUALITY = 90;
	private static MediaScannerConnection msConn;
	private static final String TAG = FileManager.class.getName();

	public enum BitmapType {
		Before, After, AfterBefore, Original, OriginalSmall, Store, Product, Coupon, FavoriteProduct,
		CartProduct, Package, Custom
	}

	/**
	 * Shared sequence for numbered file names; callers increment it before use, so the first
	 * number handed out is 2. It lives only in memory and starts again at 1 in each new process.
	 */
	private static int num = 1;

	// endregion
	// region Storage

	/**
	 * Checks if external storage is available for read and write
	 */
	private static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		// Writing needs the fully mounted state; the read check below also accepts a read-only
		// mount.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/* Checks if external storage is available to at least read */
	private static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	private static File getAlbumStorageDir(Context context) {
		// Temp folder inside the app-specific external Pictures directory, created on first use.
		File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), TEMP_ALBUM_NAME);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	public static File getFile(Context context, BitmapType type, int number) {
		String fileName = null;
		// Before, Original and OriginalSmall map to one fixed name and ignore number; other types
		// embed it, e.g. Product with 7 gives product_7.jpg.
		switch (type) {
			case After:
				fileName = "after_" + number + ".jpg";
				break;
			case AfterBefore:
				fileName = "after_before_" + number + ".jpg";
				break;
			case Before:
				fileName = IMAGE_BEFORE_NAME;
				break;
			case Original:
				fileName = IMAGE_ORIGINAL_NAME;
				break;
			case OriginalSmall:
				fileName = IMAGE_ORIGINAL_SMALL_NAME;
				break;
			case Store:
				fileName = "store_" + number + ".jpg";
				break;
			case Product:
				fileName = "product_" + number + ".jpg";
				break;
			case FavoriteProduct:
				fileName = "favorite_" + number + ".jpg";
				break;
			case CartProduct:
				fileName = "cart_" + number + ".jpg";
				break;
			case Coupon:
				fileName = "coupon_" + number + ".jpg";
				break;
			case Package:
				fileName = "package_" + number + ".jpg";
				break;
			case Custom:
				// A fresh random name on each call, so getFile can never find the same Custom file
				// twice.
				fileName = UUID.randomUUID().toString() + ".jpg";
				break;
		}

		File directory = getAlbumStorageDir(context);
		File file = new File(directory, fileName);
		Log.d("FILE LOCATION", file.getAbsolutePath());
		return file;
	}

	private static void copy(File src, File dst) throws IOException {
		FileInputStream inStream = new FileInputStream(src);
		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(dst);
			FileChannel inChannel = inStream.getChannel();
			FileChannel outChannel = outStream.getChannel();
			// Transfers the source's whole length from offset 0 into the destination channel; both
			// streams are closed in finally even if the transfer throws.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			inStream.close();
			if (outStream != null) {
				outStream.close();
			}
		}
	}

	public static synchronized ImageInfo copy(Activity context, ImageInfo image, BitmapType type) throws IOException {
		// Takes a new number for the copy; the source keeps its own type and number.
		num++;

		File srcFile = getFile(context, image.type, image.number);
		File dstFile = getFile(context, type, num);
		// Skip numbers whose files already exist
		while (dstFile.exists()){
			// Example: with num at 4 and type Coupon, the copy first tries coupon_5.jpg and moves
			// on to coupon_6.jpg if that file exists.
			num++;
			dstFile = getFile(context, type, num);
		}

		// The copy keeps the source's rotation angle and carries no rect.
		ImageInfo result = new ImageInfo(type, image.angle, num, null);

		Uri uri = null;
		try {
			copy(srcFile, dstFile);
			uri = Uri.fromFile(dstFile);
		} catch (Exception e) {
			Log.e(TAG, "Error", e);
		}

		result.uri = uri;
		return result;
	}

	/**
	 * Writes nothing: it consumes a number and records the URL and the EXIF angle, throwing only
	 * when external storage is not mounted for writing.
	 */
	public static synchronized ImageInfo writeBitmap(BitmapType type, String url, ExifInterface exif) throws Exception {
		if (!isExternalStorageWritable()) {
			Log.e(TAG, "External storage is not writable");
			throw new StorageException("External storage is not writable");
		} else {
			num++;

			int angle = getImageAngle(exif);
			ImageInfo image = new ImageInfo(type, angle, num, null);
			image.url = url;
			return image;
		}
	}

	/**
	 * Like the URL overload, but stores the given stream in the ImageInfo without reading it.
	 */
	public static synchronized ImageInfo writeBitmap(BitmapType type, InputStream is, ExifInterface exif) throws IOException, StorageException {
		if (!isExternalStorageWritable()) {
			Log.e(TAG, "External storage is not writable");
			throw new StorageException("External storage is not writable");
		} else {
			num++;

			int angle = getImageAngle(exif);
			ImageInfo image = new ImageInfo(type, angle, num, null);
			image.stream = is;
			return image;
		}
	}

	/**
	 * Uses the caller's number and leaves num untouched; blobAfter becomes image.blob and
	 * blobBefore is kept beside it.
	 */
	public static synchronized ImageInfo writeBitmap(BitmapType type, byte[] blobBefore, byte[] blobAfter, ExifInterface exif, Rect rect, int number) throws IOException, StorageException {
		if (!isExternalStorageWritable()) {
			Log.e(TAG, "External storage is not writable");
			throw new StorageException("External storage is not writable");
		} else {
			int angle = getImageAngle(exif);
			ImageInfo image = new ImageInfo(type, angle, number, rect);
			image.blob = blobAfter;
			image.blobBefore = blobBefore;
			return image;
		}
	}

	/**
	 * Takes the next shared number and delegates; the lock is reentrant, so the nested
	 * synchronized call does not block.
	 */
	public static synchronized ImageInfo writeBitmap(BitmapType type, byte[] blobBefore, byte[] blobAfter, ExifInterface exif, Rect rect) throws IOException, StorageException {
		num++;

		return writeBitmap(type, blobBefore, blobAfter, exif, rect, num);
	}

	/**
	 * Copies ten tags, orientation among them, so getImageAngle can later recover the rotation
	 * from the written file; a null source leaves the file untouched.
	 */
	private static void setImageExif(String path, ExifInterface originalImageExif) throws IOException {
		if (originalImageExif != null) {
			ExifInterface exif = new ExifInterface(path);
			copyExifAttribute(originalImageExif, exif, ExifInterface.TAG_MAKE);
			copyExifAttribute(originalImageExif, exif, ExifInterface.TAG_ORIENTATION);
			copyExifAttribute(originalImageExif, exif, ExifInterface.TAG_F_NUMBER);
			copyExifAttribute(originalImageExif, exif, ExifInterface.TAG_DATETIME);
			copyExifAttribute(originalImageExif, exif, ExifInterface.TAG_EXPOSURE_TIME);
			copyExifAttribute(originalImageExif, exif, ExifInterface.TAG_FLASH);
			copyExifAttribute(originalImageExif, exif, ExifInterface.TAG_FOCAL_LENGTH);
			copyExifAttribute(originalImageExif, exif, ExifInterface.TAG_ISO);
			copyExifAttribute(originalImageExif, exif, ExifInterface.TAG_MODEL);
			copyExifAttribute(originalImageExif, exif, ExifInterface.TAG_WHITE_BALANCE);
			exif.saveAttributes();
		}
	}

	private static void copyExifAttribute(ExifInterface sourceExifInterface, ExifInterface destinationExifInterface, String attribute) {
		String value = sourceExifInterface.getAttribute(attribute);
		if (value != null) {
			destinationExifInterface.setAttribute(attribute, value);
		}
	}

	/**
	 * Maps EXIF orientation to degrees; a null exif, an undefined value and the flipped or
	 * transposed orientations all give 0.
	 */
	private static int getImageAngle(ExifInterface exif) {
		int angle = 0;
		if (exif != null) {
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					angle = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					angle = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					angle = 270;
					break;
			}
		}
		return angle;
	}

	private static int getImageAngle(String path) throws IOException {
		ExifInterface exif = new ExifInterface(path);
		return getImageAngle(exif);
	}

	public static ImageInfo getImageInfo(Activity context, BitmapType type, int number) throws IOException {
		File file = getFile(context, type, number);
		ImageInfo result = null;
		// Returns null unless the file exists and is non-empty; the angle is read back from the
		// file's own EXIF.
		if (file != null && file.exists() && file.length() > 0){
			int angle = getImageAngle(file.getAbsolutePath());
			result = new ImageInfo(type, angle, number, null);
			result.uri = Uri.fromFile(file);
		}

		return result;
	}

	/**
	 * Downscales the bitmap to fit maxEdgeSize, writes it as JPEG to a new numbered file, lowers
	 * quality to meet maxSize, then copies EXIF tags. A write error is only logged, and the
	 * ImageInfo is still returned with a null uri.
	 */
	public static synchronized ImageInfo writeBitmap(Activity context, BitmapType type, Bitmap bitmap, long maxSize, int maxEdgeSize, ExifInterface exif) throws IOException, StorageException {
		if (!isExternalStorageWritable()) {
			Log.e(TAG, "External storage is not writable");
			throw new StorageException("External storage is not writable");
		} else {
			num++;

			File file = getFile(context, type, num);
			int angle = getImageAngle(exif);
			ImageInfo image = new ImageInfo(type, angle, num, null);

			try {
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				if (width > maxEdgeSize || height > maxEdgeSize) {
					// Scale by the longer edge: 4000x3000 with maxEdgeSize 1000 gives rate 0.25
					// and 1000x750; the int cast truncates.
					float rate = (float) maxEdgeSize / Math.max(width, height);
					int neededWidth = (int) (width * rate);
					int neededHeight = (int) (height * rate);
					bitmap = Bitmap.createScaledBitmap(bitmap, neededWidth, neededHeight, false);
				}

				int quality = QUALITY;
				compressAndWriteBitmap(file, bitmap, quality);
				// Lower the quality until the file fits the size limit, or quality 0 is reached
				if (maxSize > 0) {
					// Quality steps 90, 85, ... 0, so at most 18 rewrites; a maxSize of 0 or less
					// skips the limit, and at quality 0 the file is kept even if still too large.
					while (file.length() > maxSize && quality > 0) {
						quality -= 5;
						compressAndWriteBitmap(file, bitmap, quality);
					}
				}

				setImageExif(file.getAbsolutePath(), exif);

				image.uri = Uri.fromFile(file);
			} catch (FileNotFoundException fe) {
				Log.e(TAG, "Error", fe);
			} catch (IOException e) {
				Log.e(TAG, "Error", e);
			}

			return image;
		}
	}

	private static void compressAndWriteBitmap(File file, Bitmap bitmap, int quality) throws IOException {
		FileOutputStream fileOut = null;
		try {
			// Each pass truncates and overwrites the same file, so only the last quality remains.
			fileOut = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOut);
		} finally {
			if (fileOut != null) {
				fileOut.flush();
				fileOut.close();
			}
		}
	}

	public static Bitmap readBitmap(Context context, BitmapType type, int number) throws StorageException {
		if (!isExternalStorageReadable()) {
			Log.e(TAG, "External storage is not readable");
			throw new StorageException("External storage is not readable");
		} else {
			File file = getFile(context, type, number);
			Bitmap image = null;
			if (file.exists()) {
				// Decodes the pixels without applying the EXIF angle; returns null when the file
				// is missing or cannot be decoded.
				image = BitmapFactory.decodeFile(file.getAbsolutePath());
			}
			return image;
		}
	}

	public static void deleteBitmap(Context context, BitmapType type, int number) throws StorageException {
		if (!isExternalStorageReadable()) {
			Log.e(TAG, "External storage is not readable");
			throw new StorageException("External storage is not readable");
		} else {
			File file = getFile(context, type, number);
			// A missing file is not an error; only a failed delete throws.
			if (file.exists()) {
				if (!file.delete()) {
					Log.e(TAG, "Bitmap could not be deleted");
					throw new StorageException("Bitmap could not be deleted");
				}
			}
		}
	}

	// endregion
}
