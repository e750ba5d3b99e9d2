package com.pelnezo.tryitonme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.pelnezo.tryitonme.exceptions.DetectionException;
import com.pelnezo.tryitonme.exceptions.SessionTimeoutException;
import com.pelnezo.tryitonme.views.CustomToast;
import com.pelnezo.tryitonme.views.EyePinsImageView;

/**
 * Screen shown when no face was found on the uploaded photo: the user drags two pins onto the
 * eyes, and the photo is confirmed with those eye positions.
 */
public class LooksUploadEyePinsActivity extends Activity {
	public static final String TAG = LooksUploadEyePinsActivity.class.getName();

	private static final int HANDLER_ERROR = 1;
	private static final int HANDLER_DETECTION_ERROR = 2;
	private static final int HANDLER_UPLOAD_SUCCESS = 3;
	private static final int HANDLER_UPLOAD_CANCEL = 4;
	private static final int HANDLER_SESSION_TIMEOUT_ERROR = 5;
	private static final int HANDLER_DECODE_FILE_FAILED = 6;

	private static final String SCREEN_NAME = "Looks Eye pins screen";
	private static final String[] EVENT_HOME_CLICKED = { "Looks Eye pins", "Home clicked" };
	private static final String[] EVENT_USE_PHOTO_CLICKED = { "Looks Eye pins", "Use this photo button clicked" };
	private static final String[] EVENT_PROCESSING_OK = { "Looks Eye pins", "Processing ok" };
	private static final String[] EVENT_PROCESSING_ERROR = { "Looks Eye pins", "Processing error" };

	private ProgressDialog _progressDialog;
	private TryItOnCore _core;
	private EyePinsImageView _imgUser;

