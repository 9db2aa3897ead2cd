// Stand-in for Google Maps' Polyline: its points on the stand-in map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final List<Polyline> mOnMap;
	private List<LatLng> mPoints;

	public Polyline(PolylineOptions options, List<Polyline> onMap) {
		mOnMap = onMap;
		mPoints = new ArrayList<>(options.mPoints);
	}

	public void remove() { mOnMap.remove(this); }

	public void setPoints(List<LatLng> points) { mPoints = new ArrayList<>(points); }

	public List<LatLng> getPoints() { return new ArrayList<>(mPoints); }
}
