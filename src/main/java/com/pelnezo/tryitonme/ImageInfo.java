/*
 * Holds one image the app shows, with its try-on state (products, detection points, crop
 * rectangle, paint flags), and gets the picture onto the screen or onto disk. loadImage uses a
 * single source, checked in a fixed order: a ready uri first, then a url fetched by Picasso, then
 * an in-memory blob, then a stream. A blob or stream is copied to a file from FileManager.getFile
 * on a thread-pool task, and that task's onPostExecute stores the file uri back into this object.
 * loadImageWait and loadImageStreamWait do the same copy but return only once the file is written,
 * so callers can read uri right after.
 */
package com.pelnezo.tryitonme;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.pelnezo.tryitonme.service.dto.Rect;
import com.pelnezo.tryitonme.views.CustomToast;
import com.squareup.picasso.Picasso;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class ImageInfo
{
	private static final String TAG = ImageInfo.class.getName();
	
	public static final String PACKAGE_TYPE_PAINT_ONE = "PaintOne";
	
	public Integer HairColorID;
	public Short SkinColorID;
	public Short EyeColorID;
	
	public boolean isPaintOne;
	public boolean isPaintAll;

	/**
	 * A blob task built with BitmapType.AfterBefore stores its result in uriBefore instead of uri;
	 * the stream paths pass this field to FileManager.getFile to pick the output file.
	 */
	public FileManager.BitmapType type;
	public boolean disableBlend;
	public int paintOneSelectedIndex;
	public String packageName;
	public String selectedSku;
	public Rect cropRect;
	/**
	 * Once set, loadImage shows it directly and loadImageWait returns at once, so any url, blob or
	 * stream is ignored.
	 */
	public Uri uri = null;
	public Uri uriBefore;
	public Bitmap bitmap;
	public List<ProductInfo> products;
	public List<PointF> detectionPoints;
	public boolean isClickable;
	
	public List<ProductInfo> paintOneProducts;
	
	/**
	 * Package-private sources; loadImage checks them in the order url, blob, stream, and
	 * blobBefore is read only when blob is also set.
	 */
	String url;
	InputStream stream;
	byte[] blob;
	byte[] blobBefore;
	
	/**
	 * angle is only stored and copied by clone; number goes to FileManager.getFile together with a
	 * type to pick the output file.
	 */
	int angle;
	int number;
	
	public ImageInfo(FileManager.BitmapType type, int angle, int number, Rect cropRect)
	{
		this.type = type;
		this.angle = angle;
		this.number = number;
		// The lists start empty rather than null, so callers can add to them at once.
		products = new ArrayList<ProductInfo>();
		detectionPoints = new ArrayList<PointF>();
		selectedSku = null;
		
		this.cropRect = cropRect;
		
		isClickable = false;
	}

	@Override
	protected Object clone()
	{
		// Shallow copy: products, detectionPoints, bitmap, stream and both byte arrays are shared
		// with the original, so a change to a list shows in both. Fields not assigned here, such
		// as the color IDs, paintOneProducts, disableBlend and paintOneSelectedIndex, keep their
		// defaults in the copy.
		ImageInfo image = new ImageInfo(type, angle, number, cropRect);
		
		image.isPaintOne = isPaintOne;
		image.isClickable = isClickable;
		image.isPaintAll = isPaintAll;
		image.uri = uri;
		image.uriBefore = uriBefore;
		image.bitmap = bitmap;
		image.products = products;
		image.detectionPoints = detectionPoints;
		image.url = url;
		image.stream = stream;
		image.blob = blob;
		image.blobBefore = blobBefore;
		image.packageName = packageName;
		image.selectedSku = selectedSku;
		
		return image;
	}
	
	public void loadImage(Activity context, ImageView imgView)
	{
		loadImage(context, imgView, null);
	}
	
	public void loadImage(Activity context, ImageView imgView, ImageView imgViewBefore)
	{
		// Only the first non-null source is used: uri, then url, then blob, then stream. With a
		// uri and no imgView nothing happens.
		if (uri != null)
		{
			if (imgView != null)
				imgView.setImageURI(uri);
		}
		else if (url != null)
		{
			// Picasso loads into the view on its own; this branch never sets uri.
			Picasso.with(context).load(url).into(imgView);
		}
		else if (blob != null)
		{
			// The thread-pool executor lets the before image load in parallel instead of queuing
			// behind this task.
			BlobImageAsyncLoaderTask task = new BlobImageAsyncLoaderTask(context, imgView, type);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, blob);
			
			if (blobBefore != null)
			{
				CustomToast.show(context, "Blob before", false);
				
				// AfterBefore makes the task both choose the before image's file and store its
				// result in uriBefore.
				BlobImageAsyncLoaderTask taskBefore = new BlobImageAsyncLoaderTask(context, imgViewBefore, FileManager.BitmapType.AfterBefore);
				taskBefore.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, blobBefore);
			}
		}
		else if (stream != null)
		{
			StreamImageAsyncLoaderTask task = new StreamImageAsyncLoaderTask(context, imgView);
			// The task reads the stream to its end and closes it, so one stream can feed only one
			// load.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stream);
		}
	}

	//Writes the blob or stream to a file and waits for the result (not Async)
	public void loadImageWait(Activity context)	
	{
		// Each get waits up to 20 seconds. On timeout a TimeoutException reaches the last catch
		// and is logged, and the assignment here is skipped, although the task's own onPostExecute
		// may still set the field later.
		if (uri == null)
		{
			try 
			{
				if (blob != null)
				{
					BlobImageAsyncLoaderTask task = new BlobImageAsyncLoaderTask(context, null, type);
					// With a null view onPostExecute only stores the uri. The value from get is
					// assigned here too, so it is available as soon as this method returns.
					uri = task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, blob).get(20, TimeUnit.SECONDS);
					
					if (blobBefore != null)
					{
						BlobImageAsyncLoaderTask taskBefore = new BlobImageAsyncLoaderTask(context, null, FileManager.BitmapType.AfterBefore);
						uriBefore = taskBefore.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, blobBefore).get(20, TimeUnit.SECONDS);
					}
				}
				else if (stream != null)
				{
					StreamImageAsyncLoaderTask task = new StreamImageAsyncLoaderTask(context, null);
					uri = task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stream).get(20, TimeUnit.SECONDS);
					
				}
			} catch (InterruptedException e) {
				// Interruption and task failures are logged at debug level only; the catch of
				// Exception means the method never throws.
				Log.d(TAG, "Error", e);
			} catch (ExecutionException e) {
				Log.d(TAG, "Error", e);
			} catch (Exception e) {
				Log.e(TAG, "Error", e);
			}
		}
	}
	
	//Writes the given stream to a file in wait mode (not Async)
	public void loadImageStreamWait(Context context, InputStream is) throws IOException
	{
		Log.d(TAG, "type=" + type + ", number=" + number);

		//Create the file
		File file = FileManager.getFile(context, type, number);
		OutputStream outFile = null;
		
	    byte[] buf = new byte[1024];
	    int len;		    
	    
	    Log.d(TAG, "start read");
	    
	    try {
	    	outFile = new BufferedOutputStream(new FileOutputStream(file));
	    	// Copies on the calling thread in 1 KB chunks; for example, a 2500-byte stream takes
	    	// reads of 1024, 1024 and 452 bytes before read returns -1.
	    	while ((len = is.read(buf)) != -1)
	    		outFile.write(buf, 0, len);
	    
	    	Log.d(TAG, "finish read");
	    
	    	outFile.flush();
	    } finally {
	    	if (outFile != null)
	    		outFile.close();
	    	is.close();
	    }
	    
	    Log.d(TAG, "finish close stream");
	    
	    // uri is set only after a full copy. An IOException propagates to the caller and leaves
	    // uri unchanged.
	    uri = Uri.fromFile(file);

	    Log.d(TAG, "uri=" + uri);
	}
	
	/**
	 * Copies a byte array to the file chosen by this task's own type and the outer number, off the
	 * main thread, and hands the uri back in onPostExecute.
	 */
	public class BlobImageAsyncLoaderTask extends AsyncTask<byte[], Void, Uri>
	{
		private ImageView imgView;
		private Activity context;
		private FileManager.BitmapType type;
		
		public BlobImageAsyncLoaderTask(Activity context, ImageView imgView, FileManager.BitmapType type)
	    {
			this.imgView = imgView;
	        this.context = context;
	        this.type = type;
	    }
		
	    @Override
	    protected void onPreExecute()
	    {
	    	Log.d(TAG, "BlobImageAsyncLoaderTask.onPreExecute()");
	    }
	    
	    @Override
	    protected Uri doInBackground(byte[]... params)
	    {
	    	Log.d(TAG, "BlobImageAsyncLoaderTask.doInBackground()");
	    	
			Uri uri = null;
			// Only the first parameter is used.
			byte[] blob = params[0];

	    	try
			{
				InputStream is = new ByteArrayInputStream(blob);
			    
			    //Create the file
				File file = FileManager.getFile(context, type, number);
				OutputStream outFile = new BufferedOutputStream(new FileOutputStream(file));
				
			    byte[] buf = new byte[1024];
			    int len;
			    
			    try {
			    	while ((len = is.read(buf)) != -1)
			    		outFile.write(buf, 0, len);
			    
			    	outFile.flush();
			    } finally {
			    	outFile.close();
			    	is.close();
			    }
			    
			    uri = Uri.fromFile(file);
			} 
			catch (FileNotFoundException e)
			{
				Log.e(TAG, "Error", e);
			}
			catch (IOException e)
			{
				Log.e(TAG, "Error", e);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Error", e);
			}

	    	// Any exception leaves uri null, so null is returned and passed on to onPostExecute.
	    	return uri;
	    }

	    @Override
	    protected void onPostExecute(Uri uri)
	    {
	    	Log.d(TAG, "BlobImageAsyncLoaderTask.onPostExecute()");
			
			// Routes the result by type and overwrites whatever the field held, including with
			// null after a failed copy.
			if (type == FileManager.BitmapType.AfterBefore)
				ImageInfo.this.uriBefore = uri; 
			else
				ImageInfo.this.uri = uri;

			if (imgView != null)
	    		imgView.setImageURI(uri);
	    }
	}
	
	/**
	 * Does the same copy as loadImageStreamWait but off the main thread; the file is chosen by the
	 * outer type and number, since this task has no type of its own.
	 */
	public class StreamImageAsyncLoaderTask extends AsyncTask<InputStream, Void, Uri>
	{
		private ImageView imgView;
		private Activity context;
		
		public StreamImageAsyncLoaderTask(Activity context, ImageView imgView)
	    {
			this.imgView = imgView;
	        this.context = context;
	    }
		
	    @Override
	    protected void onPreExecute()
	    {
	    	Log.d(TAG, "StreamImageAsyncLoaderTask.onPreExecute()");
	    }
	    
	    @Override
	    protected Uri doInBackground(InputStream... params)
	    {
	    	Log.d(TAG, "StreamImageAsyncLoaderTask.doInBackground()");
	    	
			Uri uri = null;
			InputStream is = params[0];

	    	try
			{
		    	Log.d(TAG, "type=" + type + ", number=" + number);

				//Create the file
				File file = FileManager.getFile(context, type, number);
				OutputStream outFile = null;
				
			    byte[] buf = new byte[1024];
			    int len;		    
		    	
			    try {
			    	outFile = new BufferedOutputStream(new FileOutputStream(file));
			    	while ((len = is.read(buf)) != -1)
			    		outFile.write(buf, 0, len);
			    
			    	Log.d(TAG, "finish read");
			    
			    	outFile.flush();
			    } finally {
			    	if (outFile != null)
			    		outFile.close();
			    	is.close();
			    }
			    
			    Log.d(TAG, "finish close stream");
			    		    
			    uri = Uri.fromFile(file);

			    Log.d(TAG, "uri=" + uri);
			} 
			catch (FileNotFoundException e)
			{
				Log.e(TAG, "Error", e);
			}
			catch (IOException e)
			{
				Log.e(TAG, "Error", e);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Error", e);
			}
	    	
	    	return uri;
	    }

	    @Override
	    protected void onPostExecute(Uri uri)
	    {
	    	Log.d(TAG, "StreamImageAsyncLoaderTask.onPostExecute()");
	    	
	    	// Set even when the copy failed, in which case uri becomes null.
	    	ImageInfo.this.uri = uri; 

	    	if (imgView != null)
	    		imgView.setImageURI(uri);
	    }
	}
}
