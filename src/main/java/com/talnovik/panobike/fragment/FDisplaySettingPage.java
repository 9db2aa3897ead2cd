/*
 * Shows one display-style option in the display settings pager, where the page's position picks
 * its label and preview image and its selected state comes from the arguments set by newInstance.
 * A click toggles the selection and reports the position and new state to the DFDisplay given
 * through setDFDisplay, if one is set.
 */
package com.talnovik.panobike.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnovik.panobike.R;
import com.talnovik.panobike.dialogfragment.DFDisplay;

public class FDisplaySettingPage extends Fragment implements View.OnClickListener {
	private static final String KEY_POSITION = "position";
	private static final String KEY_IS_SELECTED = "is_selected";

	private boolean mIsSelected;
	private int mPosition;

	private View mViewDisplay;
	private TextView mTxtDisplay;
	private ImageView mImgDisplay;
	
	private DFDisplay mDFDisplay = null;
	
	public void setDFDisplay(DFDisplay dlg) {
		mDFDisplay = dlg;
	}
	
	/**
	 * Position and selection travel in the arguments so they survive the system recreating the
	 * fragment.
	 */
	public static FDisplaySettingPage newInstance (int position, boolean isSelected) {
		FDisplaySettingPage f = new FDisplaySettingPage();
		Bundle b = new Bundle();
		b.putInt(KEY_POSITION, position);
		b.putBoolean(KEY_IS_SELECTED, isSelected);
		f.setArguments(b);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		mPosition = b.getInt(KEY_POSITION);
		mIsSelected = b.getBoolean(KEY_IS_SELECTED);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.page_setting_option, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View rootView = getView();
		mViewDisplay = rootView.findViewById(R.id.view_option);
		mViewDisplay.setOnClickListener(this);
		mViewDisplay.setSelected(mIsSelected);
		mTxtDisplay = (TextView) rootView.findViewById(R.id.txt_display_style);
		mImgDisplay = (ImageView) rootView.findViewById(R.id.img_option);
		// Positions 0 to 3 map to standard, basic, clear and advance; any other position keeps the
		// layout's default text and image.
		switch(mPosition) {
			case 0: { // standard
				mTxtDisplay.setText(R.string.display_standard);
				mImgDisplay.setImageResource(R.drawable.setting_display_view_standard);
				break;
			}
			case 1: { // basic
				mTxtDisplay.setText(R.string.display_basic);
				mImgDisplay.setImageResource(R.drawable.setting_display_view_basic);
				break;
			}
			case 2: { // clear
				mTxtDisplay.setText(R.string.display_clear);
				mImgDisplay.setImageResource(R.drawable.setting_display_view_clear);
				break;
			}
			case 3: { // advance
				mTxtDisplay.setText(R.string.display_advance);
				mImgDisplay.setImageResource(R.drawable.setting_display_view_advance);
				break;
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.view_option: {
				// Toggles from the view's own selected state rather than the field, then stores
				// the result so the field matches.
				mIsSelected = !mViewDisplay.isSelected();
				mViewDisplay.setSelected(mIsSelected);
				if (mDFDisplay != null) {
					mDFDisplay.setSelected(mPosition, mIsSelected);
				}
				break;
			}
		}
	}
}
