/*
 * Binds a list of hair colours to circular swatch rows in a RecyclerView and keeps at most one of
 * them selected. Each bind reads the item's IsSelected flag to choose padding, border and
 * background, then loads the item's photo with Picasso. A tap clears the flag on every item, sets
 * it on the tapped one, reports it to the listener and rebinds all rows, so the new highlight
 * appears and the old one goes away. The item list is held by reference and its flags are changed
 * in place, so the caller sees the selection in its own list.
 */
package com.pelnezo.tryitonme.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnezo.tryitonme.R;
import com.pelnezo.tryitonme.service.dto.HaircolorDTO;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class HairColorListAdapter extends RecyclerView.Adapter<HairColorListAdapter.ViewHolder> {
    private Context _context;
    private LayoutInflater _inflator;
    private List<HaircolorDTO> _items;
    private ColorSelectedListener _onItemClickListener;
    private int _padding;
    private int _borderWidth;

    public interface ColorSelectedListener {
        void onColorSelected(HaircolorDTO hairColor);
    }

    public HairColorListAdapter(Context context, List<HaircolorDTO> items, ColorSelectedListener onItemClickListener) {
        _context = context;
        _inflator = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _items = items;
        _onItemClickListener = onItemClickListener;
        // Both sizes scale a base unit by horizontal dpi over the 160 baseline. At xdpi 320 the
        // padding is round(3 × 2) = 6 px and the border round(1 × 2) = 2 px. At xdpi 240 they are
        // round(4.5) = 5 px and round(1.5) = 2 px.
        _padding = Math.round(
                3 * (_context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
        _borderWidth = Math.round(
                1 * (_context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));

    }

    @Override
    public HairColorListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = _inflator.inflate(R.layout.color_list_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final HaircolorDTO item = _items.get(position);
        holder.view.setAlpha(1f);

        // Without a listener no click handler is attached, so rows cannot be selected by tapping.
        if (_onItemClickListener != null) {
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing every flag first keeps the selection single. The full
                    // notifyDataSetChanged afterwards is needed because the previously selected
                    // row can be at any position and must be redrawn unselected.
                    for (HaircolorDTO hc : _items) {
                        hc.IsSelected = false;
                    }
                    item.IsSelected = true;
                    if (_onItemClickListener != null) {
                        _onItemClickListener.onColorSelected(item);
                    }
                    notifyDataSetChanged();
                }
            });
        }

        String photoUrl = item.PhotoUrl;
        // A selected item gets padding and a border around its photo on a light grey background,
        // and any other item gets none on white. All three are set on every bind because holders
        // are reused across positions.
        int padding = item.IsSelected ? _padding : 0;

        holder.imgView.setPadding(padding, padding, padding, padding);
        holder.imgView.setBorderWidth(item.IsSelected ? _borderWidth : 0);
        holder.imgView.setBackgroundResource(item.IsSelected ? R.color.light_grey : R.color.white);
        holder.txtName.setText(item.Name);

        if (photoUrl != null) {
            Picasso.with(_context).load(photoUrl).into(holder.imgView);
        } else {
            // Cancelling matters for a reused holder, because a load started for an earlier item
            // could otherwise finish later and put that photo on this item.
            Picasso.with(_context).cancelRequest(holder.imgView);
            holder.imgView.setImageDrawable(null);
        }
    }


    @Override
    public int getItemCount() {
        return _items.size();
    }

    /**
     * Looks up the row's image and name views once, when the holder is created, so binding does no
     * view searches.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        CircleImageView imgView;
        TextView txtName;
        View view;

        public ViewHolder(View view) {
            super(view);
            imgView = view.findViewById(R.id.imgView);
            txtName = view.findViewById(R.id.txtName);
            this.view = view;
        }
    }
}
