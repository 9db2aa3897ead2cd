// Stand-in for Google Maps' PolylineOptions.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

	final List<LatLng> mPoints = new ArrayList<>();
	/**
	 * Width and colour start at 0 here, whereas Google Maps defaults to a width of 10 and opaque
	 * black.
	 */
	float mWidth;
	int mColor;

	public PolylineOptions width(float width) { mWidth = width; return this; }

	public PolylineOptions color(int color) { mColor = color; return this; }

	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng p : points) mPoints.add(p);
		return this;
	}
}
