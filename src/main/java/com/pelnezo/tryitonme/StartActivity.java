/*
 * Runs the start screen: on each resume it gets the device id and storage permission, registers
 * through the shared TryItOnCore, then sends the user to a deep-link target or leaves the app
 * button enabled, or shows the retry button. Registration callbacks pass navigation and error
 * toasts to a main-thread Handler by message code, and that handler closes the progress dialog
 * after every message. tryRegister, onRequestPermissionsResult and onResume share the
 * _isRequestingPermission flag so one resume does not register twice. An AsyncTask checks for an
 * app update and offers the store page, and a hidden tap counter opens the servers screen.
 */
package com.pelnezo.tryitonme;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.pelnezo.tryitonme.deeplink.DeepLink;
import com.pelnezo.tryitonme.exceptions.NoInternetConnectionException;
import com.pelnezo.tryitonme.exceptions.PermissionException;
import com.pelnezo.tryitonme.exceptions.ServerException;
import com.pelnezo.tryitonme.exceptions.SessionTimeoutException;
import com.pelnezo.tryitonme.permissions.PermissionManager;
import com.pelnezo.tryitonme.service.dto.NotificationDTO;
import com.pelnezo.tryitonme.views.CustomToast;
import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;

import java.util.ArrayList;
import java.util.List;

public class StartActivity extends Activity {
	private static final String TAG = StartActivity.class.getName();
	/**
	 * Each pair is passed as the first two arguments of sendScreen, followed by an empty string
	 * and the session id.
	 */
	private static final String[] EVENT_BACK_CLICKED = new String[] { "LooksHome", "Back clicked" };
	private static final String[] EVENT_STORE_APP_CLICKED = new String[] { "Start", "Store app clicked" };
	private static final String[] EVENT_HOME_APP_CLICKED = new String[] { "Start", "Start clicked" };
	private static final String[] EVENT_TOUR_CLICKED = new String[] { "Start", "Tour button clicked" };
	private static final String[] EVENT_SKIP_TOUR_CLICKED = new String[] { "Start", "Skip tour button clicked" };
	private static final String[] EVENT_LOGON = new String[] { "Start", "Loaded" };

	/**
	 * Message codes read by _handler's switch; a code with no case there, such as 4 or 6, only
	 * closes the progress dialog.
	 */
	private static final int HANDLER_ERROR = 1;
	private static final int HANDLER_SHOW_TRY_IT_ON_APP = 2;
	private static final int HANDLER_SHOW_AMAZON_APP = 3;
	private static final int HANDLER_SHOW_WALKTHROUGH = 4;
	private static final int HANDLER_CUSTOM_ERROR = 5;
	private static final int HANDLER_SHOW_LOGIN = 6;
	private static final int HANDLER_SHOW_DEEP_LINK = 7;
	private static final int HANDLER_SHOW_UPLOAD = 8;
	private static final int CLICK_TRANSITION_TIME = 1000;
	/**
	 * The L suffixes keep the product in long: 1000 * 1000 * 1000 * 30 = 30,000,000,000 ns, which
	 * is 30 seconds and is past the int range.
	 */
	private static final long UPLOAD_TIMEOUT_NANO = 1000L * 1000L * 1000L * 30;
	private static final String SCREEN_NAME = "Start screen";
	/**
	 * onRequestPermissionsResult handles only WRITE_STORAGE_PERMISSION_REQUEST_CODE.
	 */
	private static final int PHONE_STATUS_PERMISSION_REQUEST_CODE = 0;
	private static final int WRITE_STORAGE_PERMISSION_REQUEST_CODE = 1;
	private static final int GPS_PERMISSION_REQUEST_CODE = 2;

	/**
	 * Shared instance from TryItOnCore.getInstance, assigned in onCreate before any listener or
	 * later lifecycle callback reads it.
	 */
	private TryItOnCore _core;

	private CheckUpgradeTask _checkUpgradeTask;
	private ProgressDialog _progressDialog;

	/**
	 * Set by DeepLink.getIntent in register's success callback before HANDLER_SHOW_DEEP_LINK is
	 * sent, because the handler starts it as is.
	 */
	private Intent _deepLinkIntent;
	private boolean _registerWithEmailOrFacebook;

	/**
	 * Tap count and start time of the current window on btnBackdoor; the time is reset only when a
	 * tap lands 3000 ms or more after it.
	 */
	private int _backdoorCount = 0;
	private long _backdoorTime = 0;
	private boolean _isProduction;

	private boolean _closeOnBack = false;
	/**
	 * Set while the storage permission dialog is up. The dialog pauses and resumes the screen, and
	 * its answer goes on in onRequestPermissionsResult, so that resume does not register again.
	 */
	private boolean _isRequestingPermission = false;

