/*
 * Shows the user's chosen photo, uploads it on a background thread at once, and asks the user to
 * confirm it together with skin, eye and hair colors before the upload is confirmed with the
 * server. The upload thread and the UI thread race: the upload thread sets _uploadFinished or
 * _uploadError, and closeColorsDialog sets _userColorPickerFinished, and whichever side then sees
 * both done acts on the outcome, with _uploadOutcomeTaken letting only one of them confirm or
 * report. Every result returns to the UI thread as a message to _handler, which shows a toast and
 * moves to another screen, mostly through closeActivity. Back or cancelling the progress dialog
 * sets _uploadCanceled, which stops the upload thread from confirming later.
 */
package com.pelnezo.tryitonme;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.pelnezo.tryitonme.exceptions.DetectionException;
import com.pelnezo.tryitonme.exceptions.ServerException;
import com.pelnezo.tryitonme.exceptions.SessionTimeoutException;
import com.pelnezo.tryitonme.service.dto.EyeColorDTO;
import com.pelnezo.tryitonme.service.dto.HaircolorDTO;
import com.pelnezo.tryitonme.service.dto.SkinColorDTO;
import com.pelnezo.tryitonme.views.CustomToast;
import com.pelnezo.tryitonme.views.EyeColorListAdapter;
import com.pelnezo.tryitonme.views.HairColorListAdapter;
import com.pelnezo.tryitonme.views.SkinColorListAdapter;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.ClientProtocolException;

public class LooksUploadConfirmActivity extends Activity {
	public static final String TAG = LooksUploadConfirmActivity.class.getName();
	
	private static final long UPLOAD_TIMEOUT_MILLISECONDS = 1000*30;
	/**
	 * Message codes for _handler. HANDLER_ERROR and the fallback path of HANDLER_DETECTION_ERROR
	 * read a string resource id from arg1, and HANDLER_DETECTION_ERROR also reads the
	 * DetectionException from obj.
	 */
	private static final int HANDLER_ERROR = 1;
	private static final int HANDLER_DETECTION_ERROR = 2;
	private static final int HANDLER_UPLOAD_SUCCESS = 3;
	private static final int HANDLER_UPLOAD_CANCEL = 4;
	private static final int HANDLER_SESSION_TIMEOUT_ERROR = 5;
	private static final int HANDLER_DECODE_FILE_FAILED = 6;

	///////////////////////////////////////////////////////////////////////////
	// Private Members
	///////////////////////////////////////////////////////////////////////////
	private ProgressDialog _progressDialog;
	private Dialog _colorsDialog;
	private TryItOnCore _core;
	
	/**
	 * These flags are written on one thread and read on another (UI thread, upload thread, timer
	 * callback), so they are volatile to make each write visible to the other side.
	 */
	private volatile boolean _userConfirmed = false;
	private volatile boolean _uploadFinished = false;
	private volatile boolean _uploadCanceled = false;
	private volatile boolean _uploadError = false;
	private volatile boolean _userColorPickerFinished = false;
	/**
	 * Taken by whichever of the upload thread and closeColorsDialog acts on the upload's outcome
	 * (confirms it or reports its error), so that only one of them does.
	 */
	private final AtomicBoolean _uploadOutcomeTaken = new AtomicBoolean(false);
	
	/**
	 * Selected color ids; null means nothing chosen yet. They start from _core.ImageBefore when it
	 * has a matching entry and change on list taps; Accept refuses to close until all three are
	 * set.
	 */
	private Short _selectedSkinColorId = null;
	private Short _selectedEyeColorId = null;
	private Integer _selectedHairColorId = null;
	
	private RecyclerView _lstSkinColors;
	private RecyclerView _lstEyeColors;
	private RecyclerView _lstHairColor;

	/**
	 * A new Timer is created on each Use click that already has all three colors; onDestroy
	 * cancels the current one.
	 */
	private Timer _timer;
	/**
	 * The timer task closes the dialog only while this is true; Edit colors and closeColorsDialog
	 * clear it.
	 */
	private volatile boolean _closeColorsDialogOnTimeout = false;
	
