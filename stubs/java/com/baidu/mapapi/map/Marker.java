// Stand-in for the Baidu map SDK's Marker: a title, a position and an icon on the stand-in map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class Marker extends Overlay {

	private final LatLng mPosition;
	private String mTitle;
	private BitmapDescriptor mIcon;

	Marker(MarkerOptions options, List<Overlay> onMap) {
		super(onMap);
		mPosition = options.mPosition;
		mTitle = options.mTitle;
		mIcon = options.mIcon;
	}

	public LatLng getPosition() { return mPosition; }

	public String getTitle() { return mTitle; }

	public void setTitle(String title) { mTitle = title; }

	public BitmapDescriptor getIcon() { return mIcon; }

	public void setIcon(BitmapDescriptor icon) { mIcon = icon; }
}
