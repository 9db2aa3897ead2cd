// Stand-in for the Baidu map SDK's Polyline: its points on the stand-in map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class Polyline extends Overlay {

	private final List<LatLng> mPoints;

	Polyline(PolylineOptions options, List<Overlay> onMap) {
		super(onMap);
		mPoints = options.mPoints;
	}

	public List<LatLng> getPoints() { return new ArrayList<>(mPoints); }
}
