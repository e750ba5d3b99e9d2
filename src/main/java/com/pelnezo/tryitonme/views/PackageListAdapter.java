/*
 * Adapts an array of packages to rows that show each package's image and name, using a layout id
 * chosen by the caller. Each row keeps its image and text views in a ViewHolder stored as the
 * row's tag. Clicking a row with an image logs a look-clicked event and stores the package in the
 * core's PackageToPaint. It then opens the preview screen if the core already holds ImageBefore,
 * or the upload screen if not. A null array counts as empty.
 */
package com.pelnezo.tryitonme.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnezo.tryitonme.LooksPreviewActivity;
import com.pelnezo.tryitonme.LooksUploadActivity;
import com.pelnezo.tryitonme.PackageInfo;
import com.pelnezo.tryitonme.R;
import com.pelnezo.tryitonme.TryItOnCore;
import com.squareup.picasso.Picasso;

public class PackageListAdapter extends BaseAdapter {

    //region Members
    private static final String TAG = PackageListAdapter.class.getName();
    //endregion

    //region Properties
    private Activity _context;
    private TryItOnCore _core;
    private LayoutInflater _inflator;
    private PackageInfo[] _packages;
    /**
     * Layout resource inflated for each row; it must contain views with the ids imgPackage and
     * txtDetails.
     */
    private int _itemViewId;
    //endregion

    //region Analytics
    private static final String[] EVENT_LOOK_CLICKED = new String[]{"LooksHome", "Look clicked"};
    //endregion

    public PackageListAdapter(Activity context, TryItOnCore core, PackageInfo[] list, int itemViewId) {
        this._context = context;
        this._core = core;
        this._inflator = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this._packages = list;
        this._itemViewId = itemViewId;
    }

    @Override
    public int getCount() {
        // A null array gives zero rows.
        return _packages != null ? _packages.length : 0;
    }

    @Override
    public Object getItem(int position) {
        return _packages[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        // On first use a row finds its views once and keeps them in its tag; recycled rows read
        // them back from there.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = _inflator.inflate(_itemViewId, parent, false);
            holder.imgPackage = convertView.findViewById(R.id.imgPackage);
            holder.txtName = convertView.findViewById(R.id.txtDetails);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        ImageView imgPackage = holder.imgPackage;
        TextView txtName = holder.txtName;

        // A row for a null entry is returned without being rebound.
        if (_packages != null && position < _packages.length && _packages[position] != null){
            final PackageInfo packageInfo = _packages[position];

            // Load image
            if (packageInfo.image != null) {
                packageInfo.image.loadImage(_context, imgPackage);
                // A new listener replaces the old one on every bind, so a recycled row opens the
                // package it now shows.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _core.App.sendScreen(EVENT_LOOK_CLICKED[0], EVENT_LOOK_CLICKED[1], packageInfo.sku, _core.SessionId);
                        Intent intent = _core.ImageBefore != null ?
                                new Intent(_context, LooksPreviewActivity.class) :
                                new Intent(_context, LooksUploadActivity.class);
                        _core.PackageToPaint = packageInfo;
                        _context.startActivity(intent);
                        // overridePendingTransition has to follow startActivity to apply to this
                        // transition.
                        _context.overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
                    }
                });
            }
            else {
                // A recycled row drops the picture, a pending load and the listener of the package
                // it showed.
                Picasso.with(_context).cancelRequest(imgPackage);
                imgPackage.setImageDrawable(null);
                convertView.setOnClickListener(null);
            }

            // Set name
            txtName.setText(packageInfo.name);
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // With one row type, any recycled row can show any package.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public boolean isEmpty() {
        // Matches getCount: a null or zero-length array is empty.
        return _packages == null || _packages.length == 0;
    }

    static class ViewHolder {
        ImageView imgPackage;
        TextView txtName;
    }
}
