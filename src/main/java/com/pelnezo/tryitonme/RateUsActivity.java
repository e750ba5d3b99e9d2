/*
 * Rating screen that logs a screen view and waits for a tap. Ratings 1 and 2 open an email chooser
 * for feedback, and ratings 3 to 5 open the app's store page. Both mark the user as having rated,
 * then log out and close. The home button returns to a fresh start screen, and back logs out on a
 * separate thread.
 */
package com.pelnezo.tryitonme;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.pelnezo.tryitonme.views.CustomToast;

public class RateUsActivity extends Activity {

	private static final String SCREEN_NAME = "RateUs screen";
    private static final String TAG = RateUsActivity.class.getName();
    /**
     * Each event array holds the category and the action passed to sendScreen.
     */
    private static final String[] EVENT_HOME_CLICKED = { "RateUs", "Home clicked" };
    private static final String[] EVENT_RATE_CLICKED = { "RateUs", "Rate clicked" };
    private TryItOnCore _core;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rate_us);
		
        _core = TryItOnCore.getInstance(this);
		
		_core.App.sendScreen(SCREEN_NAME);
		
		findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The empty label separates a home click from rating clicks, which send their star
				// count as the label.
				_core.App.sendScreen(EVENT_HOME_CLICKED[0], EVENT_HOME_CLICKED[1], "", _core.SessionId);
                Intent intent = new Intent(RateUsActivity.this, StartActivity.class);
                // Clearing the task makes StartActivity the only screen left, so back cannot
                // return here after logout.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
                _core.logOut();
                finish();
			}
		});
		
		findViewById(R.id.ratingBar1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_core.App.sendScreen(EVENT_RATE_CLICKED[0], EVENT_RATE_CLICKED[1], "1", _core.SessionId);
				lowRating(view);
			}
		});
		
		findViewById(R.id.ratingBar2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_core.App.sendScreen(EVENT_RATE_CLICKED[0], EVENT_RATE_CLICKED[1], "2", _core.SessionId);
				lowRating(view);
			}
		});

		findViewById(R.id.ratingBar3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_core.App.sendScreen(EVENT_RATE_CLICKED[0], EVENT_RATE_CLICKED[1], "3", _core.SessionId);
				highRating();
			}
		});

		findViewById(R.id.ratingBar4).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_core.App.sendScreen(EVENT_RATE_CLICKED[0], EVENT_RATE_CLICKED[1], "4", _core.SessionId);
				highRating();
			}
		});

		findViewById(R.id.ratingBar5).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_core.App.sendScreen(EVENT_RATE_CLICKED[0], EVENT_RATE_CLICKED[1], "5", _core.SessionId);
				highRating();
			}
		});
	}
	
	private void highRating() {
		_core.setUserRatedApp(this);
		// The market scheme opens the store app. When no app handles it, the catch falls back to
		// the store web page.
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
		}		
        _core.logOut();
		finish();
	}
	
	private void lowRating(View view) {
		_core.setUserRatedApp(this);
		Intent intent = new Intent (Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to email apps.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@shop.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, "TryItOn App");
		intent.putExtra(Intent.EXTRA_TEXT, "Hi, I Have some comments about TryItOn App:\n1. ");
		try {
		   startActivity(Intent.createChooser(intent, "Send us your comments..."));
		} catch (ActivityNotFoundException ex) {
			Log.e(TAG, "Error", ex);
			CustomToast.show(this, getString(R.string.txt_email_client_not_installed_error), true);
		} catch (Exception ex) {
			Log.e(TAG, "Error", ex);
		}
		_core.logOut();
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Logout runs off the UI thread, and the activity closes without waiting for it to finish.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				_core.logOut();
			}
		});
		thread.start();
		super.onBackPressed();
	}

}
