// Stand-in for Google Maps' Marker: a title, a position and an icon on the stand-in map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final List<Marker> mOnMap;
	private final LatLng mPosition;
	private String mTitle;
	private BitmapDescriptor mIcon;

	public Marker(MarkerOptions options, List<Marker> onMap) {
		mOnMap = onMap;
		mPosition = options.mPosition;
		mTitle = options.mTitle;
		mIcon = options.mIcon;
	}

	public void remove() { mOnMap.remove(this); }

	public LatLng getPosition() { return mPosition; }

	public String getTitle() { return mTitle; }

	public void setTitle(String title) { mTitle = title; }

	public BitmapDescriptor getIcon() { return mIcon; }

	public void setIcon(BitmapDescriptor icon) { mIcon = icon; }

	public void hideInfoWindow() {}
}
