/*
 * Backs a multi-select brand list, optionally led by an "All" row, and turns the choices into
 * brand IDs and a short count label. The list is a new ArrayList holding the caller's BrandDTO
 * references, so isSelected changes land in those objects. When the "All" row exists,
 * toggleSelected and resetSelections keep it selected exactly when no brand is.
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

import com.pelnezo.tryitonme.R;
import com.pelnezo.tryitonme.service.dto.BrandDTO;

import java.util.ArrayList;
import java.util.List;

public class FilterBrandListAdapter extends BaseAdapter {
	
	private List<BrandDTO> _items;
	private Activity _context;
	private LayoutInflater _inflator;
	private boolean _allItem;
	
	public FilterBrandListAdapter(Activity context, List<BrandDTO> items, boolean addAllItem) {
		_context = context;
		_inflator = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_items = new ArrayList<BrandDTO>(items);
		_allItem = addAllItem;
		// The "All" row starts selected only if none of the given brands is already selected.
		if(_allItem)
		{
			BrandDTO allBrand = new BrandDTO();
			allBrand.Name = _context.getString(R.string.txt_all);
			allBrand.isSelected = true;
			for(BrandDTO brand : _items)
				if(brand.isSelected)
				{
					allBrand.isSelected = false;
					break;
				}				
			_items.add(0, allBrand);
		}
	}
	@Override
	public int getCount() {
	    return _items.size();
	}
	@Override
	public Object getItem(int i) {
		// Positions at or past the end give null instead of throwing.
		return (_items == null || i >= _items.size() ? null : _items.get(i));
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
	    	// A new row caches its child views in a ViewHolder tag; recycled rows reuse that tag,
	    	// so only the text and check mark are refreshed.
	    	itemView = _inflator.inflate(R.layout.filter_text_list_item, null);
	        ViewHolder viewHolder = new ViewHolder();
	        viewHolder.txtName = itemView.findViewById(R.id.txtName);
	        viewHolder.imgCheck = itemView.findViewById(R.id.imgCheck);	        
	        itemView.setTag(viewHolder);
	    }	    
	    BrandDTO item = _items.get(i);	    	    
	    ViewHolder holder = (ViewHolder)itemView.getTag();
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
	public List<Integer> getSelected()
	{
		List<Integer> ids = new ArrayList<Integer>();
		// A selected "All" row yields an empty list. Otherwise "All" is unselected and adds
		// nothing. Example: with brands 3 and 7 ticked, the result is [3, 7].
		if(!_allItem || !_items.get(0).isSelected)
			for(BrandDTO m:_items)
				if(m.isSelected)
					ids.add(m.ID); 
		return ids;
	}
	public void resetSelections()
	{
		for(BrandDTO m:_items)
			m.isSelected = false;
		if(_allItem)
			_items.get(0).isSelected = true;
		this.notifyDataSetChanged();
	}
	public String getSummary()
	{
		String result = null;
		int size = 0;
	
		if(_items != null)
			for(int i = _allItem ? 1 : 0; i < _items.size(); i++)
				if(_items.get(i).isSelected)
					size++;
		
		if(size == 0)
			result = _context.getString(R.string.txt_all);
		else if(size == 1)
			result = "1 " + _context.getString(R.string.txt_brand_count_single);
		else
			result = String.valueOf(size) + " " + _context.getString(R.string.txt_brand_count_plural);
		
		return result;
	}
	public void toggleSelected(int position)
	{
		BrandDTO item = _items.get(position);
		if(_allItem)
			if(position == 0 && !item.isSelected)
			{
				resetSelections();
				item.isSelected = true;
			}
			else
				{
				item.isSelected = !item.isSelected;
				//set clear selection if no one selected
				boolean clear = true;
				// Row 0 is part of the scan, which is harmless. Example: with "All" on, ticking a
				// brand makes clear false, so "All" turns off.
				for(BrandDTO b: _items)
					if(b.isSelected)
					{
						clear = false;
						break;
					}
				_items.get(0).isSelected = clear;
				}
		else
			item.isSelected = !item.isSelected;
		this.notifyDataSetChanged();
	}
}
