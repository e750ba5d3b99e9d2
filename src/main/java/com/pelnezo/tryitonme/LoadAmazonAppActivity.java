/*
 * Start-up screen that shows a centered spinner while the shared core downloads packages in the
 * background. On success it replaces itself with LooksHomeActivity; on failure it shows a toast.
 * The work runs in an AsyncTask started from onCreate: onPreExecute shows the dialog, and
 * onPostExecute reacts to the error text from doInBackground, where null means success.
 */
package com.pelnezo.tryitonme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;

import com.pelnezo.tryitonme.views.CustomToast;

public class LoadAmazonAppActivity extends Activity
{
	private static final String TAG = LoadAmazonAppActivity.class.getName();
	private static final String SCREEN_NAME = "Load TryItOnHome screen";

	private TryItOnCore _core;
	private ProgressDialog _progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load_amazon_app);

		_core = TryItOnCore.getInstance(this);
		_core.App.sendScreen(SCREEN_NAME);

		//-------- init ------------
		//Customize Progress bar
		_progressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Touches outside do not dismiss the spinner, but the back key still can, since
		// setCancelable is left at its default.
		_progressDialog.setCanceledOnTouchOutside(false);

		//Customize to place in center of the screen
		Window window = _progressDialog.getWindow();
		window.setGravity(Gravity.CENTER);
		//--------------------------

		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>()
		{
			@Override
			protected void onPreExecute()
			{
				_progressDialog.show();
			}

			@Override
			protected String doInBackground(Void... params)
			{
				String errorMessage = null; 
				
				try
				{
					// Any exception becomes the fixed user message below, so doInBackground
					// returns null only when the download finished.
					_core.getPackages(LoadAmazonAppActivity.this);
				}
				catch (Exception e)
				{
					Log.e(TAG, "Error", e);
					errorMessage = "Could not download Looks";
				}
				
				return errorMessage;
			}

			@Override
			protected void onPostExecute(String errorMessage)
			{
				// Dismissed before either outcome. On error the screen stays open after the toast and
				// no retry is started.
				_progressDialog.dismiss();

				if (errorMessage == null)
				{
					Intent intent = new Intent(LoadAmazonAppActivity.this, LooksHomeActivity.class);
					startActivity(intent);
					// finish removes this screen, so back from the home screen does not return to
					// the loader.
					finish();    
					overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
				}
				else
					CustomToast.show(LoadAmazonAppActivity.this, errorMessage, true);
			}
		};

		// From Honeycomb on, execute runs tasks one at a time on a shared serial executor; the
		// thread pool keeps this download from waiting behind other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else		
			task.execute();
	}
}
