/*
 * Binds each ProductInfo to a RecyclerView row showing its image, a line built from its brand and
 * names, its price, and favorite and cart toggle buttons. Favorite and cart state live in the
 * shared TryItOnCore: each bind reads that state, and each click reads and changes it. After every
 * click, the matching badge and button views are recounted from the core. These views are passed
 * in from outside the list. Both toggles first need write-storage permission; without it, a click
 * only requests the permission and changes nothing. Each successful change sends an analytics
 * event with the product sku and the core's session id.
 */
package com.pelnezo.tryitonme.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnezo.tryitonme.ProductInfo;
import com.pelnezo.tryitonme.R;
import com.pelnezo.tryitonme.TryItOnCore;
import com.pelnezo.tryitonme.exceptions.PermissionException;
import com.pelnezo.tryitonme.permissions.PermissionManager;

import java.util.List;

public class LooksPreviewProductListAdapter extends RecyclerView.Adapter<LooksPreviewProductListAdapter.ViewHolder> {
    //region ViewHolder Inner Class
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgProduct;
        TextView txtDetails;
        TextView txtPrice;
        ImageButton btnFavoriteToggle;
        ImageButton btnCartToggle;
        View view;

        public ViewHolder(View view) {
            super(view);
            // Each view is looked up once per inflated row, so later binds of a recycled holder do
            // not search the view tree again.
            this.imgProduct = view.findViewById(R.id.imgProduct);
            this.txtDetails = view.findViewById(R.id.txtDetails);
            this.txtPrice = view.findViewById(R.id.txtPrice);
            this.btnFavoriteToggle = view.findViewById(R.id.btnFavoriteToggle);
            this.btnCartToggle = view.findViewById(R.id.btnCartToggle);
            this.view = view;
        }
    }
    //endregion

    //region Types
    public interface Callback {
        void onFavoriteClick(ProductInfo product);
        void onCartClick(ProductInfo product);
    }
    //endregion

    //region Members
    private static final String TAG = LooksPreviewProductListAdapter.class.getName();
    //endregion

    //region Constants
    private static final int WRITE_STORAGE_PERMISSION_REQUEST_CODE = 0;
    /**
     * Header button alpha: full while its list has items, semi-transparent while it is empty.
     */
    private static final float IMAGE_BUTTON_ALPHA_FULL = 1.0f;
    private static final float IMAGE_BUTTON_ALPHA_SEMI_TRANSPARENT = 0.6f;
    //endregion

    //region Analytics
    private static final String[] EVENT_PRODUCT_ADDED_TO_FAVORITES = new String[]{"LooksPreview", "Product added to favorites"};
    /**
     * Each event array holds two strings. They are passed as the first two arguments of
     * sendScreen, followed by the product sku and the core's session id.
     */
    private static final String[] EVENT_PRODUCT_REMOVED_FROM_FAVORITES = new String[]{"LooksPreview", "Product removed from favorites"};
    private static final String[] EVENT_PAINT_FAVORITE = new String[]{"LooksPreview", "Paint favorite"};
    private static final String[] EVENT_PRODUCT_ADDED_TO_CART = new String[]{"LooksPreview", "Product added to cart"};
    private static final String[] EVENT_PRODUCT_REMOVED_FROM_CART = new String[]{"LooksPreview", "Product removed from cart"};
    //endregion

    //region Properties
    private Activity _context;
    private TryItOnCore _core;
    private LayoutInflater _inflator;
    private List<ProductInfo> _products;
    /**
     * These badge and button views sit outside the list and are shared by every row, so a click in
     * any row updates them.
     */
    private TextView _txtFavoritesBadge;
    private View _btnFavorites;
    private TextView _txtCartBadge;
    private View _btnCart;
    //endregion

    public LooksPreviewProductListAdapter(Activity context, TryItOnCore core, List<ProductInfo> products, TextView txtFavoritesBadge, View btnFavorites, TextView txtCartBadge, View btnCart) {
        this._context = context;
        // The inflater is fetched once from the activity and reused for every row.
        this._inflator = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this._products = products;
        this._core = core;
        this._txtFavoritesBadge = txtFavoritesBadge;
        this._btnFavorites = btnFavorites;
        this._txtCartBadge = txtCartBadge;
        this._btnCart = btnCart;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes whenever the list is reordered.
        return position;
    }

    @Override
    public int getItemCount() {
        // Reads the caller's list directly, so changes to it show only after the adapter is
        // notified.
        return _products.size();
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single row type, so any holder can be bound to any position.
        return 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; parent is passed
        // only so the row gets matching layout params.
        View itemView = _inflator.inflate(R.layout.looks_preview_product_list_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Get the data model based on position
        final ProductInfo product = _products.get(position);

        // Load image
        if (product.photoUrl != null) {
            product.loadImage(_context, holder.imgProduct);
        } else {
            // Clears an image left on a recycled holder by an earlier product.
            holder.imgProduct.setImageDrawable(null);
        }

        // Get details string
        String details = product.superProductName;
        // Example: superProductName "Lipstick", brandName "B" and productName "Red" give "B -
        // Lipstick" and then "B - Lipstick, Red". A null or empty brand or product name leaves its
        // part out.
        if (product.brandName != null && product.brandName.length() > 0) {
            details = product.brandName + " - " + details;
        }
        if (product.productName != null && product.productName.length() > 0) {
            details += ", " + product.productName;
        }

        // Set article details text view
        holder.txtDetails.setText(details);

        // Set price text view
        String price = product.getPriceText();
        // A null price shows as empty text and hides the cart button, so such a product has no
        // cart toggle in this row.
        holder.txtPrice.setText(price != null ? price : "");
        holder.btnCartToggle.setVisibility(price != null ? View.VISIBLE : View.GONE);

        // Set the favorite button state and its click listener
        if (_core.isFavorite(_context, product.sku)) {
            holder.btnFavoriteToggle.setImageResource(R.drawable.btn_favorite_on);
        }
        else {
            holder.btnFavoriteToggle.setImageResource(R.drawable.btn_favorite_off);
        }
        // A new listener is attached on every bind and captures this product and holder, so a
        // recycled row acts on the product it now shows.
        holder.btnFavoriteToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If there is no write permission - show request permission dialog
                if (!PermissionManager.hasPermission(_context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Returns without toggling, so the user must click again once the permission
                    // is granted.
                    PermissionManager.requestPermission(_context, WRITE_STORAGE_PERMISSION_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    return;
                }

                // The current state is read from the core at click time, not from the icon.
                if (_core.isFavorite(_context, product.sku)) {
                    holder.btnFavoriteToggle.setImageResource(R.drawable.btn_favorite_off);
                    _core.removeFromFavorites(_context, product.sku);
                    _core.App.sendScreen(EVENT_PRODUCT_REMOVED_FROM_FAVORITES[0], EVENT_PRODUCT_REMOVED_FROM_FAVORITES[1], product.sku, _core.SessionId);
                } else {
                    // The icon flips, and the toast and event run, only after a successful add.
                    // addToFavorites exceptions are only logged.
                    try {
                        _core.addToFavorites(_context, product);
                        holder.btnFavoriteToggle.setImageResource(R.drawable.btn_favorite_on);
                        CustomToast.show(_context, _context.getString(R.string.txt_saved_to_favorites), false);
                        _core.App.sendScreen(EVENT_PRODUCT_ADDED_TO_FAVORITES[0], EVENT_PRODUCT_ADDED_TO_FAVORITES[1], product.sku, _core.SessionId);
                    } catch (PermissionException pe) {
                        Log.e(TAG, "Error", pe);
                    } catch (Exception ex) {
                        Log.e(TAG, "Error", ex);
                    }
                }

                // Runs after either branch, including after a failed add, so the header always
                // reflects the core's count. Example: three favorites give full alpha and badge
                // text "3". None gives alpha 0.6 and an invisible badge that still keeps its
                // layout space.
                if (!_core.isFavoritesEmpty()) {
                    _btnFavorites.setAlpha(IMAGE_BUTTON_ALPHA_FULL);
                    _txtFavoritesBadge.setVisibility(View.VISIBLE);
                    _txtFavoritesBadge.setText(String.valueOf(_core.getFavorites().size()));
                } else {
                    _btnFavorites.setAlpha(IMAGE_BUTTON_ALPHA_SEMI_TRANSPARENT);
                    _txtFavoritesBadge.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Set the cart button state and its click listener
        if (_core.isCartItem(_context, product.sku)) {
            holder.btnCartToggle.setImageResource(R.drawable.btn_cart_on);
        }
        else {
            holder.btnCartToggle.setImageResource(R.drawable.btn_cart_off);
        }
        // Same flow as the favorite button, applied to the core's cart.
        holder.btnCartToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If there is no write permission - show request permission dialog
                if (!PermissionManager.hasPermission(_context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    PermissionManager.requestPermission(_context, WRITE_STORAGE_PERMISSION_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    return;
                }

                if (_core.isCartItem(_context, product.sku)) {
                    holder.btnCartToggle.setImageResource(R.drawable.btn_cart_off);
                    _core.removeFromCart(_context, product.sku);
                    _core.App.sendScreen(EVENT_PRODUCT_REMOVED_FROM_CART[0], EVENT_PRODUCT_REMOVED_FROM_CART[1], product.sku, _core.SessionId);
                }
                else {
                    // The icon flips, and the toast and event run, only after a successful add.
                    // addToCart exceptions are only printed.
                    try {
                        _core.addToCart(_context, product);
                        holder.btnCartToggle.setImageResource(R.drawable.btn_cart_on);
                        CustomToast.show(_context, _context.getString(R.string.txt_saved_to_cart), false);
                        _core.App.sendScreen(EVENT_PRODUCT_ADDED_TO_CART[0], EVENT_PRODUCT_ADDED_TO_CART[1], product.sku, _core.SessionId);
                    } catch (PermissionException pe) {
                        Log.e(TAG, "Error", pe);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Same header refresh as for favorites, counted from the core's cart items.
                if (!_core.isCartItemsEmpty()) {
                    _btnCart.setAlpha(IMAGE_BUTTON_ALPHA_FULL);
                    _txtCartBadge.setVisibility(View.VISIBLE);
                    _txtCartBadge.setText(String.valueOf(_core.getCartItems().size()));
                } else {
                    _btnCart.setAlpha(IMAGE_BUTTON_ALPHA_SEMI_TRANSPARENT);
                    _txtCartBadge.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Lets code that holds only the row view get at the product it shows.
        holder.itemView.setTag(product);
    }
}
