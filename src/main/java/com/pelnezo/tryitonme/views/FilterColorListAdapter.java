/*
 * Backs a multi-select list of colour families with an optional leading "All" row, and reports the
 * chosen colour values and a count label. A new ArrayList holds the caller's ColorFamilyDTO
 * references, so ticks are written into those objects. With the "All" row present, toggleSelected
 * and resetSelections keep it ticked exactly when no family is.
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
import com.pelnezo.tryitonme.service.dto.ColorFamilyDTO;

import java.util.ArrayList;
import java.util.List;

public class FilterColorListAdapter extends BaseAdapter {
	
	private List<ColorFamilyDTO> _items;
	private Activity _context;
	private LayoutInflater _inflator;
	private boolean _allItem;
	
	public FilterColorListAdapter(Activity context, List<ColorFamilyDTO> items, boolean addAllItem) {
		_context = context;
		_inflator = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_items = new ArrayList<ColorFamilyDTO>(items);
		_allItem = addAllItem;
		// Any pre-ticked family in the input leaves the "All" row unticked; otherwise it starts
		// ticked.
		if(_allItem)
		{
			ColorFamilyDTO allColor = new ColorFamilyDTO();
			allColor.Name = _context.getString(R.string.txt_all);
			allColor.isSelected = true;
			for(ColorFamilyDTO color : _items)
				if(color.isSelected)
				{
					allColor.isSelected = false;
					break;
				}
			_items.add(0, allColor);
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
	    	// A row view is created once with its children cached in a ViewHolder tag; recycled
	    	// views get only new text and check visibility.
	    	itemView = _inflator.inflate(R.layout.filter_text_list_item, null);
	        ViewHolder viewHolder = new ViewHolder();
	        viewHolder.txtName = itemView.findViewById(R.id.txtName);
	        viewHolder.imgCheck = itemView.findViewById(R.id.imgCheck);	        
	        itemView.setTag(viewHolder);
	    }
	    ViewHolder holder = (ViewHolder)itemView.getTag();
	    ColorFamilyDTO item = _items.get(i);	    	    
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
	public List<String> getSelected()
	{
		List<String> colors = new ArrayList<String>();
		// Returns each ticked family's Color string in list order, or an empty list while "All" is
		// ticked. Example: ticking two families gives their two Color values.
		if(!_allItem || !_items.get(0).isSelected)
			for(ColorFamilyDTO m:_items)
				if(m.isSelected)
					colors.add(m.Color); 
		return colors;
	}
	public void resetSelections()
	{
		for(ColorFamilyDTO m:_items)
			m.isSelected = false;
		// Afterwards only "All" is ticked when it exists; without it, nothing is.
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
			result = "1 " + _context.getString(R.string.txt_color_count_single);
		else
			result = String.valueOf(size) + " " + _context.getString(R.string.txt_color_count_plural);
		
		return result;
	}
	public void toggleSelected(int position)
	{
		ColorFamilyDTO item = _items.get(position);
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
				for(ColorFamilyDTO c: _items)
					if(c.isSelected)
					{
						clear = false;
						break;
					}
				// Example: with one family ticked, unticking it leaves the scan empty, so "All" is
				// ticked again.
				_items.get(0).isSelected = clear;
				}
		else
			item.isSelected = !item.isSelected;
		this.notifyDataSetChanged();
	}
}
