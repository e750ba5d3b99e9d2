/*
 * Builds the rows of a favourites list for an AdapterView, reusing recycled rows through the
 * ViewHolder kept in each row's tag. Each row shows the product image and a detail line, and
 * passes delete and paint taps to an OnFavoriteClickListener. A cart toggle, shown only for priced
 * products, adds the product to or removes it from the cart through the shared TryItOnCore and
 * sends an event. It then refreshes a cart button and count badge that sit outside the list and
 * are shared by every row. Toggling needs the external-storage write permission; without it, a tap
 * only requests that permission.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnezo.tryitonme.ProductInfo;
import com.pelnezo.tryitonme.R;
import com.pelnezo.tryitonme.TryItOnCore;
import com.pelnezo.tryitonme.exceptions.PermissionException;
import com.pelnezo.tryitonme.permissions.PermissionManager;

import java.util.List;

public class LooksFavoriteListAdapter extends BaseAdapter {
    private static final String TAG = LooksFavoriteListAdapter.class.getName();
    private static final String[] EVENT_PRODUCT_REMOVED_FROM_FAVORITES = new String[]{"LooksFavorites", "Product removed from favorites"};
    private static final String[] EVENT_PAINT_FAVORITE = new String[]{"LooksFavorites", "Paint favorite"};
    private static final String[] EVENT_PRODUCT_ADDED_TO_CART = new String[]{"LooksFavorites", "Product added to cart"};
    private static final String[] EVENT_PRODUCT_REMOVED_FROM_CART = new String[]{"LooksFavorites", "Product removed from cart"};
    private static final int WRITE_STORAGE_PERMISSION_REQUEST_CODE = 0;

    /**
     * Alpha of the outside cart button while the cart is empty; full alpha is used once the cart
     * holds any item.
     */
    private static final float IMAGE_BUTTON_ALPHA_SEMI_TRANSPARENT = 0.6f;
    private static final float IMAGE_BUTTON_ALPHA_FULL = 1.0f;

    private Activity _context;
    private LayoutInflater _inflator;
    private List<ProductInfo> _products;
    private TryItOnCore _core;
    /**
     * The cart badge and cart button are views outside the list; the toggle in every row updates
     * them.
     */
    private TextView _txtCartBadge;
    private View _btnCart;
    private OnFavoriteClickListener _favoriteClickListener;

    public LooksFavoriteListAdapter(Activity context, List<ProductInfo> products, TextView txtCartBadge, View btnCart, OnFavoriteClickListener favoriteClickListener) {
        _context = context;
        _inflator = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _products = products;
        _core = TryItOnCore.getInstance(context);
        _txtCartBadge = txtCartBadge;
        _btnCart = btnCart;
        _favoriteClickListener = favoriteClickListener;
    }

    public interface OnFavoriteClickListener {
        void favoriteClicked(ProductInfo product);

        void favoriteDeleted(ProductInfo product);
    }

    @Override
    public int getCount() {
        return _products.size();
    }

    @Override
    public Object getItem(int i) {
        return _products.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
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
        return _products.isEmpty();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A row is inflated only when no recycled view is passed in. A recycled row keeps its
        // holder in its tag, so every field below must be set again for the new product.
        if (view == null) {
            view = _inflator.inflate(R.layout.looks_favorite_list_item, null);
            view.setTag(new ViewHolder(view));
        }

        final ViewHolder holder = (ViewHolder) view.getTag();
        final ProductInfo product = (ProductInfo) getItem(i);

        if (product != null) {
            String priceString = product.getPriceText();
            // With no price text the cart toggle is removed from the layout (GONE), so only priced
            // products can be added to the cart from here.
            holder.btnCartToggle.setVisibility(priceString != null ? View.VISIBLE : View.GONE);
            if (product.photoUrl != null) {
                product.loadImage(_context, holder.imgProduct);
            } else {
                holder.imgProduct.setImageDrawable(null);
            }

            // The detail line follows the same scheme as the cart list. For example, brand "Brand"
            // with line "Line" and no product name gives "Brand - Line".
            String details = product.superProductName;
            if (product.brandName != null && product.brandName.length() > 0) {
                details = product.brandName + " - " + details;
            }
            if (product.productName != null && product.productName.length() > 0) {
                details = details + ", " + product.productName;
            }
            holder.txtDetails.setText(details);


            holder.btnFavoriteDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete is passed on only when a listener exists. The refresh afterwards
                    // redraws the rows from the backing list.
                    if (_favoriteClickListener != null) {
                        _favoriteClickListener.favoriteDeleted(product);
                        notifyDataSetChanged();
                    }
                }
            });
            holder.btnPaintFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_favoriteClickListener != null) {
                        _favoriteClickListener.favoriteClicked(product);
                    }
                }
            });

            // The icon shows cart membership when the row is bound. The click handler checks
            // membership again, so the toggle follows the core's current cart and not the icon.
            if(_core.isCartItem(_context, product.sku)){
                holder.btnCartToggle.setImageResource(R.drawable.btn_cart_on);
            }else{
                holder.btnCartToggle.setImageResource(R.drawable.btn_cart_off);
            }

            holder.btnCartToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without the write permission the tap only asks for it and returns, leaving
                    // the cart unchanged. The user has to tap again once the permission is
                    // granted.
                    if (! PermissionManager.hasPermission(_context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        PermissionManager.requestPermission(_context, WRITE_STORAGE_PERMISSION_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        return;
                    }

                    // Cart membership decides the direction of the toggle: a product already in
                    // the cart is removed, and any other product is added.
                    if(_core.isCartItem(_context, product.sku)) {
                        holder.btnCartToggle.setImageResource(R.drawable.btn_cart_off);
                        _core.removeFromCart(_context, product.sku);
                        _core.App.sendScreen(EVENT_PRODUCT_REMOVED_FROM_CART[0], EVENT_PRODUCT_REMOVED_FROM_CART[1], product.sku, _core.SessionId);
                    }else{
                        // A failure from addToCart is only logged. The on icon, the toast and the
                        // added event follow only a successful add.
                        try {
                            _core.addToCart(_context, product);
                            holder.btnCartToggle.setImageResource(R.drawable.btn_cart_on);
                            CustomToast.show(_context, _context.getString(R.string.txt_saved_to_cart), false);
                            _core.App.sendScreen(EVENT_PRODUCT_ADDED_TO_CART[0], EVENT_PRODUCT_ADDED_TO_CART[1], product.sku, _core.SessionId);
                        } catch (PermissionException e) {
                            Log.e(TAG, "Error", e);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The badge and button are refreshed after both paths, counting the core's
                    // cart and not this list. With 2 cart items the button is at full alpha and
                    // the badge reads "2". With none, the button drops to 0.6 alpha and the badge
                    // is hidden (INVISIBLE) but keeps its space in the layout.
                    if (!_core.isCartItemsEmpty()) {
                        _btnCart.setAlpha(IMAGE_BUTTON_ALPHA_FULL);
                        _txtCartBadge.setVisibility(View.VISIBLE);
                        _txtCartBadge.setText(String.valueOf(_core.getCartItems().size()));
                    }else{
                        _btnCart.setAlpha(IMAGE_BUTTON_ALPHA_SEMI_TRANSPARENT);
                        _txtCartBadge.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }

        return view;
    }

    /**
     * Holds the row's child views, found once at inflation and kept in the row's tag so recycled
     * rows skip the lookups.
     */
    static class ViewHolder {
        ImageView imgProduct;
        TextView txtDetails;
        ImageButton btnFavoriteDelete;
        ImageButton btnCartToggle;
        View btnPaintFavorite;

        public ViewHolder(View view) {
            imgProduct = view.findViewById(R.id.imgProduct);
            txtDetails = view.findViewById(R.id.txtDetails);
            btnFavoriteDelete = view.findViewById(R.id.btnFavoriteDelete);
            btnPaintFavorite = view.findViewById(R.id.btnPaintFavorite);
            btnCartToggle = view.findViewById(R.id.btnCartToggle);
        }
    }
}
