package com.pelnezo.tryitonme.views;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnezo.tryitonme.R;
import com.pelnezo.tryitonme.service.dto.ProductAttributeDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for displaying a list of product attributes for search filters.
 *
 */
public class FilterProductAttributeListAdapter extends BaseAdapter {
	/**
	 * Holds the row's views, found once when the row is inflated and kept in its tag, so recycled
	 * rows skip findViewById.
	 */
	static class ViewHolder {
	    TextView txtName;
	    ImageView imgCheck;
	}

	private Activity _context;
	private LayoutInflater _inflator;
	private List<ProductAttributeDTO> _items;
	private boolean _allItem;

	/**
	 * The list is copied, so inserting the "all" row never changes the caller's list. The DTOs are
	 * shared, so selection flags set here also show on the caller's objects.
	 */
	public FilterProductAttributeListAdapter(Activity context, List<ProductAttributeDTO> items, boolean addAllItem) {
	    super();
	    _context = context;
	    _inflator = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    _items = new ArrayList<ProductAttributeDTO>(items);
	    _allItem = addAllItem;

	    // The "all" row is added only when there is at least one real item, so an empty list stays
	    // empty. It starts selected only when no real item is selected.
	    if (_allItem && !items.isEmpty()) {
	    	ProductAttributeDTO all = new ProductAttributeDTO();
	    	all.Name = _context.getString(R.string.txt_all);
	    	all.isSelected = true;

	    	for (ProductAttributeDTO item : _items)
	    		if (item.isSelected) {
		    		all.isSelected = false;
		    		break;
	    		}

	    	// Whenever _allItem is set and the list is not empty, index 0 is the "all" row.
	    	// getSelected, resetSelections, getSummary and toggleSelected all rely on that
	    	// position.
	    	_items.add(0, all);
	    }
	}

	/**
	 * Applies the same copy and "all" row rules as the constructor, then redraws.
	 */
	public void setItems(List<ProductAttributeDTO> items) {
	    _items = new ArrayList<ProductAttributeDTO>(items);

	    if (!_items.isEmpty() && _allItem) {
	    	ProductAttributeDTO all = new ProductAttributeDTO();
	    	all.Name = _context.getString(R.string.txt_all);
	    	all.isSelected = true;

	    	for (ProductAttributeDTO item : _items)
	    		if (item.isSelected) {
		    		all.isSelected = false;
		    		break;
	    		}

	    	_items.add(0, all);
	    }

	    notifyDataSetChanged();
	}

	@Override
	public int getCount() {
	    return _items.size();
	}

	@Override
	public Object getItem(int i) {
	    // An index at or past the end returns null instead of throwing.
	    return (_items != null && i < _items.size()) ? _items.get(i) : null;
	}

	@Override
	public long getItemId(int i) {
	    return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
	    View rowView = view;

	    if (rowView == null) {
	        rowView = _inflator.inflate(R.layout.filter_text_list_item, null);

	        ViewHolder vh = new ViewHolder();
	        vh.txtName = rowView.findViewById(R.id.txtName);
	        vh.imgCheck = rowView.findViewById(R.id.imgCheck);
	        rowView.setTag(vh);
	    }

    	final ProductAttributeDTO item = _items.get(i);
    	final ViewHolder vh = (ViewHolder) rowView.getTag();
    	vh.txtName.setText(item.Name);
    	vh.imgCheck.setVisibility(item.isSelected ? View.VISIBLE : View.INVISIBLE);

	    return rowView;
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
	    return _items.isEmpty();
	}

	/**
	 * Get all selected product attributes.
	 */
	public List<Integer> getSelected() {
		// If "all" is selected, the result is empty, which means no attribute filter. Otherwise
		// "all" is unselected, so only real items are collected.
		final List<Integer> results = new ArrayList<Integer>();

		// only when the "all" item is not selected
		if (!_items.isEmpty() &&
			(!_allItem || !_items.get(0).isSelected)) {
			// get selected items
			for (ProductAttributeDTO item : _items)
				if (item.isSelected)
					results.add(item.ID);
		}

		return results;
	}

	/**
	 * Reset all selections.
	 */
	public void resetSelections() {
		// reset all selections
    	for (ProductAttributeDTO item : _items)
    		item.isSelected = false;

    	// by default, set "all items" to true
    	if (_allItem && !_items.isEmpty())
    		_items.get(0).isSelected = true;

    	// redraw
    	notifyDataSetChanged();
	}

	/**
	 * Return summary of the selections.
	 */
	public String getSummary() {
		final List<String> texts = new ArrayList<String>();

    	if (_items != null &&
    		!_items.isEmpty()) {
    		// go through all the items except the "all attributes", get selected texts
	    	for (int i = _allItem ? 1 : 0; i < _items.size(); i++ ) {
				final ProductAttributeDTO item = _items.get(i);

	    		if (item.isSelected) {
	    			texts.add(item.Name);
	    		}
	    	}
    	}

    	return (texts.isEmpty()) ? "" : TextUtils.join(", ", texts);
	}

	/**
	 * Toggle selection of an item, by position in the list.
	 */
	public void toggleSelected(int position) {
		// With an "all" row, tapping an unselected "all" clears the others. Tapping a selected
		// "all" toggles it off, and the check below selects it again, so it stays on. Tapping a
		// real item while "all" is on sets the flag; the loop then sees "all" still on, so "all"
		// is turned off.
		final ProductAttributeDTO item = _items.get(position);

		if (_allItem) {
			if (position == 0 &&
				!item.isSelected) {
				// reset selections
				resetSelections();
				item.isSelected = true;
			}
			else {
				item.isSelected = !item.isSelected;

				// if no item is selected, select the "all" item
				boolean noSelection = true;

		    	for (ProductAttributeDTO it : _items)
		    		if (it.isSelected) {
		    			noSelection = false;
		    			break;
		    		}

		    	// Index 0 itself is part of the loop. Deselecting the last real item finds nothing
		    	// selected, which turns "all" back on.
		    	_items.get(0).isSelected = noSelection;
			}
		}
		else {
			item.isSelected = !item.isSelected;
		}

		// redraw
		notifyDataSetChanged();
	}

}
