package com.pelnezo.tryitonme;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.pelnezo.tryitonme.exceptions.PermissionException;
import com.pelnezo.tryitonme.exceptions.StorageException;
import com.pelnezo.tryitonme.permissions.PermissionManager;
import com.pelnezo.tryitonme.views.CustomToast;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Screen where the user chooses a photo from the gallery or takes one with the camera. The photo
 * is stored with its EXIF data as the original photo, and the confirm screen then uploads it.
 */
public class LooksUploadActivity extends Activity {
	public static final String TAG = LooksUploadActivity.class.getName();

	/**
	 * Used both as the activity request code of a photo source and as the code of the storage
	 * permission request made before it.
	 */
	private static final int GALLERY_REQUEST = 0;
	private static final int CAMERA_REQUEST = 1;

	private static final int HANDLER_PHOTO_READY = 1;
	private static final int HANDLER_ERROR = 2;

	private static final String KEY_CAMERA_FILE = "CameraFile";

	private static final String SCREEN_NAME = "Looks Upload photo screen";
	private static final String[] EVENT_HOME_CLICKED = { "Looks Upload photo", "Home clicked" };
	private static final String[] EVENT_GALLERY_CLICKED = { "Looks Upload photo", "Gallery button clicked" };
	private static final String[] EVENT_CAMERA_CLICKED = { "Looks Upload photo", "Camera button clicked" };

	private TryItOnCore _core;
	private ProgressDialog _progressDialog;

	/**
	 * Where the camera app writes the photo. Kept across a recreation of this activity, which can
	 * happen while the camera app is in front.
	 */
	private File _cameraFile;

	private Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (_progressDialog.isShowing()) {
				_progressDialog.dismiss();
			}

			switch (msg.what) {
			case HANDLER_PHOTO_READY:
				Intent intent = new Intent(LooksUploadActivity.this, LooksUploadConfirmActivity.class);
				intent.putExtra("ScanSku", getIntent().getStringExtra("ScanSku"));
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
				finish();
				break;
			// msg.arg1 must hold a string resource id.
			case HANDLER_ERROR:
				CustomToast.show(LooksUploadActivity.this, getString(msg.arg1), true);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_looks_upload);

		_core = TryItOnCore.getInstance(this);
		_core.App.sendScreen(SCREEN_NAME);

		if (savedInstanceState != null && savedInstanceState.getString(KEY_CAMERA_FILE) != null) {
			_cameraFile = new File(savedInstanceState.getString(KEY_CAMERA_FILE));
		}

		_progressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_progressDialog.setCanceledOnTouchOutside(false);
		_progressDialog.setCancelable(false);

		findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_core.App.sendScreen(EVENT_HOME_CLICKED[0], EVENT_HOME_CLICKED[1], "", _core.SessionId);

				Intent intent = new Intent(LooksUploadActivity.this, StartActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);

				_core.logOut();
				finish();
			}
		});

		findViewById(R.id.btnGallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_core.App.sendScreen(EVENT_GALLERY_CLICKED[0], EVENT_GALLERY_CLICKED[1], "", _core.SessionId);
				choosePhoto(GALLERY_REQUEST);
			}
		});

		findViewById(R.id.btnCamera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_core.App.sendScreen(EVENT_CAMERA_CLICKED[0], EVENT_CAMERA_CLICKED[1], "", _core.SessionId);
				choosePhoto(CAMERA_REQUEST);
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (_cameraFile != null) {
			outState.putString(KEY_CAMERA_FILE, _cameraFile.getAbsolutePath());
		}
	}

	@Override
	protected void onDestroy() {
		if (_progressDialog != null) {
			_progressDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * The photo is stored on external storage, so the source opens only with the write permission,
	 * which is requested otherwise.
	 */
	private void choosePhoto(int source) {
		if (PermissionManager.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			startSource(source);
		} else {
			PermissionManager.requestPermission(this, source, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case GALLERY_REQUEST:
			case CAMERA_REQUEST:
				// An empty result array, as from an interrupted request, counts as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSource(requestCode);
				} else {
					CustomToast.show(this, getString(R.string.txt_need_permission_write_external_storage), false);
				}
				break;
		}
	}

	private void startSource(int source) {
		Intent intent;
		if (source == CAMERA_REQUEST) {
			_cameraFile = FileManager.getFile(this, FileManager.BitmapType.Custom, 0);
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(_cameraFile));
		} else {
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		startActivityForResult(intent, source);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == GALLERY_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
			readPhoto(data.getData(), null);
		} else if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK && _cameraFile != null) {
			readPhoto(null, _cameraFile);
		} else if (requestCode == CAMERA_REQUEST && _cameraFile != null) {
			// Cancelled: nothing to keep.
			_cameraFile.delete();
		}
	}

	/**
	 * Reads the photo of a gallery uri or of the camera's file with its EXIF data and stores it as
	 * the original photo, off the UI thread. A gallery photo is first copied to a file, where its
	 * EXIF data can be read.
	 */
	private void readPhoto(final Uri uri, final File cameraFile) {
		_progressDialog.show();

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				File file = cameraFile;

				try {
					if (uri != null) {
						file = FileManager.getFile(LooksUploadActivity.this, FileManager.BitmapType.Custom, 0);
						InputStream in = getContentResolver().openInputStream(uri);
						OutputStream out = new FileOutputStream(file);
						try {
							IOUtils.copy(in, out);
						} finally {
							in.close();
							out.close();
						}
					}

					Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					// decodeFile returns null rather than throwing on an unreadable file.
					if (bitmap == null) {
						throw new Exception("Could not decode file");
					}
					ExifInterface exif = new ExifInterface(file.getAbsolutePath());

					_core.setOriginalPhoto(LooksUploadActivity.this, bitmap, exif);
					msg.what = HANDLER_PHOTO_READY;
				} catch (PermissionException ex) {
					Log.e(TAG, "Error", ex);
					msg.what = HANDLER_ERROR;
					msg.arg1 = R.string.txt_need_permission_write_external_storage;
				} catch (StorageException ex) {
					Log.e(TAG, "Error", ex);
					msg.what = HANDLER_ERROR;
					msg.arg1 = R.string.txt_storage_error;
				} catch (Exception ex) {
					Log.e(TAG, "Error", ex);
					msg.what = HANDLER_ERROR;
					msg.arg1 = R.string.txt_decode_file_failed;
				} finally {
					// The original photo has its own files now; the source copy is not kept.
					if (file != null) {
						file.delete();
					}
				}

				_handler.sendMessage(msg);
			}
		});
		thread.start();
	}
}
