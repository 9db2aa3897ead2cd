// Stand-in for Google Maps' MarkerOptions.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	LatLng mPosition;
	String mTitle;
	BitmapDescriptor mIcon;

	public MarkerOptions position(LatLng position) { mPosition = position; return this; }

	public MarkerOptions title(String title) { mTitle = title; return this; }

	public MarkerOptions icon(BitmapDescriptor icon) { mIcon = icon; return this; }

	/**
	 * Anchor is ignored here.
	 */
	public MarkerOptions anchor(float u, float v) { return this; }
}
