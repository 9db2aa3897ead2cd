/*
 * Supplies the map-type labels to a Spinner. The closed spinner shows a freshly inflated item
 * view. Dropdown rows reuse convertView and highlight the entry at the spinner's current
 * selection. The Spinner is passed to the constructor so the dropdown can read that selection.
 */
package com.talnovik.panobike.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.talnovik.panobike.R;

public class MapTypeSpinnerAdapter extends ArrayAdapter<CharSequence> {
	private LayoutInflater mLayInf;
	private Spinner mSpinner;

	/**
	 * textViewResourceId reaches only ArrayAdapter; both overrides inflate their own layouts.
	 */
	public MapTypeSpinnerAdapter(Context context, int textViewResourceId, CharSequence[] objects, Spinner spinner) {
		super(context, textViewResourceId, objects);
		
		this.mLayInf = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mSpinner = spinner;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a new view on every call and ignores convertView.
		View v = this.mLayInf.inflate(R.layout.map_type_spinner_item, parent, false);
		TextView txt = (TextView)v.findViewById(R.id.txtSpn);
		txt.setText(getItem(position));
		return v;
	}
	
	@Override  
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View v;
		if(convertView == null)
			v = this.mLayInf.inflate(R.layout.map_type_spinner_dropdown_item, parent, false);
		else
			v = convertView;
		
		TextView txt = (TextView)v.findViewById(R.id.txtSpnDropDown);
		// The dropdown view is recycled when one is passed in, so the text and background are both
		// set again on every call.
		txt.setText(getItem(position).toString());
		
		// Only the entry at the spinner's current selection gets the highlight background. Other
		// rows, which may reuse a highlighted view, get none.
		if(position == this.mSpinner.getSelectedItemPosition())
			v.setBackgroundResource(R.drawable.fragment_start_ride_map_map_type_bg_selector);
		else
			v.setBackgroundResource(0);
		
		return v;  
	}
}
