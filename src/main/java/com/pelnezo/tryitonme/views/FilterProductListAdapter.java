/*
 * Backs a product grid in the search filters, where each row shows price, image, a details line
 * built from brand, product type and name, and three buttons. The paint button passes the row's
 * product and position to the OnPaintListener. The favorite and cart buttons first check
 * write-storage permission, then toggle membership through TryItOnCore, swap the row icon, show a
 * toast on add, send an analytics event, and refresh the host screen's badge and button alpha from
 * the core's current counts. The product list is held by reference, so the caller's changes appear
 * after notifyDataSetChanged.
 */
package com.pelnezo.tryitonme.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnezo.tryitonme.ProductInfo;
import com.pelnezo.tryitonme.R;
import com.pelnezo.tryitonme.TryItOnCore;
import com.pelnezo.tryitonme.exceptions.PermissionException;
import com.pelnezo.tryitonme.permissions.PermissionManager;

import java.util.List;

/**
 * Adapter for displaying a list of products for search filters.
 *
 */
public class FilterProductListAdapter extends BaseAdapter {
    private static final String TAG = FilterProductListAdapter.class.getName();
	/**
	 * Alpha for the host's favorites or cart button when the core reports that list empty;
	 * IMAGE_BUTTON_ALPHA_FULL is used when it has items.
	 */
	private static final float IMAGE_BUTTON_ALPHA_SEMI_TRANSPARENT = 0.6f;
	private static final float IMAGE_BUTTON_ALPHA_FULL = 1.0f;
    /**
     * Passed to PermissionManager when write-storage permission is missing; that click only
     * requests permission and toggles nothing, so the user must tap again once it is granted.
     */
    private static final int WRITE_STORAGE_PERMISSION_REQUEST_CODE = 0;

	/**
	 * Looks up the row's child views once, when the row is inflated, and is stored as the row's
	 * tag for reuse.
	 */
	static class ViewHolder {
	    ImageView imgProduct;
	    TextView txtDetails;
	    TextView txtPrice;
	    ImageButton btnFavoriteToggle;
		ImageButton btnCartToggle;
		Button btnPaint;

		public ViewHolder(View view) {
			imgProduct = view.findViewById(R.id.imgProduct);
			txtDetails = view.findViewById(R.id.txtDetails);
			txtPrice = view.findViewById(R.id.txtPrice);
			btnFavoriteToggle = view.findViewById(R.id.btnFavoriteToggle);
			btnCartToggle = view.findViewById(R.id.btnCartToggle);
			btnPaint = view.findViewById(R.id.btnPaint);
		}
	}

	/**
	 * Paint listener.
	 */
	public interface OnPaintListener {
		/**
		 * position is the row position in the list.
		 */
		void paintProduct(ProductInfo product, int position);
	}

	// Analytics events
	private static final String[] EVENT_PRODUCT_CLICKED = { "LooksProducts", "Product clicked" };
	/**
	 * Each event array holds two strings that become the first two sendScreen arguments, followed
	 * by the product sku and the core's session id.
	 */
	private static final String[] EVENT_PRODUCT_ADDED_TO_FAVORITES = { "LooksProducts", "Product added to favorites" };
	private static final String[] EVENT_PRODUCT_REMOVED_FROM_FAVORITES = { "LooksProducts", "Product removed from favorites" };
	private static final String[] EVENT_PRODUCT_ADDED_TO_CART = { "LooksProducts", "Product added to cart" };
	private static final String[] EVENT_PRODUCT_REMOVED_FROM_CART = { "LooksProducts", "Product removed from cart" };

	private Activity _context;
	private LayoutInflater _inflator;
	private List<ProductInfo> _products;
	private TryItOnCore _core;
	/**
	 * Badge and button views belong to the host screen; this adapter only updates them after a
	 * favorite or cart click.
	 */
	private TextView _txtFavoritesBadge;
	private View _btnFavorites;
	private TextView _txtCartBadge;
	private View _btnCart;
	/**
	 * May be null, in which case paint clicks do nothing.
	 */
	private OnPaintListener _onPaintListener;

