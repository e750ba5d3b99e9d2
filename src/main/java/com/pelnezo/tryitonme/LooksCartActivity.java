/*
 * Cart screen that lists the products held in the shared core and lets the user remove, preview or
 * buy each one, reporting every action as an analytics event. onCreate sets up the layout, spinner
 * and home button once. onResume rebuilds the list adapter from the core's cart each time the
 * screen returns, so changes made elsewhere show up. A data-set observer closes the screen when
 * the last item is removed.
 */
package com.pelnezo.tryitonme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnezo.tryitonme.views.LooksCartListAdapter;
import com.lanletra.tofa.WalmartSDK;

import java.util.List;

public class LooksCartActivity extends Activity
{
	private static final String TAG = LooksCartActivity.class.getName();
	private static final String SCREEN_NAME = "LooksCart screen"; 
	

	/**
	 * Each array holds category then action; the sendScreen calls pass index 0 and 1 plus a label
	 * (the SKU, or empty) and the session id.
	 */
	private static final String[] EVENT_HOME_CLICKED = new String[] { "LooksCart", "Home clicked" };
	private static final String[] EVENT_BACK_CLICKED = new String[] { "LooksCart", "Back clicked" };
	private static final String[] EVENT_PRODUCT_REMOVED_FROM_CART = new String[] { "LooksCart", "Product removed" };
	private static final String[] EVENT_PAINT_PRODUCT = new String[] { "LooksCart", "Product clicked" };
	private static final String[] EVENT_BUY_CLICKED = new String[] { "LooksCart", "Buy clicked" };
	
	private volatile List<String> _productUrls;
	private volatile int _taskCount;
	private TextView _txtResultCount;
	private ProgressDialog _progressDialog;
	private TryItOnCore _core;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		WalmartSDK.initialize(this);
		
		setContentView(R.layout.activity_looks_cart);
		
		_core = TryItOnCore.getInstance(this);
		
		_core.App.sendScreen(SCREEN_NAME);
		
		//-------- init ------------
		//Customize Progress bar
		_progressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_progressDialog.setCanceledOnTouchOutside(false);
		//------ progress dialog ----------------
		_progressDialog.setCancelable(false);
		//-----------
	
		
		findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_core.App.sendScreen(EVENT_HOME_CLICKED[0], EVENT_HOME_CLICKED[1], "", _core.SessionId);
				
				Intent intent = new Intent(LooksCartActivity.this, StartActivity.class);
				// NEW_TASK with CLEAR_TASK drops every screen in the task, so the start screen
				// becomes the only one. The log-out runs after it is started, and then this screen
				// finishes.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
				
				_core.logOut();
				
				finish();				
			}
		});

		_txtResultCount = findViewById(R.id.txtResultCount);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		_core.restartAppIfTimeout(this);

		ListView lvCartItems = findViewById(R.id.lstCartItems);
		
		if (!_core.isCartItemsEmpty())
		{
			List<ProductInfo> items = _core.getCartItems();

			// Shows the count; for example, 3 items give "3 Products".
			_txtResultCount.setText(items.size() + " Products");
			
			final BaseAdapter adapter = new LooksCartListAdapter(this, items, new LooksCartListAdapter.CartListener() {
				
				@Override
				public void deleteProduct(ProductInfo product) {
					_core.removeFromCart(LooksCartActivity.this, product.sku);
					
					_core.App.sendScreen(EVENT_PRODUCT_REMOVED_FROM_CART[0],
							EVENT_PRODUCT_REMOVED_FROM_CART[1], product.sku, _core.SessionId);
					
					// The count is reread from the core after the removal, so removing one of 3
					// items shows "2 Products".
					_txtResultCount.setText(_core.getCartItems().size() + " Products");
				}

				@Override
				public void selectProduct(ProductInfo product) {
					_core.App.sendScreen(EVENT_PAINT_PRODUCT[0],
							EVENT_PAINT_PRODUCT[1], product.sku, _core.SessionId);
					
					// CLEAR_TOP with SINGLE_TOP reuses an existing preview screen and drops
					// anything above it instead of stacking a new one. The SKU travels in the
					// "ScanSku" extra, and this screen then finishes.
					Intent intent = new Intent(LooksCartActivity.this, LooksPreviewActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("ScanSku", product.sku);
					startActivity(intent);
					finish();	
				}

				@Override
				public void buyProduct(ProductInfo product) {
					_core.App.sendScreen(EVENT_BUY_CLICKED[0],
							EVENT_BUY_CLICKED[1], product.sku, _core.SessionId);
					// The chosen item is passed through the core rather than as an intent extra,
					// and it is set before the product screen starts.
					_core.setSelectedCartItem(product);
				    Intent intent = new Intent(LooksCartActivity.this, LooksCartProductActivity.class);
				    startActivity(intent);
				    overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);	
				}
			});

			adapter.registerDataSetObserver(new DataSetObserver()
			{
				@Override
				public void onChanged()
				{
					super.onChanged();
					
					// Runs on every adapter change, but the screen closes only once the cart is
					// empty, using the mirror of the slide-in animation.
					if (_core.isCartItemsEmpty())
					{
						overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
						LooksCartActivity.this.finish();						
					}
				}
			});
		
			lvCartItems.setAdapter(adapter);
		}
		else
			_txtResultCount.setText("0 Products");
	}	
	
	@Override
	public void onBackPressed()
	{
		// The back event is logged before the default handling finishes the screen.
		_core.App.sendScreen(EVENT_BACK_CLICKED[0], EVENT_BACK_CLICKED[1], "", _core.SessionId); 
		
		super.onBackPressed();
	}

}
