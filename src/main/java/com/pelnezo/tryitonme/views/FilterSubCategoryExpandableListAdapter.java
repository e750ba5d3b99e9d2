/*
 * Shows categories as expandable group headers and their sub-categories as checkable child rows
 * for a single-choice sub-category filter. Selection lives in each SubCategoryDetailsDTO's
 * isSelected flag inside the caller's list, which is held by reference. toggleSelected clears
 * every flag through resetSelections before setting one, so at most one stays selected, and
 * getSelectedSubCategory, getSelected and getSummary read those flags back.
 */
package com.pelnezo.tryitonme.views;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnezo.tryitonme.R;
import com.pelnezo.tryitonme.service.dto.CategoryDetailsDTO;
import com.pelnezo.tryitonme.service.dto.SubCategoryDetailsDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for displaying sub-categories grouped by category.
 *
 */
public class FilterSubCategoryExpandableListAdapter extends BaseExpandableListAdapter {
	/**
	 * Shared by group and child rows: group rows fill txtName and imgIndicator, child rows fill
	 * txtName and imgCheck, and the unused field stays null.
	 */
	static class ViewHolder {
	    TextView txtName;
	    ImageView imgCheck;
	    ImageView imgIndicator;
	}

	private Activity _context;
	private LayoutInflater _inflator;
	private List<CategoryDetailsDTO> _groups;

	public FilterSubCategoryExpandableListAdapter(Activity context, List<CategoryDetailsDTO> groups) {
	    super();
	    _context = context;
	    _inflator = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    _groups = groups;
	}

	@Override
	public int getGroupCount() {
	    return _groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every group must have a non-null SubCategories list; this and all the selection methods
		// iterate it unchecked.
		return _groups.get(groupPosition).SubCategories.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return _groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return _groups.get(groupPosition).SubCategories.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which matches hasStableIds returning false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
	    View rowView = view;

	    if (rowView == null) {
	        rowView = _inflator.inflate(R.layout.filter_text_group_header_item, null);

	        ViewHolder vh = new ViewHolder();
	        vh.txtName = rowView.findViewById(R.id.txtName);
	        vh.imgIndicator = rowView.findViewById(R.id.imgIndicator);
	        rowView.setTag(vh);
	    }

    	final CategoryDetailsDTO item = (CategoryDetailsDTO)getGroup(groupPosition);
    	final ViewHolder vh = (ViewHolder) rowView.getTag();
    	vh.txtName.setText(item.Name);
    	// Arrow points up while the group is expanded and down while collapsed.
    	vh.imgIndicator.setImageResource(isExpanded ? R.drawable.arrow_up_gray : R.drawable.arrow_down_gray);

	    return rowView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
	    View rowView = view;

	    if (rowView == null) {
	        rowView = _inflator.inflate(R.layout.filter_text_list_item, null);

	        ViewHolder vh = new ViewHolder();
	        vh.txtName = rowView.findViewById(R.id.txtName);
	        vh.imgCheck = rowView.findViewById(R.id.imgCheck);
	        rowView.setTag(vh);
	    }

    	final SubCategoryDetailsDTO item = (SubCategoryDetailsDTO)getChild(groupPosition, childPosition);
    	final ViewHolder vh = (ViewHolder) rowView.getTag();
    	vh.txtName.setText(item.Name);
    	// INVISIBLE rather than GONE keeps the check mark's space reserved in unselected rows.
    	vh.imgCheck.setVisibility(item.isSelected ? View.VISIBLE : View.INVISIBLE);

	    return rowView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children must be selectable for the list to report child clicks.
		return true;
	}

	/**
	 * Returns the selected sub-category
	 */
	public SubCategoryDetailsDTO getSelectedSubCategory() {
    	// Returns the first selected item in group order, or null if none is selected.
    	// toggleSelected keeps at most one selected.
    	for (CategoryDetailsDTO cat : _groups)
			for (SubCategoryDetailsDTO item : cat.SubCategories)
				if (item.isSelected)
					return item;

		// Reached only when no flag in any group is set.
		return null;
	}

	/**
	 * Get the ids of all selected sub-categories.
	 */
	public List<Integer> getSelected() {
		// Collects across all groups. More than one id appears only if flags were set outside
		// toggleSelected.
		final List<Integer> results = new ArrayList<Integer>();

		for (CategoryDetailsDTO cat : _groups)
			for (SubCategoryDetailsDTO item : cat.SubCategories)
	    		if (item.isSelected)
	    			results.add(item.ID);

		return results;
	}

	/**
	 * Reset all selections.
	 */
	public void resetSelections() {
    	for (CategoryDetailsDTO cat : _groups)
			for (SubCategoryDetailsDTO item : cat.SubCategories)
	    		item.isSelected = false;

    	// Redraws the check marks; toggleSelected calls this and then notifies again after setting
    	// its one flag.
    	notifyDataSetChanged();
	}

	/**
	 * Return summary of the selections.
	 */
	public String getSummary() {
		final List<String> texts = new ArrayList<String>();

    	if (_groups != null &&
    		!_groups.isEmpty()) {
	    	for (CategoryDetailsDTO cat : _groups)
				for (SubCategoryDetailsDTO item : cat.SubCategories)
		    		if (item.isSelected)
		    			texts.add(item.Name);
    	}

    	// An empty selection is summarized as the "all" text; selecting "A" gives "A", and flags
    	// on "A" and "B" give "A, B".
    	return (texts.isEmpty()) ? _context.getString(R.string.txt_all) : TextUtils.join(", ", texts);
	}

	/**
	 * Toggle selection of an item, by position in the list.
	 */
	public void toggleSelected(int groupPosition, int childPosition) {
		final SubCategoryDetailsDTO item = _groups.get(groupPosition).SubCategories.get(childPosition);

		// if the item was already selected, keep it selected
		if (!item.isSelected) {
			// reset selections
			resetSelections();
			// Must come after resetSelections, which clears every flag including this item's.
			item.isSelected = true;
		}

		// redraw
		notifyDataSetChanged();
	}

}