	private Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "Handle message number " + msg.what);
			switch (msg.what) {
			// msg.arg1 must hold a string resource id.
			case HANDLER_ERROR:
				CustomToast.show(LooksUploadEyePinsActivity.this, getString(msg.arg1), true);
				closeActivity();
				break;
			case HANDLER_SESSION_TIMEOUT_ERROR:
				CustomToast.show(LooksUploadEyePinsActivity.this, getString(R.string.txt_session_timeout_error), true);
				Intent intent = new Intent(LooksUploadEyePinsActivity.this, StartActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
				break;
			case HANDLER_DECODE_FILE_FAILED:
				CustomToast.show(LooksUploadEyePinsActivity.this, getString(R.string.txt_decode_file_failed), true);
				closeActivity();
				break;
			case HANDLER_DETECTION_ERROR:
				// The server message is preferred; the arg1 resource is the fallback.
				DetectionException dex = (DetectionException) msg.obj;
				if (dex.uiMessage != null && !dex.uiMessage.isEmpty()) {
					CustomToast.show(LooksUploadEyePinsActivity.this, dex.uiMessage, true);
				} else {
					CustomToast.show(LooksUploadEyePinsActivity.this, getString(msg.arg1), true);
				}
				closeActivity();
				break;
			case HANDLER_UPLOAD_SUCCESS:
				CustomToast.show(LooksUploadEyePinsActivity.this, getString(R.string.txt_upload_success), true);
				closeActivity();
				break;
			case HANDLER_UPLOAD_CANCEL:
				CustomToast.show(LooksUploadEyePinsActivity.this, getString(R.string.txt_upload_cancel), true);
				closeActivity();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_looks_upload_eye_pins);

		_core = TryItOnCore.getInstance(this);
		_core.App.sendScreen(SCREEN_NAME);

		findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_core.App.sendScreen(EVENT_HOME_CLICKED[0], EVENT_HOME_CLICKED[1], "", _core.SessionId);

				Intent intent = new Intent(LooksUploadEyePinsActivity.this, StartActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);

				_core.logOut();
				finish();
			}
		});

		_imgUser = findViewById(R.id.imgUser);

		// The pins are placed on the photo as the confirm screen shows it: the small copy, turned
		// upright by its EXIF angle.
		try {
			ImageInfo imgInfo = _core.OriginalImageSmall;
			Bitmap bmp = BitmapFactory.decodeFile(imgInfo.uri.getPath());
			if (bmp == null) {
				throw new Exception("Could not decode file");
			}

			if (imgInfo.angle != 0) {
				Matrix m = new Matrix();
				m.postRotate(imgInfo.angle);
				bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, false);
			}

			_imgUser.setImageBitmap(bmp);
		} catch (Exception ex) {
			Log.e(TAG, "Error", ex);
			// The pins view needs an image to lay out, so it is taken out of the layout.
			_imgUser.setVisibility(View.GONE);
			_handler.sendEmptyMessage(HANDLER_DECODE_FILE_FAILED);
			return;
		}

		_progressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_progressDialog.setCanceledOnTouchOutside(false);
		_progressDialog.setCancelable(false);

		findViewById(R.id.btnUse).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_core.App.sendScreen(EVENT_USE_PHOTO_CLICKED[0], EVENT_USE_PHOTO_CLICKED[1], "", _core.SessionId);

				// Pins are in pixels of the small copy; setEyePins takes them in pixels of the
				// full photo and scales them back itself.
				final int[] pins = _imgUser.GetEyePins();
				final float scale = _core.OriginalImageSmallScale;

				_progressDialog.show();

				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						_core.setEyePins(LooksUploadEyePinsActivity.this,
								(int) (pins[0] / scale), (int) (pins[1] / scale),
								(int) (pins[2] / scale), (int) (pins[3] / scale));
						confirmUpload();
					}
				});
				thread.start();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		_core.restartAppIfTimeout(this);
	}

	@Override
	protected void onDestroy() {
		if (_progressDialog != null) {
			_progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// As on the confirm screen, Back cancels the upload and leaves through closeActivity.
		_handler.sendEmptyMessage(HANDLER_UPLOAD_CANCEL);
	}

	/**
	 * Back to the preview when a photo is in use, otherwise to photo selection.
	 */
	private void closeActivity() {
		if (_progressDialog != null && _progressDialog.isShowing()) {
			_progressDialog.dismiss();
		}

		Intent intent;
		if (_core.ImageBefore != null) {
			intent = new Intent(this, LooksPreviewActivity.class);
		} else {
			intent = new Intent(this, LooksUploadActivity.class);
		}
		intent.putExtra("ScanSku", getIntent().getStringExtra("ScanSku"));

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
	}

	/**
	 * Runs on a background thread after setEyePins, which stores its failure for
	 * confirmUploadedPhoto to throw. Every outcome ends in one handler message.
	 */
	private void confirmUpload() {
		Message msg = new Message();
		boolean ok = false;

		try {
			_core.confirmUploadedPhoto(LooksUploadEyePinsActivity.this, true);
			ok = true;
			msg.what = HANDLER_UPLOAD_SUCCESS;
		} catch (SessionTimeoutException ex) {
			Log.e(TAG, "Error", ex);
			msg.what = HANDLER_SESSION_TIMEOUT_ERROR;
		} catch (DetectionException ex) {
			Log.e(TAG, "Error", ex);
			msg.what = HANDLER_DETECTION_ERROR;
			msg.obj = ex;
			msg.arg1 = R.string.txt_detection_error;
		} catch (Exception ex) {
			Log.e(TAG, "Error", ex);
			msg.what = HANDLER_ERROR;
			msg.arg1 = R.string.txt_detection_error;
		}

		if (ok) {
			_core.App.sendScreen(EVENT_PROCESSING_OK[0], EVENT_PROCESSING_OK[1], "", _core.SessionId);
		} else {
			_core.App.sendScreen(EVENT_PROCESSING_ERROR[0], EVENT_PROCESSING_ERROR[1], "", _core.SessionId);
		}

		_handler.sendMessage(msg);
	}
}
