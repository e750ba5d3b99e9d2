/*
 * Backs a single-choice list of price ranges, optionally headed by an "All" row, and reports the
 * chosen bounds and the chosen range's name. Ticking a row unticks every other one. getSelected
 * and getSummary both read the first ticked row. A new ArrayList holds the caller's PriceRangeDTO
 * references, so ticks are stored in them.
 */
package com.pelnezo.tryitonme.views;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnezo.tryitonme.R;
import com.pelnezo.tryitonme.service.dto.PriceRangeDTO;

import java.util.ArrayList;
import java.util.List;

public class FilterPriceRangeListAdapter extends BaseAdapter {
	
	private List<PriceRangeDTO> _items;
	private Activity _context;
	private LayoutInflater _inflator;
	private boolean _allItem;
	
	public FilterPriceRangeListAdapter(Activity context, List<PriceRangeDTO> items, boolean addAllItem) {
		_context = context;
		_inflator = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_items = new ArrayList<PriceRangeDTO>(items);
		_allItem = addAllItem;
		// "All" starts ticked only when none of the given ranges is.
		if(_allItem)
		{
			PriceRangeDTO allPriceRange = new PriceRangeDTO();
			allPriceRange.Name = _context.getString(R.string.txt_all);
			allPriceRange.isSelected = true;
			for(PriceRangeDTO priceRange : _items)
				if(priceRange.isSelected)
				{
					allPriceRange.isSelected = false;
					break;
				}				
			_items.add(0, allPriceRange);
		}
	}
	@Override
	public int getCount() {
	    return _items.size();
	}
	@Override
	public Object getItem(int i) {
	    return _items.get(i);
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
	public View getView(int i, View originalView, ViewGroup viewGroup) {		
	    View itemView = originalView;
	    if (itemView == null) {
	    	itemView = _inflator.inflate(R.layout.filter_text_list_item, null);
	        ViewHolder viewHolder = new ViewHolder();
	        viewHolder.txtName = itemView.findViewById(R.id.txtName);
	        viewHolder.imgCheck = itemView.findViewById(R.id.imgCheck);	        
	        itemView.setTag(viewHolder);
	    }
	    ViewHolder holder = (ViewHolder)itemView.getTag();
	    PriceRangeDTO item = _items.get(i);	
	    holder.txtName.setText(item.Name);
	    holder.imgCheck.setVisibility(item.isSelected ? View.VISIBLE : View.INVISIBLE);
	    
	    return itemView;
	}
	// View lookup cache
	static class ViewHolder {
		TextView txtName;
		ImageView imgCheck;
	}
	@Override
	public boolean isEmpty() {
		return this._items.isEmpty();
	}
	public Pair<Double, Double> getSelected()
	{
		Double minPrice = 0.0;
		Double maxPrice = null;
		// The defaults (0.0, null) are returned when "All" is ticked or nothing is ticked.
		if(!_allItem || !_items.get(0).isSelected)
			for(PriceRangeDTO p : _items)
				if(p.isSelected)
				{
					// Bounds are divided by 100 after intValue. Example: Min 1500 and Max 5000
					// give (15.0, 50.0); a null Max stays null, and a null Min becomes 0.0.
					minPrice = p.Min != null ? p.Min.intValue() / 100.0 : 0.0;
					maxPrice = p.Max != null ? p.Max.intValue() / 100.0 : null;
					break;
				}
		return new Pair<Double, Double>(minPrice, maxPrice);
	}
	public void resetSelections()
	{
		for(PriceRangeDTO m:_items)
			m.isSelected = false;
		// Only "All" stays ticked when it exists; without it, no row is ticked.
		if(_allItem)
			_items.get(0).isSelected = true;
		this.notifyDataSetChanged();
	}
	
	public String getSummary()
	{
		PriceRangeDTO selectedRange = null;
	
		// The "All" row is scanned too, and its name is the same "All" text used when nothing is
		// ticked.
		if(_items != null && !_items.isEmpty())
			for(PriceRangeDTO range : _items)
				if(range.isSelected)
				{
					selectedRange = range;
					break;
				}
		
		String result = selectedRange == null ? _context.getString(R.string.txt_all) : selectedRange.Name;
		
		return result;
	}
	public void toggleSelected(int position)
	{
		PriceRangeDTO item = _items.get(position);
		
		// Tapping a ticked row changes nothing, so a choice can be replaced but not cleared by
		// tapping; clearing needs resetSelections. Tapping an unticked row unticks every row,
		// "All" included, before ticking it, whatever _allItem is.
		if(!item.isSelected)
		{
			for(PriceRangeDTO range : _items)
				range.isSelected = false;
			item.isSelected = true;
		}
		
		this.notifyDataSetChanged();
	}
}
