/*
 * Builds the rows of a cart list for an AdapterView from a list of ProductInfo. Each row shows the
 * product image, a detail line made from brand, product-line and product names, and a price with a
 * buy button when price text exists. Delete, paint and buy taps are passed to the CartListener
 * with the row's product. Only delete also calls notifyDataSetChanged, so the rows are rebuilt
 * from the backing list after the listener has acted. The product list is held by reference, so
 * the count and the rows follow the caller's list.
 */
package com.pelnezo.tryitonme.views;

import android.app.Activity;
import android.content.Context;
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

import java.util.List;

public class LooksCartListAdapter extends BaseAdapter {
    private static final String TAG = LooksCartListAdapter.class.getName();
    private static final String[] EVENT_PRODUCT_ADDED_TO_CART = new String[]{"LooksCart", "Product added to cart"};
    private static final String[] EVENT_PRODUCT_REMOVED_FROM_CART = new String[]{"LooksCart", "Product removed from cart"};
    private static final String[] EVENT_PAINT_CART_ITEM = new String[]{"LooksCart", "Paint cart item"};
    private static final String[] EVENT_BUY_CLICKED = new String[]{"LooksCart", "Buy clicked"};

    private Activity _context;
    private LayoutInflater _inflator;
    private List<ProductInfo> _products;
    private CartListener _cartListener;
    private TryItOnCore _core;

    public LooksCartListAdapter(Activity context, List<ProductInfo> products, CartListener cartListener) {
        _context = context;
        _inflator = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _products = products;
        _cartListener = cartListener;
        _core = TryItOnCore.getInstance(context);
    }

    /**
     * Callbacks for the three row buttons; each receives the product of the row that was tapped.
     */
    public interface CartListener {
        void deleteProduct(ProductInfo product);

        void selectProduct(ProductInfo product);

        void buyProduct(ProductInfo product);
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
        // The position doubles as the id, so an item's id changes when an earlier item is removed.
        return i;
    }

    /**
     * Every item uses the same single row layout.
     */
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
        // A new row is inflated on each call and the passed-in view is not reused. With a null
        // root, the layout parameters of the row's root element are not applied.
        view = _inflator.inflate(R.layout.looks_cart_list_item, null);
        final ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);

        final ProductInfo product = (ProductInfo) getItem(i);

        // A null entry in the list yields a bare inflated row with no text and no click handlers.
        if (product != null) {
            String priceString = product.getPriceText();

            // With no price text the price field is emptied and the buy button is removed from the
            // layout (GONE), so a product without a price cannot be bought from this row.
            holder.txtPrice.setText(priceString != null ? priceString : "");
            holder.btnBuy.setVisibility(priceString != null ? View.VISIBLE : View.GONE);

            // Without a photo URL the image view keeps whatever the inflated layout shows.
            if (product.photoUrl != null) {
                product.loadImage(_context, holder.imgProduct);
            }

            // The detail line starts from the product-line name, adds the brand as a prefix and
            // the product name as a suffix when they are non-empty. For example, brand "Brand",
            // line "Line" and name "Shade" give "Brand - Line, Shade"; with no brand and no name
            // it is just "Line".
            String details = product.superProductName;
            if (product.brandName != null && product.brandName.length() > 0) {
                details = product.brandName + " - " + details;
            }
            if (product.productName != null && product.productName.length() > 0) {
                details = details + ", " + product.productName;
            }
            holder.txtDetails.setText(details);

            holder.btnCartItemDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing happens without a listener. With one, the refresh after the delete
                    // drops the row if the listener removed the product from the backing list.
                    if (_cartListener != null) {
                        _cartListener.deleteProduct(product);
                        notifyDataSetChanged();
                    }
                }
            });

            holder.btnPaintCartItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_cartListener != null) {
                        _cartListener.selectProduct(product);
                    }
                }
            });

            holder.btnBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_cartListener != null) {
                        _cartListener.buyProduct(product);
                    }
                }
            });
        }

        return view;
    }

    /**
     * Holds the row's child views, found once when the row is inflated, and is stored as the row's
     * tag.
     */
    static class ViewHolder {
        ImageView imgProduct;
        TextView txtDetails;
        ImageButton btnCartItemDelete;
        TextView txtPrice;
        View btnBuy;
        View btnPaintCartItem;

        public ViewHolder(View view) {
            imgProduct = view.findViewById(R.id.imgProduct);
            txtDetails = view.findViewById(R.id.txtDetails);
            btnCartItemDelete = view.findViewById(R.id.btnCartItemDelete);
            btnPaintCartItem = view.findViewById(R.id.btnPaintCartItem);
            txtPrice = view.findViewById(R.id.txtPrice);
            btnBuy = view.findViewById(R.id.btnBuy);
        }
    }
}
