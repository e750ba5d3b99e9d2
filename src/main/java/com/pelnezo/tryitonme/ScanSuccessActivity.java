package com.pelnezo.tryitonme;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows its layout and then finishes on its first onResume, so it closes as soon as it reaches the
 * foreground.
 */
public class ScanSuccessActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_success);
	}

	@Override
	protected void onResume() {
		super.onResume();
		closeActivity();
	}
	
	private void closeActivity() {
		finish();
	}

}
