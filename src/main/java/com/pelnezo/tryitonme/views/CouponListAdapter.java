/*
 * Backs a coupon list with rows inflated from one layout: the list asks getCount and getItem by
 * position, and getView fills a new or recycled row from the coupon at that position. Item ids are
 * the positions themselves, so a coupon's id shifts when coupons before it are removed.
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

import com.pelnezo.tryitonme.CouponInfo;
import com.pelnezo.tryitonme.R;

import java.text.DateFormat;
import java.util.List;

/**
 * Saved coupon rows: the coupon's image, its description and its expiry date. The adapter reads
 * the caller's list itself, so coupons removed from it disappear on notifyDataSetChanged.
 */
public class CouponListAdapter extends BaseAdapter {

    private Activity _context;
    private LayoutInflater _inflator;
    private List<CouponInfo> _coupons;

    public CouponListAdapter(Activity context, List<CouponInfo> coupons) {
        _context = context;
        // The inflater is fetched once here and reused for every row getView creates.
        _inflator = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _coupons = coupons;
    }

    @Override
    public int getCount() {
        // Count, item lookup and emptiness all read the shared list directly, so they follow
        // whatever the caller has done to it by the time the list asks.
        return _coupons.size();
    }

    @Override
    public Object getItem(int position) {
        return _coupons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A null convertView means no row is free for reuse; a recycled row is refilled in full
        // below, so each of its three views must be set on every call.
        if (v == null) {
            // Passing the parent with attachToRoot false gives the row the parent's layout params
            // without adding it; the list adds the returned view itself.
            v = _inflator.inflate(R.layout.coupon_list_item, parent, false);
        }

        ImageView imgCoupon = v.findViewById(R.id.imgCoupon);
        TextView txtDescription = v.findViewById(R.id.txtCouponDescription);
        TextView txtExpiration = v.findViewById(R.id.txtCouponExpiration);

        CouponInfo coupon = _coupons.get(position);

        // A recycled row may still show another coupon's image.
        imgCoupon.setImageDrawable(null);
        if (coupon.image != null) {
            coupon.image.loadImage(_context, imgCoupon);
        }
        txtDescription.setText(coupon.description);
        // A coupon with no expiry date gets an empty string, so a recycled row does not keep an
        // older coupon's date.
        txtExpiration.setText(coupon.expirationDate != null
                ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(coupon.expirationDate) : "");

        return v;
    }

    @Override
    public boolean isEmpty() {
        return _coupons.isEmpty();
    }
}
