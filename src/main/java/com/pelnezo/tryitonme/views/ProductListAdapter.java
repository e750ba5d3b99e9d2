/*
 * Adapts an array of ProductInfo into list rows, one row per element. The array may be null, which
 * counts as empty. It is swapped whole by setList or per slot by replaceItem, and both redraw the
 * list. getView reuses recycled rows through a ViewHolder kept in the row's tag, then fills in the
 * image and a combined text line.
 */
package com.pelnezo.tryitonme.views;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnezo.tryitonme.ProductInfo;
import com.pelnezo.tryitonme.R;
import com.pelnezo.tryitonme.TryItOnCore;

public class ProductListAdapter extends BaseAdapter {

	private Activity _context;
	private LayoutInflater _inflator;
    private ProductInfo[] _products;
    private TryItOnCore _core;

    /**
     * Leaves _products null, so the list shows no rows until setList is called.
     */
    public ProductListAdapter(Activity context, TryItOnCore core) {
        _context = context;
        _inflator = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _core = core;
    }

	public ProductListAdapter(Activity context, ProductInfo[] list, TryItOnCore core) {
		_context = context;
        _inflator = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_products = list;
        _core = core;
	}
	
	public void setList(ProductInfo[] list) {
		_products = list;
		notifyDataSetChanged();
	}

    /**
     * The array must be non-null and idx in range, or an exception is thrown. Because the array is
     * held by reference, this writes into the caller's array.
     */
    public void replaceItem(ProductInfo product, int idx) {
        _products[idx] = product;
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return _products != null ? _products.length : 0;
    }

    @Override
    public Object getItem(int position) {
    	return _products[position];
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable across setList.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder viewHolder = null;

        // A fresh row looks up its child views once and keeps them in the tag, and recycled rows
        // read them back from it.
        if(view==null) {
            view = _inflator.inflate(R.layout.product_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.imgProduct = view.findViewById(R.id.imgProduct);
            viewHolder.txtDetails = view.findViewById(R.id.txtDetails);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)view.getTag();
        }

        ImageView imgProduct = viewHolder.imgProduct;
        TextView txtDetails = viewHolder.txtDetails;

        if (_products != null && position < _products.length && _products[position] != null) {
            ProductInfo p = _products[position];

            if (p.photoUrl != null) {
                p.loadImage(_context, imgProduct);
            } else {
                imgProduct.setImageDrawable(null);
            }

            // For brand "Acme", super "Lipstick" and product "Red", the text is "Acme - Lipstick,
            // Red". An empty brand or product part is left out.
            String details = p.superProductName;
            if (p.brandName != null && p.brandName.length() > 0) { details = p.brandName + " - " + details; }
            if (p.productName != null && p.productName.length() > 0) { details += ", " + p.productName; }
            txtDetails.setText(details);
        } else {
            // Clears a recycled row so it does not keep an earlier product's image or text.
            imgProduct.setImageDrawable(null);
            txtDetails.setText(null);
        }

        return view;
    }

    static class ViewHolder {
        ImageView imgProduct;
        TextView txtDetails;
    }

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	@Override
	public boolean isEmpty() {
		return _products == null || _products.length == 0;
	}
}
