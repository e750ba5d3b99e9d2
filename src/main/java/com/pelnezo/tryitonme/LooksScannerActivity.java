/*
 * Shows a full-screen camera scanner that keeps the display on, and returns the first decoded
 * barcode to the activity that started it. Every onResume builds a new ZXingSurfaceView in
 * previewContainer with scanningOptions and the callback Handler, and every onPause shuts its
 * camera down. When the callback receives a zxing Result, it plays a beep, sets RESULT_OK with the
 * text and format as extras, logs the scan and finishes. The home button instead clears the task
 * and logs the core out.
 */
package com.pelnezo.tryitonme;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pelnezo.tryitonme.scanner.MobileBarcodeScanningOptions;
import com.pelnezo.tryitonme.scanner.ZXingSurfaceView;
import com.google.zxing.Result;

public class LooksScannerActivity extends Activity {

	private static final String TAG = LooksScannerActivity.class.getName();

	private static final String SCREEN_NAME = "LooksScan screen";
	private static final String[] EVENT_HOME_CLICKED = new String[]{"LooksScan", "Home clicked"};
	private static final String[] EVENT_BACK_CLICKED = new String[]{"LooksScan", "Back clicked"};
	private static final String[] EVENT_PRODUCT_SCANNED = new String[]{"LooksScan", "Product scanned"};

	private TryItOnCore _core;
	private MediaPlayer _mediaPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this._core = TryItOnCore.getInstance(this);
		this._core.App.sendScreen(SCREEN_NAME);

		setContentView(R.layout.activity_looks_scanner);

		// Fullscreen hides the status bar, and keep-screen-on stops the display from sleeping
		// while scanning.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		_mediaPlayer = MediaPlayer.create(this, R.raw.beep);

		//Home button
		findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				_core.App.sendScreen(EVENT_HOME_CLICKED[0], EVENT_HOME_CLICKED[1],"", _core.SessionId);

				Intent intent = new Intent(LooksScannerActivity.this, StartActivity.class);
				// Clearing the task removes the caller too, so nothing waits for this scan's
				// result.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);

				_core.logOut();

				finish();
			}
		});
	}

	/**
	 * Shared by every scanner view built in onResume, so changes made before a resume apply to the
	 * next view.
	 */
	public MobileBarcodeScanningOptions scanningOptions = new MobileBarcodeScanningOptions();

	ZXingSurfaceView scanner;
	FrameLayout frame;

	@Override
	protected void onResume() {
		super.onResume();
		_core.restartAppIfTimeout(this);

		// A new scanner view is built on each resume and replaces the one of the last resume.
		frame = findViewById(R.id.previewContainer);
		frame.removeAllViews();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		layoutParams.weight = 1;
		try {
			scanner = new ZXingSurfaceView(this, scanningOptions, callback);
			frame.addView(scanner, layoutParams);
		} catch (Exception ex) {
			Log.e(TAG, "Error", ex);
			// Without a scanner view nothing can be scanned: the caller gets a cancelled scan.
			finish();
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Releases the camera whenever the screen leaves the foreground. The scanner is null when
		// its view could not be built.
		if (scanner != null) {
			scanner.shutdownCamera();
		}
	}

	@Override
	protected void onDestroy() {
		// MediaPlayer.create returns null when the sound cannot be played.
		if (_mediaPlayer != null) {
			_mediaPlayer.release();
		}
		super.onDestroy();
	}


	/**
	 * Messages whose obj is not a Result are consumed with no effect, so scanning goes on until a
	 * code is decoded.
	 */
	public Handler callback = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.obj != null && msg.obj instanceof Result) {
				Result scanResult = (Result) msg.obj;

				_mediaPlayer.start();

				Intent resultIntent = new Intent();
				// The caller reads the decoded text under SCAN_RESULT and the barcode format name
				// under Format.
				resultIntent.putExtra("SCAN_RESULT", scanResult.getText());
				resultIntent.putExtra("Format", scanResult.getBarcodeFormat().toString());
				setResult(RESULT_OK, resultIntent);

				// Unlike the other events, this one sends the scanned text as its third value.
				_core.App.sendScreen(EVENT_PRODUCT_SCANNED[0], EVENT_PRODUCT_SCANNED[1],scanResult.getText(), _core.SessionId);

				finish();
			}
			return true;
		}
	});

	@Override
	public void onBackPressed() {

		_core.App.sendScreen(EVENT_BACK_CLICKED[0], EVENT_BACK_CLICKED[1],"", _core.SessionId);

		// Default back handling finishes without calling setResult, so the caller receives
		// RESULT_CANCELED.
		super.onBackPressed();
	}
}