	/**
	 * Constructor.
	 */
	public FilterProductListAdapter(Activity context,
			List<ProductInfo> products,
			TryItOnCore core,
			TextView txtFavoritesBadge,
			View btnFavorites,
			TextView txtCartBadge,
			View btnCart,
			OnPaintListener onPaintListener) {
		super();
		_context = context;
		_inflator = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_products = products;
		_core = core;
		_txtFavoritesBadge = txtFavoritesBadge;
		_btnFavorites = btnFavorites;
		_txtCartBadge = txtCartBadge;
		_btnCart = btnCart;
		_onPaintListener = onPaintListener;
	}

	@Override
	public int getCount() {
	    // A null list counts as zero rows, which also makes isEmpty return true.
	    return (_products != null) ? _products.size() : 0;
	}

	@Override
	public Object getItem(int i) {
	    // No null or range check here, so callers must pass a position below getCount.
	    return _products.get(i);
	}

	@Override
	public long getItemId(int i) {
	    return i;
	}

	@Override
	public View getView(final int i, View view, ViewGroup viewGroup) {
	    View rowView = view;

	    if (rowView == null) {
	        rowView = _inflator.inflate(R.layout.product_grid_item, null);
	        ViewHolder holder = new ViewHolder(rowView);
	        rowView.setTag(holder);
	    }

    	// The tag is set whenever this adapter inflates a row, so any recycled view passed back is
    	// expected to carry a ViewHolder.
    	final ViewHolder holder = (ViewHolder)rowView.getTag();

    	if (_products != null &&
    		i < _products.size() &&
    		_products.get(i) != null) {
	    	final ProductInfo product = _products.get(i);

	    	// price
	    	String s = product.getPriceText();
	    	holder.txtPrice.setText((s != null) ? s : "");
	    	// A product with no price text gets no cart toggle, so it cannot be added to the cart
	    	// from this row.
	    	holder.btnCartToggle.setVisibility((s != null) ? View.VISIBLE : View.GONE);

		    // image
	    	if (product.photoUrl != null)
	    		product.loadImage(_context, holder.imgProduct);
	    	else
	    		holder.imgProduct.setImageDrawable(null);

	    	// product type
	    	s = product.superProductName;

	    	// name
	    	if (product.brandName != null &&
	    		product.brandName.length() > 0)
	    		s = product.brandName + " - " + s;

	    	// With brand "B", type "T" and name "N" the line reads "B - T, N"; with no brand it
	    	// reads "T, N".
	    	if (product.productName != null &&
	    		product.productName.length() > 0)
	    		s += ", " + product.productName;

	    	holder.txtDetails.setText(s);

	    	// paint
	    	holder.btnPaint.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		    		// Uses the product and position captured at bind time; the listener is
		    		// replaced on every bind, so a recycled row reports its current product.
		    		if (_onPaintListener != null)
		    			_onPaintListener.paintProduct(product, i);
				}
			});

	    	// favorites
	    	if (_core.isFavorite(_context, product.sku))
	    		holder.btnFavoriteToggle.setImageResource(R.drawable.btn_favorite_on);
	    	else
	    		holder.btnFavoriteToggle.setImageResource(R.drawable.btn_favorite_off);

	    	holder.btnFavoriteToggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Permission is checked on every click, not at bind time, since the user may
					// revoke it while the list is shown.
					if (!PermissionManager.hasPermission(_context, Manifest.permission.WRITE_EXTERNAL_STORAGE))
						PermissionManager.requestPermission(_context, WRITE_STORAGE_PERMISSION_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
					else {
						// Membership is read from the core at click time rather than from the
						// icon, so the icon is corrected if the two differ.
						if (_core.isFavorite(_context, product.sku)) {
							holder.btnFavoriteToggle.setImageResource(R.drawable.btn_favorite_off);
							_core.removeFromFavorites(_context, product.sku);

							_core.App.sendScreen(EVENT_PRODUCT_REMOVED_FROM_FAVORITES[0], EVENT_PRODUCT_REMOVED_FROM_FAVORITES[1], product.sku, _core.SessionId);
						}
			    		else {
			    			// The icon, toast and analytics event follow only when addToFavorites
			    			// succeeds; an exception is only logged.
			    			try {
				    			_core.addToFavorites(_context, product);

				    			holder.btnFavoriteToggle.setImageResource(R.drawable.btn_favorite_on);

				    			CustomToast.show(_context, _context.getString(R.string.txt_saved_to_favorites), false);

				    			_core.App.sendScreen(EVENT_PRODUCT_ADDED_TO_FAVORITES[0], EVENT_PRODUCT_ADDED_TO_FAVORITES[1], product.sku, _core.SessionId);
			    			}
			    			catch (PermissionException e) {
			    				Log.e(TAG, "Error", e);
			    			}
			    			catch (Exception e) {
			    				Log.e(TAG, "Error", e);
			    			}
		    			}

						// Runs after either branch, including a failed add, so the badge always
						// shows the core's count; e.g. three favorites show "3" at full alpha.
						if (!_core.isFavoritesEmpty()) {
							_btnFavorites.setAlpha(IMAGE_BUTTON_ALPHA_FULL);
							_txtFavoritesBadge.setVisibility(View.VISIBLE);
							_txtFavoritesBadge.setText(String.valueOf(_core.getFavorites().size()));
						}
						else {
							_btnFavorites.setAlpha(IMAGE_BUTTON_ALPHA_SEMI_TRANSPARENT);
							_txtFavoritesBadge.setVisibility(View.INVISIBLE);
						}
					}
				}
			});

	    	// cart
	    	if (_core.isCartItem(_context, product.sku))
	    		holder.btnCartToggle.setImageResource(R.drawable.btn_cart_on);
	    	else
	    		holder.btnCartToggle.setImageResource(R.drawable.btn_cart_off);

	    	holder.btnCartToggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!PermissionManager.hasPermission(_context, Manifest.permission.WRITE_EXTERNAL_STORAGE))
						PermissionManager.requestPermission(_context, WRITE_STORAGE_PERMISSION_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
					else {
						// Mirrors the favorites toggle, but against the core's cart list.
						if (_core.isCartItem(_context, product.sku)) {
							holder.btnCartToggle.setImageResource(R.drawable.btn_cart_off);
							_core.removeFromCart(_context, product.sku);

							_core.App.sendScreen(EVENT_PRODUCT_REMOVED_FROM_CART[0], EVENT_PRODUCT_REMOVED_FROM_CART[1], product.sku, _core.SessionId);
						}
			    		else {
			    			try {
				    			_core.addToCart(_context, product);

				    			holder.btnCartToggle.setImageResource(R.drawable.btn_cart_on);

								CustomToast.show(_context, _context.getString(R.string.txt_saved_to_cart), false);

								_core.App.sendScreen(EVENT_PRODUCT_ADDED_TO_CART[0], EVENT_PRODUCT_ADDED_TO_CART[1], product.sku, _core.SessionId);
			    			}
			    			catch (PermissionException e) {
			    				Log.e(TAG, "Error", e);
			    			}
			    			catch (Exception e) {
								e.printStackTrace();
			    			}
		    			}

						// Same badge refresh as for favorites, using the cart item count.
						if (!_core.isCartItemsEmpty()) {
							_btnCart.setAlpha(IMAGE_BUTTON_ALPHA_FULL);
							_txtCartBadge.setVisibility(View.VISIBLE);
							_txtCartBadge.setText(String.valueOf(_core.getCartItems().size()));
						}
						else {
							_btnCart.setAlpha(IMAGE_BUTTON_ALPHA_SEMI_TRANSPARENT);
							_txtCartBadge.setVisibility(View.INVISIBLE);
						}
					}
				}
			});
    	}
    	else {
    		// clear the view
    		holder.imgProduct.setImageDrawable(null);
	    	// The text, price, image and buttons are cleared so a recycled row shows and acts on no
	    	// stale product.
	    	holder.txtDetails.setText(null);
	    	holder.txtPrice.setText(null);
	    	// Hiding the cart toggle keeps it from being tapped, so its listener is not cleared.
	    	holder.btnCartToggle.setVisibility(View.GONE);
	    	holder.btnFavoriteToggle.setOnClickListener(null);
	    	holder.btnPaint.setOnClickListener(null);
    	}

	    return rowView;
	}

	@Override
	public int getItemViewType(int i) {
	    return 0;
	}

	@Override
	public int getViewTypeCount() {
	    return 1;
	}

	@Override
	public boolean isEmpty() {
	    // Goes through getCount, so a null product list also counts as empty.
	    return getCount() == 0;
	}

}
