package com.pelnezo.tryitonme;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.pelnezo.tryitonme.views.CustomToast;

/**
 * Shows the Amazon page of a product (extra "ProductUrl") and adds the product to the Amazon cart
 * there, telling the user the outcome.
 */
public class LooksWebActivity extends Activity {
	private static final String TAG = LooksWebActivity.class.getName();
	private static final String SCREEN_NAME = "LooksWeb screen";

	private TryItOnCore _core;

	/**
	 * The core may report the same page twice (its own timeout, then the page), so the user is told
	 * once.
	 */
	private volatile boolean _reported = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_looks_web);

		_core = TryItOnCore.getInstance(this);
		_core.App.sendScreen(SCREEN_NAME);

		String url = getIntent().getStringExtra("ProductUrl");
		WebView web = findViewById(R.id.webProduct);

		_core.addProductToCart(this, url, web, new TryItOnCore.AddToCartCallback() {
			@Override
			public void onAdded(String url) {
				Log.d(TAG, "Added to cart: " + url);
				report(R.string.txt_added_to_amazon_cart, false);
			}

			@Override
			public void onException(Exception ex) {
				Log.e(TAG, "Error", ex);
				report(R.string.txt_add_to_amazon_cart_error, true);
			}
		});
	}

	/**
	 * The callback can come from a timer thread, so the message is shown on the UI thread.
	 */
	private void report(final int messageId, final boolean isError) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!_reported) {
					_reported = true;
					CustomToast.show(LooksWebActivity.this, getString(messageId), isError);
				}
			}
		});
	}
}
