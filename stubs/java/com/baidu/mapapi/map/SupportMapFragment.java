// Stand-in for the Baidu map SDK's SupportMapFragment. No map is drawn: its view is an empty frame,
// and its BaiduMap keeps what the app puts on the map.
package com.baidu.mapapi.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private BaiduMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		mMap = new BaiduMap(view);
		return view;
	}

	// The map once the fragment's view exists, null before.
	public BaiduMap getBaiduMap() { return mMap; }
}
