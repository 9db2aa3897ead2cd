/*
 * Shows one map SDK option in the map chooser and keeps its selected look in step with a
 * DFMapTypes dialog. The SDK travels in the arguments as its int value and is turned back into a
 * MapSDK in onCreate. Once the view is ready, the page asks the dialog which SDK is current. A tap
 * marks this page selected and reports it to the dialog, and unSelect lets a caller clear the
 * highlight.
 */
package com.talnovik.panobike.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnovik.panobike.R;
import com.talnovik.panobike.dialogfragment.DFMapTypes;
import com.talnovik.panobike.map.MapConst.MapSDK;

/**
 * One page of the map chooser, for one map SDK. A tap selects it and reports it to DFMapTypes.
 */
public class FMapTypeSettingPage extends Fragment implements View.OnClickListener {
	private static final String KEY_MAP_SDK = "map_sdk";

	private MapSDK mMapSDK;
	private View mViewOption;
	private DFMapTypes mDFMapTypes = null;

	public void setDFMapTypes(DFMapTypes dlg) {
		mDFMapTypes = dlg;
	}

	public static FMapTypeSettingPage newInstance(MapSDK sdk) {
		FMapTypeSettingPage f = new FMapTypeSettingPage();
		Bundle b = new Bundle();
		// Stored as an int so the Bundle can hold it; MapSDK.valueOf in onCreate turns it back.
		b.putInt(KEY_MAP_SDK, sdk.getValue());
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMapSDK = MapSDK.valueOf(getArguments().getInt(KEY_MAP_SDK));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.page_setting_option, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View rootView = getView();
		mViewOption = rootView.findViewById(R.id.view_option);
		mViewOption.setOnClickListener(this);
		// The current map type is read only here, so a dialog set after this point leaves the
		// option unselected until it is tapped.
		if (mDFMapTypes != null) {
			mViewOption.setSelected(mDFMapTypes.getCurrentMapType() == mMapSDK);
		}
		((TextView) rootView.findViewById(R.id.txt_display_style))
			.setText(mMapSDK == MapSDK.GOOGLE ? R.string.map_google : R.string.map_baidu);
	}

	public void unSelect() {
		// The view exists only after onActivityCreated; before that there is nothing to clear.
		if (mViewOption != null) {
			mViewOption.setSelected(false);
		}
	}

	@Override
	public void onClick(View v) {
		// A tap only ever sets the selection and never clears it; clearing is done through
		// unSelect.
		mViewOption.setSelected(true);
		if (mDFMapTypes != null) {
			mDFMapTypes.updateSelected(mMapSDK);
		}
	}
}
