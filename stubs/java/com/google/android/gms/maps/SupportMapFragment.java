// Stand-in for Google Maps' SupportMapFragment. No map is drawn: its view is an empty frame, and
// its GoogleMap keeps what the app puts on the map.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		mMap = new GoogleMap(view);
		return view;
	}

	// The map once the fragment's view exists, null before.
	public GoogleMap getMap() { return mMap; }
}
