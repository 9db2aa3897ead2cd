// Stand-in for the Baidu map SDK's MarkerOptions.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class MarkerOptions extends OverlayOptions {

	LatLng mPosition;
	String mTitle;
	BitmapDescriptor mIcon;

	public MarkerOptions position(LatLng position) { mPosition = position; return this; }

	public MarkerOptions title(String title) { mTitle = title; return this; }

	public MarkerOptions icon(BitmapDescriptor icon) { mIcon = icon; return this; }

	/**
	 * The anchor is ignored here; the Baidu SDK places the icon by it.
	 */
	public MarkerOptions anchor(float u, float v) { return this; }

	@Override
	Overlay create(List<Overlay> onMap) { return new Marker(this, onMap); }
}
