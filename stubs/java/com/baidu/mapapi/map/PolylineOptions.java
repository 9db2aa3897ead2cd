// Stand-in for the Baidu map SDK's PolylineOptions.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions extends OverlayOptions {

	List<LatLng> mPoints = new ArrayList<>();

	/**
	 * Width and colour are ignored, unlike the Baidu SDK.
	 */
	public PolylineOptions width(int width) { return this; }

	public PolylineOptions color(int color) { return this; }

	public PolylineOptions points(List<LatLng> points) { mPoints = new ArrayList<>(points); return this; }

	@Override
	Overlay create(List<Overlay> onMap) { return new Polyline(this, onMap); }
}
