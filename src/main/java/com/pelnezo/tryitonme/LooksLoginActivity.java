/*
 * Offers three ways to register before the looks flow goes on: a Facebook login, an email typed
 * into a form that replaces the email button and description, or skipping with no identity. Each
 * path stores its email and Facebook profile JSON in _email and _facebookLoginResponse, then calls
 * register. That method starts TryItOnCore.registerAsync and shows a progress dialog. Success
 * opens the upload or preview screen and finishes this one; failures become Messages for _handler,
 * which shows a toast and dismisses the dialog. The stored fields let onRequestPermissionsResult
 * repeat the last attempt with the same inputs.
 */
package com.pelnezo.tryitonme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.pelnezo.tryitonme.exceptions.NoInternetConnectionException;
import com.pelnezo.tryitonme.exceptions.PermissionException;
import com.pelnezo.tryitonme.exceptions.ServerException;
import com.pelnezo.tryitonme.exceptions.SessionTimeoutException;
import com.pelnezo.tryitonme.views.CustomToast;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LooksLoginActivity extends Activity {

	private static final String TAG = LooksLoginActivity.class.getName();

	private static final String SCREEN_NAME = "LooksLogin screen";
	/**
	 * Each pair is passed as the first two arguments of App.sendScreen, followed by an empty value
	 * and the session id.
	 */
	private static final String[] EVENT_HOME_CLICKED = new String[]{"LooksLogin", "Home clicked"};
	private static final String[] EVENT_BACK_CLICKED = new String[]{"LooksLogin", "Back clicked"};
	private static final String[] EVENT_EMAIL_CLICKED = new String[]{"LooksLogin", "Email clicked"};
	private static final String[] EVENT_FACEBOOK_CLICKED = new String[]{"LooksLogin", "Facebook clicked"};
	private static final String[] EVENT_LATER_CLICKED = new String[]{"LooksLogin", "Skip clicked"};

	/**
	 * All three codes get the same handling in onRequestPermissionsResult: register is called
	 * again with the stored fields.
	 */
	private static final int EMAIL_WRITE_STORAGE_PERMISSION_REQUEST_CODE = 1;
    private static final int FACEBOOK_WRITE_STORAGE_PERMISSION_REQUEST_CODE = 0;
    private static final int LATER_WRITE_STORAGE_PERMISSION_REQUEST_CODE = 2;

	/**
	 * Message what values read by _handler: HANDLER_ERROR carries a string resource id in arg1,
	 * and HANDLER_CUSTOM_ERROR carries a display string in obj.
	 */
	private static final int HANDLER_ERROR = 1;
	private static final int HANDLER_SHOW_UPLOAD = 3;
	private static final int HANDLER_SHOW_WALKTHROUGH = 4;
	private static final int HANDLER_CUSTOM_ERROR = 5;
	private static final int HANDLER_SHOW_LOGIN = 6;

	private TryItOnCore _core;
	private CallbackManager _facebookCallbackManager;
	/**
	 * Pretty-printed Facebook profile JSON, or null for email and skip registrations; kept with
	 * _email so a permission result can retry the same registration.
	 */
	private String _facebookLoginResponse;
	private ProgressDialog _progressDialog;
	private Animation _showEmail;
	private Animation _hideEmail;
	private Animation _showButton;
	private Animation _hideButton;

	private Animation _showDescription;

	private Animation _hideDescription;

	/**
	 * Email of the pending registration: taken from the form or the Facebook profile, or null when
	 * the user skips.
	 */
	private String _email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_looks_login);

		this._core = TryItOnCore.getInstance(this);
		this._core.App.sendScreen(SCREEN_NAME);

		findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				_core.App.sendScreen(EVENT_HOME_CLICKED[0], EVENT_HOME_CLICKED[1],"", _core.SessionId);

				Intent intent = new Intent(LooksLoginActivity.this, StartActivity.class);
				// NEW_TASK with CLEAR_TASK drops every activity of the task, so StartActivity
				// becomes its only screen and back cannot return here.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);

				// The core is logged out only after the new screen has been started; finish then
				// closes this instance.
				_core.logOut();

				finish();
			}
		});

		final View frameEmail = findViewById(R.id.frameEmail);
		final View btnEmail = findViewById(R.id.btnEmailLogin);
		final View frameDescription = findViewById(R.id.frameDescription);
		// Starting state: the email form is hidden but still takes layout space, while the email
		// button and description are shown.
		frameEmail.setVisibility(View.INVISIBLE);
		btnEmail.setVisibility(View.VISIBLE);
		frameDescription.setVisibility(View.VISIBLE);

		_showEmail = new ScaleAnimation(1f, 1f, 0f, 1f);
		_showEmail.setDuration(100);
		_showEmail.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				frameEmail.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		_hideEmail = new ScaleAnimation(1f, 1f, 1f, 0f);
		_hideEmail.setDuration(100);
		_hideEmail.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				frameEmail.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		_showButton = new ScaleAnimation(1f, 1f, 0f, 1f);
		_showButton.setDuration(100);
		_showButton.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				btnEmail.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		_hideButton = new ScaleAnimation(1f, 1f, 1f, 0f);
		_hideButton.setDuration(100);
		_hideButton.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				btnEmail.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		_showDescription = new ScaleAnimation(1f, 1f, 0f, 1f);
		_showDescription.setDuration(100);
		_showDescription.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				frameDescription.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		_hideDescription = new ScaleAnimation(1f, 1f, 1f, 0f);
		_hideDescription.setDuration(100);
		_hideDescription.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				frameDescription.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		// The manager only receives login results through onActivityResult, which forwards them to
		// it.
		_facebookCallbackManager = CallbackManager.Factory.create();

		LoginManager.getInstance().registerCallback(_facebookCallbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(final LoginResult loginResult) {
						// After a successful login, the Graph me request fetches the profile with
						// the access token; the fields it returns are limited by the parameters
						// set below.
						GraphRequest request = GraphRequest.newMeRequest(
								loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
									@Override
									public void onCompleted(JSONObject object,
															GraphResponse response) {

										try {
											_email = object.getString("email");

											// toString(2) indents the JSON by two spaces per
											// level, and this text is what register sends as the
											// Facebook response.
											_facebookLoginResponse = object.toString(2);
										} catch (JSONException ex) {
											Log.e(TAG, "Error", ex);
										}

										try {
											register(_email, _facebookLoginResponse);
										} catch (PermissionException ex) {
											Log.e(TAG, "Error", ex);
										}

									}
								});
						Bundle parameters = new Bundle();
						parameters.putString("fields", "id,name,email,first_name,last_name,age_range,link,gender,locale,picture");
						request.setParameters(parameters);
						request.executeAsync();
					}

					@Override
					public void onCancel() {
						Log.d(TAG, "onCancel()");
					}

					@Override
					public void onError(FacebookException exception) {
						// Cancel only logs, while an error also tells the user that the Facebook
						// connection failed.
						Log.e(TAG, "Error", exception);

						CustomToast.show(LooksLoginActivity.this, getString(R.string.txt_facebook_not_connected), false);
					}
				});

		findViewById(R.id.btnFacebookLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				_core.App.sendScreen(EVENT_FACEBOOK_CLICKED[0], EVENT_FACEBOOK_CLICKED[1],"", _core.SessionId);

				// Opens the Facebook login. Its result comes back through onActivityResult to the
				// callback registered above.
				LoginManager.getInstance().logInWithReadPermissions(LooksLoginActivity.this, Arrays.asList("public_profile", "email"));
			}
		});

		findViewById(R.id.btnEmailLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEmail();
			}
		});

		findViewById(R.id.btnEmailLoginSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				_core.App.sendScreen(EVENT_EMAIL_CLICKED[0], EVENT_EMAIL_CLICKED[1],"", _core.SessionId);

				CharSequence email = ((TextView) findViewById(R.id.txtEmail)).getText();

				// The whole text must match Patterns.EMAIL_ADDRESS, so an empty field or text with
				// spaces around the address shows the format toast and sends nothing.
				if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
					CustomToast.show(LooksLoginActivity.this, getString(R.string.txt_email_wrong_format), false);
					return;
				}

				_email = email.toString();
				// Cleared so that a later permission retry registers by email instead of repeating
				// an earlier Facebook attempt.
				_facebookLoginResponse = null;
				try {
					register(_email, null);
				} catch (PermissionException ex) {
					Log.e(TAG, "Error", ex);
				}
			}
		});

		findViewById(R.id.btnLater).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				_core.App.sendScreen(EVENT_LATER_CLICKED[0], EVENT_LATER_CLICKED[1],"", _core.SessionId);

				// Both are cleared, so the skip path and any retry of it register with no email
				// and no Facebook data.
				_email = null;
				_facebookLoginResponse = null;
				try {
					register(null, null);
				} catch (PermissionException ex) {
					Log.e(TAG, "Error", ex);
				}
			}
		});

		// The dialog is built once here and shown by every register call. It is dismissed by
		// _handler on failure, or by onDestroy after success finishes the activity.
		_progressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		_progressDialog.setCanceledOnTouchOutside(false);

		//just for dialog alignment
		Window window = _progressDialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams wlp = window.getAttributes();
		// With bottom gravity, y lifts the dialog 150 pixels above the bottom edge.
		wlp.y = 50 * 3;
		window.setAttributes(wlp);

	}

	@Override
	public void onBackPressed() {

		_core.App.sendScreen(EVENT_BACK_CLICKED[0], EVENT_BACK_CLICKED[1],"", _core.SessionId);

		// Back first closes an open email form and restores the button and description; only when
		// the form is not visible does it leave the screen.
		if (findViewById(R.id.frameEmail).getVisibility() == View.VISIBLE) {
			hideEmail();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Switches straight to the form without animation. The button and description become GONE, so
	 * they take no layout space while the form is shown.
	 */
	private void showEmail() {
		final View frameEmail = findViewById(R.id.frameEmail);
		final View btnEmail = findViewById(R.id.btnEmailLogin);
		final View frameDescription = findViewById(R.id.frameDescription);

		frameEmail.setVisibility(View.VISIBLE);
		btnEmail.setVisibility(View.GONE);
		frameDescription.setVisibility(View.GONE);
	}

	/**
	 * Reverses showEmail. Here the form becomes GONE, whereas onCreate starts it as INVISIBLE;
	 * onBackPressed treats both as not visible.
	 */
	private void hideEmail() {
		final View frameEmail = findViewById(R.id.frameEmail);
		final View btnEmail = findViewById(R.id.btnEmailLogin);
		final View frameDescription = findViewById(R.id.frameDescription);

		frameEmail.setVisibility(View.GONE);
		btnEmail.setVisibility(View.VISIBLE);
		frameDescription.setVisibility(View.VISIBLE);

	}

	/**
	 * Starts registration with the given identity, where either value or both may be null, then
	 * shows the progress dialog; the callback methods decide what happens next.
	 */
	private void register(final String email, final String facebookLoginResponse) throws PermissionException {

		_core.registerAsync(this, true, email, facebookLoginResponse, new TryItOnCore.RegisterCallback() {

				@Override
				public void onRegisterSuccess(ImageInfo image) {

					Log.d(TAG, "========== onRegisterSuccess");

					// Set on the shared core instance before leaving, so other screens that use
					// the same instance see the registration.
					_core.IsRegistered = true;

					// The Facebook response is checked first, and Facebook registrations also
					// carry an email, so they show the Facebook toast. A skip registration has
					// both values null and shows no toast.
					if (facebookLoginResponse != null) {
						CustomToast.show(LooksLoginActivity.this, getString(R.string.txt_facebook_connected), false);
					} else if (email != null) {
						CustomToast.show(LooksLoginActivity.this, getString(R.string.txt_email_connected), false);
					}

					Intent intent;
					// Without a current image the user goes to upload; with one, the user goes
					// straight to preview.
					if (_core.CurrentImage == null) {
						intent = new Intent(LooksLoginActivity.this, LooksUploadActivity.class);
					} else {
						intent = new Intent(LooksLoginActivity.this, LooksPreviewActivity.class);
					}
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);

					// Finishing also leads to onDestroy, which dismisses the progress dialog that
					// this success path never closes.
					finish();

					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
								}

				@Override
				public void onRegisterException(Exception ex) {

					Log.e(TAG, "Error", ex);
					Log.d(TAG, "========== onRegisterException");

					// Maps the failure to a toast. For example, a ServerException with a uiMessage
					// shows that text as it is. One with a null or empty uiMessage shows the
					// generic register error, and so does any exception type not listed.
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
					} else {
						msg.what = HANDLER_ERROR;
						msg.arg1 = R.string.txt_register_error;
					}
					// Errors go through _handler, which also dismisses the progress dialog.
					_handler.sendMessage(msg);
				}
			});

		_progressDialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (_progressDialog != null && _progressDialog.isShowing()) {
				_progressDialog.dismiss();
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error", ex);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case FACEBOOK_WRITE_STORAGE_PERMISSION_REQUEST_CODE:
            case EMAIL_WRITE_STORAGE_PERMISSION_REQUEST_CODE:
            case LATER_WRITE_STORAGE_PERMISSION_REQUEST_CODE:
                // Empty grantResults, as when the request is interrupted, counts as a denial and
                // only shows the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					try {
						// Repeats the last attempt with the values stored by the Facebook, email
						// or skip path.
						register(_email, _facebookLoginResponse);
					} catch (PermissionException ex) {
						Log.e(TAG, "Error", ex);
					}
				} else{
					CustomToast.show(this, getString(R.string.txt_need_permission_write_external_storage), false);
				}

				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, the Facebook login callback registered in onCreate would never
		// run.
		_facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Bound to the looper of the thread that creates the activity, the main thread, so toasts and
	 * dialog changes happen there.
	 */
	private Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HANDLER_ERROR:
					CustomToast.show(LooksLoginActivity.this, getString(msg.arg1), true);
					break;
				case HANDLER_CUSTOM_ERROR:
					CustomToast.show(LooksLoginActivity.this, (String) msg.obj, true);
					break;
			}

			// Dismisses the dialog for every message, including what values that show no toast.
			if (_progressDialog != null && _progressDialog.isShowing()) {
				_progressDialog.dismiss();
			}

		}
	};

}