	private static final String SCREEN_NAME = "Looks Pick another photo / Use this photo screen";
	/**
	 * Each pair's two elements are passed as the first two arguments of sendScreen, with an empty
	 * string and the session id after them.
	 */
	private static final String[] EVENT_HOME_CLICKED = { "Looks Pick another photo / Use this photo", "Home clicked" };
	private static final String[] EVENT_PICK_ANOTHER_CLICKED = { "Looks Pick another photo / Use this photo", "Pick another photo button clicked" };
	private static final String[] EVENT_USE_PHOTO_CLICKED = { "Looks Pick another photo / Use this photo", "Use this photo button clicked" };
	private static final String[] EVENT_PROCESSING_OK = { "Looks Pick another photo / Use this photo", "Processing ok" };
	private static final String[] EVENT_PROCESSING_ERROR = { "Looks Pick another photo / Use this photo", "Processing error" };
	
	///////////////////////////////////////////////////////////////////////////
	// Handler
	///////////////////////////////////////////////////////////////////////////
	private Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "Handle message number " + msg.what);
			// Runs on the main thread, because the Handler is built during activity construction
			// there; so every branch may touch views and start activities.
			switch(msg.what) {
			case HANDLER_ERROR:
				CustomToast.show(LooksUploadConfirmActivity.this, getString(msg.arg1), true);
				closeActivity();
				break;
			// A session timeout returns to StartActivity and clears the task instead of going
			// through closeActivity.
			case HANDLER_SESSION_TIMEOUT_ERROR:
				CustomToast.show(LooksUploadConfirmActivity.this, getString(R.string.txt_session_timeout_error), true);
				Intent intent = new Intent(LooksUploadConfirmActivity.this, StartActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
				break;
			case HANDLER_DECODE_FILE_FAILED:
				CustomToast.show(LooksUploadConfirmActivity.this, getString(R.string.txt_decode_file_failed), true);
				closeActivity();
				break;
			case HANDLER_DETECTION_ERROR:
				// obj is set only by confirmUpload's DetectionException catch, so this cast
				// matches that sender.
				DetectionException dex = (DetectionException)msg.obj;
				
				// With tryEyePins, the flow moves to LooksUploadEyePinsActivity, forwarding
				// ScanSku; otherwise the server's uiMessage is shown when non-empty, else the
				// string resource in arg1.
				if ( dex.tryEyePins ) {
					Intent eyePinsIntent = new Intent(LooksUploadConfirmActivity.this, LooksUploadEyePinsActivity.class);
					eyePinsIntent.putExtra("ScanSku", getIntent().getStringExtra("ScanSku"));
					eyePinsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(eyePinsIntent);
					overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
				} else {
					if ( dex.uiMessage != null && !dex.uiMessage.isEmpty() ) {
						CustomToast.show(LooksUploadConfirmActivity.this, dex.uiMessage, true);
					} else {
						CustomToast.show(LooksUploadConfirmActivity.this, getString(msg.arg1), true);						
					}
					closeActivity();
				}
				break;
			case HANDLER_UPLOAD_SUCCESS:
				CustomToast.show(LooksUploadConfirmActivity.this, getString(R.string.txt_upload_success), true);
				closeActivity();
				break;
			case HANDLER_UPLOAD_CANCEL:
				CustomToast.show(LooksUploadConfirmActivity.this, getString(R.string.txt_upload_cancel), true);
				closeActivity();
				break;
			}
		}
	};
	
	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "*********** OnDestroy");
		
		// Dismissing open dialogs before the window goes away avoids leaking their windows, and
		// cancelling the timer keeps its task from closing the dialog after destroy.
		if ( _colorsDialog != null ) {
			_colorsDialog.dismiss();
		}
		
		if ( _timer != null ) {
			_timer.cancel();
		}
		
		if ( _progressDialog != null ) {
			_progressDialog.dismiss();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "*********** OnCreate");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_looks_upload_confirm);
		
		
		// _core is a shared instance that holds the images, color lists, session and upload calls
		// used throughout this screen.
		_core = TryItOnCore.getInstance(this);
		_core.App.sendScreen(SCREEN_NAME);
		
		final View home = findViewById(R.id.btnHome);
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After starting StartActivity in a fresh task, the session is logged out and this
				// activity finished.
				_core.App.sendScreen(EVENT_HOME_CLICKED[0], EVENT_HOME_CLICKED[1], "", _core.SessionId);
				
				Intent intent = new Intent(LooksUploadConfirmActivity.this, StartActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
				
				_core.logOut();
				finish();
			}
		});
		
		//////////////////////////////////////////////////////////////////////
		// Decode image to display
		//////////////////////////////////////////////////////////////////////
		try {
			// The small copy of the original image is decoded from its file path and rotated by
			// its stored angle; for example an angle of 90 on a 400x300 bitmap yields a 300x400
			// bitmap.
			ImageInfo imgInfo = _core.OriginalImageSmall;
			ImageView imgUser = this.findViewById(R.id.imgUser);
			
			Bitmap bmp = BitmapFactory.decodeFile(imgInfo.uri.getPath());
			
			// decodeFile returns null when it cannot decode, so that case is turned into an
			// exception and takes the same failure path as any other.
			if ( bmp == null ) {
				throw new Exception("Could not decode file");
			}

			int angle = imgInfo.angle;
            if (angle != 0) {
                Matrix m = new Matrix();
                m.postRotate(angle);
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, false);
            }

			imgUser.setImageBitmap(bmp);
		}
		catch ( Exception ex ) {
			// The message is handled only after onCreate returns, and returning here skips the
			// upload thread, both dialogs and every button except Home.
			Message msg = new Message();
			msg.what = HANDLER_DECODE_FILE_FAILED;
			_handler.sendMessage(msg);
			return;
		}
		
		//////////////////////////////////////////////////////////////////////
		// Init progress dialog
		//////////////////////////////////////////////////////////////
		
		_progressDialog = new ProgressDialog(LooksUploadConfirmActivity.this,
				R.style.ProgressDialogTheme);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		// Touching outside does not cancel, but back while the spinner shows does: that sets
		// _uploadCanceled so the upload thread will not confirm, and posts the cancel message.
		_progressDialog.setCanceledOnTouchOutside(false);
		_progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Log.d(TAG, "Upload confirm canceled");
						_uploadCanceled = true;
						
						Message msg = new Message();
						msg.what = HANDLER_UPLOAD_CANCEL;
						_handler.sendMessage(msg);
						
						if ( _progressDialog.isShowing() ) {
							_progressDialog.dismiss();
						}
					}
				});
		
		//////////////////////////////////////////////////////////////
		// Pick another photo button
		//////////////////////////////////////////////////////////////
		View btnAnother = findViewById(R.id.btnAnother);
		btnAnother.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_core.App.sendScreen(EVENT_PICK_ANOTHER_CLICKED[0], EVENT_PICK_ANOTHER_CLICKED[1], "", _core.SessionId);

				// Restarts the photo picker in a fresh task, which also removes this activity.
				Intent intent = new Intent(LooksUploadConfirmActivity.this, LooksUploadActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
			}
		});

		
		///////////////////////////////////////////////////////////////////////////////
		// Start the upload
		///////////////////////////////////////////////////////////////////////////////
		Runnable uploadTask = new Runnable() {
			@Override
			public void run() {
				try {
					Log.d(TAG, "============== Start uploadPhoto =======");
					_core.uploadPhoto(LooksUploadConfirmActivity.this);
					Log.d(TAG, "============== End uploadPhoto =======");
					
					// Written before _userColorPickerFinished is read here, while
					// closeColorsDialog writes its flag before reading this one, so at least one
					// side sees both flags and acts.
					_uploadFinished = true;
					
					// Confirming needs both the color picker closed and the Use press, with no
					// cancel; the compareAndSet keeps closeColorsDialog from also confirming.
					// confirmUpload then runs on this background thread.
					if ( _userColorPickerFinished && _userConfirmed && !_uploadCanceled && _uploadOutcomeTaken.compareAndSet(false, true) ) {
						confirmUpload();
					}
				} catch (Exception e) {
					Log.d(TAG, "============== uploadPhoto Exception =======", e);
					// Written before the check below, in the same order as _uploadFinished above,
					// so that closeColorsDialog sees the error if this thread does not report it.
					_uploadError = true;
					
					// Reported here only if the color dialog was already closed. Otherwise
					// closeColorsDialog reports it when it closes.
					if ( _userColorPickerFinished && _userConfirmed && !_uploadCanceled && _uploadOutcomeTaken.compareAndSet(false, true) ) {
						Message msg = new Message();
						msg.what = HANDLER_ERROR;
						msg.arg1 = R.string.txt_detection_error;
						_handler.sendMessage(msg);
					}
				}
			}
		};
		
		Thread uploadThread = new Thread(uploadTask);
		uploadThread.start();
		
		///////////////////////////////////////////////////////////////////////////////
		// Init the colors dialog
		///////////////////////////////////////////////////////////////////////////////
		_colorsDialog = new Dialog(this, R.style.Theme_IAPTheme);
		_colorsDialog.setContentView(R.layout.color_picker_view);
		_colorsDialog
				.getWindow()
				.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
		_colorsDialog.setCancelable(false);
		
		// The dialog has two frames: a summary of the chosen colors, and the lists for editing
		// them; Use, Edit and the timer switch between them.
		final ViewGroup frameSelectedColors = _colorsDialog.findViewById(R.id.frameSelectedColors);
		final ViewGroup frameEditColors = _colorsDialog.findViewById(R.id.frameEditColors);

		final ImageView imgSelectedSkinColor = _colorsDialog.findViewById(R.id.imgSelectedSkinColor);
		final ImageView imgSelectedEyeColor = _colorsDialog.findViewById(R.id.imgSelectedEyeColor);
		final ImageView imgSelectedHairColor = _colorsDialog.findViewById(R.id.imgSelectedHairColor);
		
		_lstSkinColors = _colorsDialog.findViewById(R.id.lstSkinColors);
		_lstEyeColors = _colorsDialog.findViewById(R.id.lstEyeColors);
		_lstHairColor = _colorsDialog.findViewById(R.id.lstHairColors);

		Button btnEditColors = _colorsDialog.findViewById(R.id.btnEditColors);
		Button btnAccept = _colorsDialog.findViewById(R.id.btnAccept);
		
		// Default skin color
		if ( _core.ImageBefore != null ) {
			if ( _core.ImageBefore.SkinColorID != null ) {
				for ( ColorInfo ci : _core.SkinColors ) {
					if ( ci.ID == _core.ImageBefore.SkinColorID.shortValue() ) {
						_selectedSkinColorId = (short)ci.ID;
						
				        Picasso.with(this)
					        .load(ci.PhotoUrl)
					        .into(imgSelectedSkinColor);
				        
						break;
					}
				}
			}
		}
		
		// Default Eye color
		if ( _core.ImageBefore != null ) {
			if ( _core.ImageBefore.EyeColorID != null ) {
				for ( ColorInfo ci : _core.EyeColors ) {
					if ( ci.ID == _core.ImageBefore.EyeColorID.shortValue() ) {
						_selectedEyeColorId = (short)ci.ID;
						
				        Picasso.with(this)
					        .load(ci.PhotoUrl)
					        .into(imgSelectedEyeColor);
				        
						break;
					}
				}
			}
		}
		
		// Default Hair color
		if ( _core.ImageBefore != null ) {
			if ( _core.ImageBefore.HairColorID != null ) {
				for ( ColorInfo ci : _core.HairColors ) {
					if ( ci.ID == _core.ImageBefore.HairColorID.intValue() ) {
						_selectedHairColorId = ci.ID;
						
				        Picasso.with(this)
					        .load(ci.PhotoUrl)
					        .into(imgSelectedHairColor);
				        
						break;
					}
				}
			}
		}
		
		// Moves to the editing lists and stops a pending timer from closing the dialog under the
		// user.
		btnEditColors.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frameEditColors.setVisibility(View.VISIBLE);
				frameSelectedColors.setVisibility(View.GONE);
				
				_closeColorsDialogOnTimeout = false;
			}
		});

		// Checks skin, then eye, then hair, and shows a toast for the first one missing; only with
		// all three set does the dialog close.
		btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( _selectedSkinColorId == null ) {
					CustomToast.show(LooksUploadConfirmActivity.this, getString(R.string.txt_select_skin_color), false);
				} else if ( _selectedEyeColorId == null ) {
					CustomToast.show(LooksUploadConfirmActivity.this, getString(R.string.txt_select_eye_color), false);
				} else if ( _selectedHairColorId == null ) {
					CustomToast.show(LooksUploadConfirmActivity.this, getString(R.string.txt_select_hair_color), false);
				} else {
					closeColorsDialog();
				}
			}
		});
		
		
		//////////////////////////////////////////////////////////////
		// Init color lists
		//////////////////////////////////////////////////////////////
		
		GridLayoutManager glm = new GridLayoutManager(this, 2, LinearLayoutManager.HORIZONTAL, false);
		_lstSkinColors.setLayoutManager(glm);
		
		LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		_lstEyeColors.setLayoutManager(llm);

		// A new manager is made for the hair list because a LayoutManager can belong to only one
		// RecyclerView.
		llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		_lstHairColor.setLayoutManager(llm);
		
		Log.d(TAG, "SkinColors: " + _core.SkinColors.size());
		Log.d(TAG, "EyeColors: " + _core.EyeColors.size());
		Log.d(TAG, "HairColors: " + _core.HairColors.size());

		
		// Each adapter's callback only stores the tapped item's id in the matching field, which
		// Accept and confirmUpload read later.
		_lstSkinColors.setAdapter(new SkinColorListAdapter(this, _core.SkinColors,  
				new SkinColorListAdapter.ColorSelectedListener() {
				@Override
				public void onColorSelected(SkinColorDTO item) {
					_selectedSkinColorId = (short)item.ID;						
				}
			}));

		_lstEyeColors.setAdapter(new EyeColorListAdapter(this, _core.EyeColors, 
				new EyeColorListAdapter.ColorSelectedListener() {						
				@Override
				public void onColorSelected(EyeColorDTO item) {
					_selectedEyeColorId = (short)item.ID;						
				}
			}));
		
		_lstHairColor.setAdapter(new HairColorListAdapter(this, _core.HairColors, 
				new HairColorListAdapter.ColorSelectedListener() {						
				@Override
				public void onColorSelected(HaircolorDTO item) {
					_selectedHairColorId = item.ID;						
				}
			}));
		
		//////////////////////////////////////////////////////////////
		// Use photo button
		/////////////////////////////////////////////////////////////
		final View usePhoto = findViewById(R.id.btnUse);
		usePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_core.App.sendScreen(EVENT_USE_PHOTO_CLICKED[0], EVENT_USE_PHOTO_CLICKED[1], "", _core.SessionId);
				// Set before anything else, as the upload thread requires it before confirming on
				// its own.
				_userConfirmed = true;
				
				// With all three colors known the summary is shown and a 3 second timer closes the
				// dialog unless the user edits; the Timer runs on its own thread, so closing is
				// moved onto the UI thread. Otherwise the lists are shown.
				if ( _selectedSkinColorId != null && _selectedEyeColorId != null && _selectedHairColorId != null ) {
					frameSelectedColors.setVisibility(View.VISIBLE);
					frameEditColors.setVisibility(View.GONE);
					
					_closeColorsDialogOnTimeout = true;
					_timer = new Timer();
					_timer.schedule(new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if ( _closeColorsDialogOnTimeout ) {
										closeColorsDialog();
									}
								}
							});
						}
					}, 3*1000);
				} else {
					frameEditColors.setVisibility(View.VISIBLE);
					frameSelectedColors.setVisibility(View.GONE);
				}

				// When recommendation mode is off the dialog is skipped and closeColorsDialog runs
				// at once, so the selected ids, possibly null, go to confirmUpload as they are.
				if ( _core.RecommendationModeEnabled ) {
					_colorsDialog.show();
				} else {
					closeColorsDialog();
				}
			}
		});
	}
	
	/**
	 * Marks color picking finished and either reports an earlier upload error, confirms at once,
	 * or shows progress until the upload thread confirms or reports its error.
	 */
	private void closeColorsDialog() {
		// Written before _uploadFinished and _uploadError are read below, matching the upload
		// thread's order so at least one side sees both.
		_userColorPickerFinished = true;
		// The dialog closes once: a pending 3 second timer must not close it again.
		_closeColorsDialogOnTimeout = false;
		
		// An upload that already failed is reported here, unless the upload thread has already
		// taken the outcome.
		if ( _uploadError && _uploadOutcomeTaken.compareAndSet(false, true) ) {
			Log.d(TAG, "========= _uploadError");
			Message msg = new Message();
			msg.what = HANDLER_ERROR;
			msg.arg1 = R.string.txt_detection_error;
			_handler.sendMessage(msg);
		} else {
			// With the outcome already taken by the upload thread, progress shows until it ends.
			if ( _uploadFinished && _uploadOutcomeTaken.compareAndSet(false, true) ) {
				Log.d(TAG, "========= _uploadFinished");
				
	    		// Progress shows while confirmUpload runs on a new thread, since it makes server
	    		// calls that throw IOException and must stay off the UI thread.
	    		_progressDialog.show();
	
				Runnable confirmTask = new Runnable() {
					@Override
					public void run() {
						confirmUpload();
					}
				};
				
				Thread confirmThread = new Thread(confirmTask);
				confirmThread.start();
			} else {
	        	// The upload is still running, or the upload thread has taken the outcome: the
	        	// spinner stays until its success or error message reaches closeActivity, which
	        	// dismisses it.
	        	Log.d(TAG, "========= _progressDialog.show()");
	    		_progressDialog.show();
			}
		}
		
		_colorsDialog.dismiss();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		
		_core.restartAppIfTimeout(this);
	}
	
	@Override
	public void onBackPressed() {
		// super is not called, so back does not finish the activity itself; the flag stops a later
		// confirm, and the cancel message navigates away, while the upload itself keeps running.
		_uploadCanceled = true;
		
		Message msg = new Message();
		msg.what = HANDLER_UPLOAD_CANCEL;
		_handler.sendMessage(msg);
	}


	///////////////////////////////////////////////////////////////////////////
	// Methods
	///////////////////////////////////////////////////////////////////////////
	private void closeActivity() {
		// Called on the main thread from every handler branch but the session timeout, so the
		// spinner is dismissed before leaving.
		if(_progressDialog != null && _progressDialog.isShowing()) {
			_progressDialog.dismiss();
		}

		
		Intent intent;
		
		// Returns to the preview screen when an earlier image exists, otherwise to the photo
		// picker; ScanSku is forwarded, and the flags start a fresh task that removes this
		// activity.
		if ( _core.ImageBefore != null ) {
			intent = new Intent(this, LooksPreviewActivity.class);
		} else {
			intent = new Intent(this, LooksUploadActivity.class);
		}
		intent.putExtra("ScanSku", getIntent().getStringExtra("ScanSku"));
		
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
	}

	private void confirmUpload() {
		// Runs off the UI thread (the upload thread or confirmThread) and sends the selected
		// colors with the confirmation. Success posts HANDLER_UPLOAD_SUCCESS; a session timeout
		// and a DetectionException get their own codes, and any other failure posts HANDLER_ERROR
		// with the detection error string.
		Message msg = new Message();
		boolean ok = false;
		
		try {
			_core.confirmUploadedPhoto(LooksUploadConfirmActivity.this, false, _selectedSkinColorId, _selectedEyeColorId, _selectedHairColorId);
			ok = true;
			
			Log.d(TAG, "Upload confirmed");
			msg.what = HANDLER_UPLOAD_SUCCESS;
		}
		catch (InterruptedException ex) {
			Log.e(TAG, "Error", ex);
			msg.what = HANDLER_ERROR;
			msg.arg1 = R.string.txt_detection_error;
		} catch (ClientProtocolException ex) {
			Log.e(TAG, "Error", ex);
			msg.what = HANDLER_ERROR;
			msg.arg1 = R.string.txt_detection_error;
		} catch (IOException ex) {
			Log.e(TAG, "Error", ex);
			msg.what = HANDLER_ERROR;
			msg.arg1 = R.string.txt_detection_error;
		} catch (ServerException ex) {
			Log.e(TAG, "Error", ex);
			msg.what = HANDLER_ERROR;
			msg.arg1 = R.string.txt_detection_error;
		} catch (SessionTimeoutException ex) {
			Log.e(TAG, "Error", ex);
			msg.what = HANDLER_SESSION_TIMEOUT_ERROR;
			msg.arg1 = R.string.txt_session_timeout_error;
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
		
		// The ok or error analytics event is sent before the message is posted, so it is recorded
		// whichever branch the handler takes.
		if ( ok ) {
			_core.App.sendScreen(EVENT_PROCESSING_OK[0], EVENT_PROCESSING_OK[1], "", _core.SessionId);
		} else {
			_core.App.sendScreen(EVENT_PROCESSING_ERROR[0], EVENT_PROCESSING_ERROR[1], "", _core.SessionId);
		}
		
		_handler.sendMessage(msg);
	}
}