	// region Handler
	private Handler _handler = new Handler() {
		// The Handler is created as a field on the main thread, so callback messages are handled
		// on the UI thread. Navigation cases start the next screen, finish this one and slide it
		// in; error cases toast a string resource id from arg1 or a ready string from obj.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HANDLER_ERROR:
					CustomToast.show(StartActivity.this, getString(msg.arg1), true);
					break;
				case HANDLER_SHOW_DEEP_LINK:
					startActivity(_deepLinkIntent);
					finish();
					overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
					break;
				case HANDLER_CUSTOM_ERROR:
					CustomToast.show(StartActivity.this, (String)msg.obj, true);
					break;
				case HANDLER_SHOW_UPLOAD:
					Intent uploadIntent = new Intent(StartActivity.this, LooksUploadActivity.class);
					startActivity(uploadIntent);
					finish();
					overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);

					break;
				case HANDLER_SHOW_AMAZON_APP:
					Intent previewIntent = new Intent(StartActivity.this, LooksPreviewActivity.class);
					startActivity(previewIntent);
					finish();
					overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);

					break;
			}

			// Runs after every case, so any result or error also removes the spinner that register
			// shows.
			if (_progressDialog != null && _progressDialog.isShowing()) {
				_progressDialog.dismiss();
			}
		}

	};

	// endregion

	// region Utilities

	private void register() throws PermissionException {
		Log.d(TAG, "================ register()");

		View btnAmazonApp = findViewById(R.id.btnAmazonApp);
		final View btnTryAgain = findViewById(R.id.btnTryAgain);

		// With no device id nothing is sent and no spinner appears; tryRegister tries to fetch the
		// id first.
		if (_core.DeviceId != null) {
			_core.registerAsync(this, true, null, null, new TryItOnCore.RegisterCallback() {
				@Override
				public void onRegisterSuccess(ImageInfo image) {
					_core.App.sendScreen(StartActivity.EVENT_LOGON[0], StartActivity.EVENT_LOGON[1], "", _core.SessionId);

					Log.d(TAG, "========== onRegisterSuccess");

					// The intent is read when the callback runs, so a link delivered through
					// onNewIntent and setIntent is picked up.
					Intent intent = getIntent();
					String action = intent.getAction();
					Uri data = intent.getData();

					String dataString = intent.getDataString();
					if (dataString == null) {
						dataString = "null";
					}
					Log.d("trace", dataString);

					// check notifications and then check intent
					if (_core.Notifications != null && !_core.Notifications.isEmpty()) {
						List<Pair<String, String>> notificationParams = new ArrayList<>();

						for (NotificationDTO notification : _core.Notifications) {
							notificationParams.add(new Pair<String, String>("Notification ID", String.valueOf(notification.ID)));
						}

						_core.sendLogAsync(StartActivity.this, "Notifications Downloaded", "TryItOn App Event", notificationParams);

						String deepLink = _core.Notifications.get(0).DeepLink;
						if (deepLink != null && !deepLink.isEmpty()) {
							data = Uri.parse(deepLink);
						} else {
							data = Uri.parse(getString(R.string.deep_link_default));
						}
					}

					String scheme = data != null ? data.getScheme() : "data = null";
					Log.d("trace2", scheme);

					// A non-null intent means the data is a link this app can route; the handler
					// then navigates and closes the spinner. Otherwise the user stays here with
					// the app button enabled and the retry button hidden.
					if ((_deepLinkIntent = DeepLink.getIntent(StartActivity.this, data)) != null) {
						Log.d("trace5", "trace5");

						List<Pair<String, String>> attachedParams = new ArrayList<>();
						attachedParams.add(new Pair<String, String>("Deep Link", _deepLinkIntent.getDataString()));

						_core.sendLogAsync(StartActivity.this, "Deep Link Invoked", "TryItOn App Event", attachedParams);

						Message msg = new Message();
						msg.what = HANDLER_SHOW_DEEP_LINK;
						_handler.sendMessage(msg);
					} else {
						if (_progressDialog.isShowing()) {
							_progressDialog.dismiss();
						}

						enableAppClick();

						btnTryAgain.setVisibility(View.INVISIBLE);
						if (_core.Notifications != null && !_core.Notifications.isEmpty()) {
							// The notifications dialog appears only when no deep-link navigation
							// happened.
							_core.showNotificationsDialog(StartActivity.this, _core.Notifications);
						}
					}

				}

				@Override
				public void onRegisterException(Exception ex) {
					Log.e(TAG, "Error", ex);
					Log.d(TAG, "========== onRegisterException");

					handleRegisterException(ex);
				}
			});

			// Shown after the async call is started; the callback closes it either directly or
			// through the handler.
			_progressDialog.show();
		}
	}

	private void disableAppClick() {
		findViewById(R.id.btnAmazonApp).setEnabled(false);
	}

	private void enableAppClick() {
		findViewById(R.id.btnAmazonApp).setEnabled(true);
	}

	/**
	 * Shows the retry button and maps the failure to a toast. For example, a ServerException with
	 * a non-empty uiMessage is shown word for word through HANDLER_CUSTOM_ERROR. One with a null
	 * or empty uiMessage falls back to R.string.txt_register_error, as does any exception type not
	 * listed.
	 */
	private void handleRegisterException(Exception ex) {
		findViewById(R.id.btnTryAgain).setVisibility(View.VISIBLE);

		if (_progressDialog.isShowing()) {
			_progressDialog.dismiss();
		}

		Message msg = new Message();
		if (ex instanceof NoInternetConnectionException) {
			msg.what = HANDLER_ERROR;
			msg.arg1 = R.string.txt_no_internet_connection_error;
		} else if (ex instanceof ServerException) {
			ServerException serverException = (ServerException) ex;
			if (serverException.uiMessage != null && !serverException.uiMessage.isEmpty()) {
				msg.what = HANDLER_CUSTOM_ERROR;
				msg.obj = serverException.uiMessage;
			} else {
				msg.what = HANDLER_ERROR;
				msg.arg1 = R.string.txt_register_error;
			}

		} else if (ex instanceof SessionTimeoutException) {
			msg.what = HANDLER_ERROR;
			msg.arg1 = R.string.txt_session_timeout_error;
		} else if (ex instanceof PermissionException) {
			msg.what = HANDLER_ERROR;
			msg.arg1 = R.string.txt_need_permission_read_phone_state;
		} else {
			msg.what = HANDLER_ERROR;
			msg.arg1 = R.string.txt_register_error;
		}

		_handler.sendMessage(msg);
	}

	// endregion

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "================ onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		_core = TryItOnCore.getInstance(this);
		_core.App.sendScreen(SCREEN_NAME);

		_isProduction = _core.isProduction(this);
		// The staging label is visible only when the core reports a non-production setup.
		findViewById(R.id.txtStaging).setVisibility(_isProduction ? View.GONE : View.VISIBLE);

		_core.cancelNotifications(this);

		String versionName = _core.getPackageInfo(this).versionName;
		TextView txtVersion = findViewById(R.id.txtVersion);
		txtVersion.setText("v " + versionName);

		final View btnAmazonApp = findViewById(R.id.btnAmazonApp);
		final View btnTryAgain = findViewById(R.id.btnTryAgain);

		// The app button stays disabled until registration succeeds without a deep link;
		// enableAppClick, called only there, is what turns it on.
		btnAmazonApp.setEnabled(false);
		btnTryAgain.setVisibility(View.INVISIBLE);

		btnAmazonApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_core.App.sendScreen(EVENT_HOME_APP_CLICKED[0], EVENT_HOME_APP_CLICKED[1], "", _core.SessionId);

				btnAmazonApp.setBackgroundResource(R.color.transparent);

				Intent intent;
				// Registered users go to upload when no current image exists and to preview when
				// one does; unregistered users go to login.
				if (_core.IsRegistered) {
					if (_core.CurrentImage == null) {
						intent = new Intent(StartActivity.this, LooksUploadActivity.class);
					}
					else {
						intent = new Intent(StartActivity.this, LooksPreviewActivity.class);
					}
				} else {
					intent = new Intent(StartActivity.this, LooksLoginActivity.class);
				}
				startActivity(intent);

				finish();
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
			}

		});

		btnTryAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tryRegister();
			}
		});

		_progressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Touches outside cannot dismiss the spinner. Cancelling it, for example with back, logs
		// the user out and closes this screen.
		_progressDialog.setCanceledOnTouchOutside(false);
		_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				_core.logOut();
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});

		Window window = _progressDialog.getWindow();
		window.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setAttributes(lp);

		// ten taps within three seconds open the servers screen
		findViewById(R.id.btnBackdoor).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long time = System.currentTimeMillis();
				// Example: taps every 300 ms from t=0 give a count of 1 at t=0 and 10 at t=2700,
				// which opens the screen. A tenth tap at t=3000 or later instead restarts the
				// count at 1.
				if (time - _backdoorTime < 3000) {
					if (++_backdoorCount >= 10) {
						showBackdoorDialog();
					}
				} else {
					_backdoorCount = 1;
					_backdoorTime = System.currentTimeMillis();
				}
			}
		});

		disableAppClick();
	}

	private void showBackdoorDialog() {
		Intent intent = new Intent(StartActivity.this, ServersActivity.class);
		startActivity(intent);

		finish();
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
	}

	/**
	 * A permission failure while reading the device id is shown with the retry button.
	 * Registration also needs write storage permission. Without it, the request is made and the
	 * flow resumes in onRequestPermissionsResult.
	 */
	private void tryRegister() {
		Log.d(TAG, "================ tryRegister()");

		// A PermissionException here shows the retry button and a toast; DeviceId stays null, so
		// the block below is skipped.
		if (_core.DeviceId == null) {
			try {
				_core.getDeviceId(this);
			} catch (PermissionException e) {
				Log.e(TAG, "Error", e);
				handleRegisterException(e);
			}
		}

		// continue the flow
		if (_core.DeviceId != null) {
			// Registration runs only with write storage permission; otherwise a request is made
			// and the flow continues in onRequestPermissionsResult.
			if (PermissionManager.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				try {
					register();
				} catch (PermissionException ex) {
					Log.e(TAG, "Error", ex);
				}
			} else {
				// Set before the request, because the dialog makes the next onResume run.
				_isRequestingPermission = true;
				PermissionManager.requestPermission(this, WRITE_STORAGE_PERMISSION_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case WRITE_STORAGE_PERMISSION_REQUEST_CODE:
				// An empty grantResults, which happens when the request is interrupted, is treated
				// as a denial and shows the retry button.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					tryRegister();
				}
				else {
					handleRegisterException(new PermissionException("missing permission", Manifest.permission.WRITE_EXTERNAL_STORAGE));
				}
				break;
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "================ onResume()");
		super.onResume();

		// Enable AdWords Conversion Tracking Automated Usage Reporting
		AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(getApplicationContext(), getString(R.string.conversion_id));
		// Trackers are turned on here and off again in onPause.
		_core.App.activateTrackers();

		// Scales the start image from 0 to full size around its center while fading it in; the set
		// applies 1500 ms to both, and its listener does nothing.
		ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);

		AlphaAnimation alpha = new AlphaAnimation(0F, 1F);
		AnimationSet set = new AnimationSet(true);
		set.setDuration(1500);
		set.addAnimation(scale);
		set.addAnimation(alpha);
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		findViewById(R.id.imgStart).startAnimation(set);

		// Runs while the core's IsUpgradeChecked is false; each such resume starts a new task.
		if (!_core.IsUpgradeChecked) {
			_checkUpgradeTask = new CheckUpgradeTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// The thread pool executor lets this task run alongside other AsyncTasks instead
				// of queuing behind them.
				_checkUpgradeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				_checkUpgradeTask.execute();
			}
		}

		// Runs on every resume, so returning from another screen registers again; returning from the
		// permission dialog does not.
		if (_isRequestingPermission) {
			// The flag is cleared so that a later resume registers again.
			_isRequestingPermission = false;
		} else {
			tryRegister();
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving this screen with back logs the user out before the back event is sent and the
		// activity finishes.
		_core.logOut();

		_core.App.sendScreen(EVENT_BACK_CLICKED[0], EVENT_BACK_CLICKED[1], "", _core.SessionId);
		super.onBackPressed();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "================ onNewIntent()");
		super.onNewIntent(intent);

		// Replaces the stored intent so the next successful registration routes the new link's
		// data.
		setIntent(intent);
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "================ onStart()");
		super.onStart();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "================ onStop()");
		super.onStop();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "================ onPause()");
		super.onPause();

		// Pairs with activateTrackers in onResume.
		_core.App.deactivateTrackers();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "================ onDestroy()");

		_core.App.flushMixpanel();

		try {
			if (_progressDialog != null && _progressDialog.isShowing()) {
				_progressDialog.dismiss();
			}

			// A cancelled AsyncTask skips onPostExecute, so no update dialog is built on a
			// destroyed activity; failures during this cleanup are only logged.
			if (_checkUpgradeTask != null && !_checkUpgradeTask.isCancelled()) {
				_checkUpgradeTask.cancel(true);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error", ex);
		}

		super.onDestroy();
	}

	/**
	 * Calls isUpdateAvailable on a worker thread and, on the UI thread, shows a dialog that cannot
	 * be cancelled. YES opens the store listing for this package through a market URI; NO only
	 * closes the dialog.
	 */
	class CheckUpgradeTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			Log.d(TAG, "CheckUpgradeTask.onPreExecute()");
		}

		@Override
		protected void onPostExecute(Boolean isUpdateAvailable) {
			Log.d(TAG, "CheckUpgradeTask.onPostExecute()");
			if (isUpdateAvailable) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(StartActivity.this);

				alertDialogBuilder.setTitle(getString(R.string.txt_update_needed_title));
				alertDialogBuilder.setMessage(getString(R.string.txt_update_needed_message));
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
						startActivity(intent);
						dialog.cancel();
					}
				});

				alertDialogBuilder.show();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Log.d(TAG, "CheckUpgradeTask.doInBackground()");
			// Runs off the main thread; the result is delivered to onPostExecute.
			return _core.isUpdateAvailable(StartActivity.this);
		}
	}
}
