/*
 * Shows the saved coupon list held by the shared core object and lets the user view or redeem each
 * entry. The list adapter wraps the core's coupon list. Tapping a row opens its image, while a
 * long press records the row position and launches the scanner. When the scanner returns
 * RESULT_OK, onActivityResult looks that position up again, asks the core to remove the coupon and
 * notifies the adapter, whose observer closes the screen once the list is empty. The Home button
 * instead restarts at StartActivity and logs out.
 */
package com.pelnezo.tryitonme;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.pelnezo.tryitonme.views.CouponListAdapter;

/**
 * Lists saved coupons. Tapping one shows its image; a long press starts the scanner, and a
 * successful scan result removes that coupon.
 */
public class CouponActivity extends Activity {
	// region Fields

	private final static int SCAN_REQUEST = 0;

	private final static int HANDLER_SUCCESS = 0;
	private final static int HANDLER_ERROR = 1;
	private final static int HANDLER_REMOVE_COUPON = 2;
	private final static String TAG = CouponActivity.class.getName();
	private static final String SCREEN_NAME = "Coupons screen";
	private static final String[] EVENT_HOME_CLICKED = { "Coupons", "Home clicked" };

	private TryItOnCore 	_core;
	/**
	 * Row position chosen by the last tap or long press; -1 means none yet, and onActivityResult
	 * ignores a scan result while it is still -1.
	 */
	private int _selectedIndex = -1;
	private Handler _handler = new Handler();

	// endregion

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon);

		_core = TryItOnCore.getInstance(this);
		_core.App.sendScreen(SCREEN_NAME);

		findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_core.App.sendScreen(EVENT_HOME_CLICKED[0], EVENT_HOME_CLICKED[1], "", _core.SessionId);

				Intent startIntent = new Intent(CouponActivity.this, StartActivity.class);
				// NEW_TASK with CLEAR_TASK makes StartActivity the root of a fresh task, so Back
				// cannot return to this screen.
				startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(startIntent);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
				_core.logOut();
				finish();
			}
		});

		final ListView list = findViewById(R.id.lstCoupons);

		// With no saved coupons no adapter or listeners are attached, so the list stays empty and
		// nothing can be redeemed.
		if (_core.SavedCoupons != null && !_core.SavedCoupons.isEmpty()) {
			BaseAdapter adapter = new CouponListAdapter(this, _core.SavedCoupons);
			// BaseAdapter calls this observer from notifyDataSetChanged, which onActivityResult
			// triggers after each removal.
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					super.onChanged();

					// Close the screen once the last coupon is gone
					if (_core.SavedCoupons == null || _core.SavedCoupons.isEmpty()) {
						overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
						finish();
					}
				}
			});
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					_selectedIndex = position;

					CouponInfo coupon = (CouponInfo) list.getItemAtPosition(position);
					if (coupon.image != null && coupon.image.uri != null) {
						_core.showImageDialog(CouponActivity.this, coupon.image.uri);
					} else {
						Log.d("Coupon", "========= None");
					}
				}
			});
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// A long press redeems the coupon: the scan's result removes it.
					_selectedIndex = position;
					startActivityForResult(new Intent(CouponActivity.this, LooksScannerActivity.class), SCAN_REQUEST);
					return true;
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		_core.restartAppIfTimeout(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d(TAG, "========== onActivityResult = " + requestCode);
		switch (requestCode) {
			case SCAN_REQUEST:
				if (resultCode == Activity.RESULT_OK && _selectedIndex >= 0) {
					Log.d(TAG, "Scanned OK");

					ListView lstCoupons = findViewById(R.id.lstCoupons);
					// Looks the coupon up by the stored position, so the list order has to stay
					// the same between the long press and the result.
					CouponInfo coupon = (CouponInfo) lstCoupons.getItemAtPosition(_selectedIndex);

					_core.removeFromCoupons(this, coupon);

					BaseAdapter adapter = (BaseAdapter) lstCoupons.getAdapter();
					adapter.notifyDataSetChanged();
				} else if (resultCode == Activity.RESULT_CANCELED) {
					Log.d(TAG, "Coupon scan unsuccessful");
				}
				break;
		}
	}
}
