// Stand-in for the Baidu map SDK's MapStatusUpdateFactory.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

/**
 * Keeps the current zoom in newLatLngBounds, whereas the Baidu SDK also zooms so that the bounds
 * fit.
 */
public class MapStatusUpdateFactory {

	public static MapStatusUpdate newMapStatus(final MapStatus status) {
		return new MapStatusUpdate() {
			@Override
			MapStatus apply(MapStatus current) { return status; }
		};
	}

	public static MapStatusUpdate newLatLng(final LatLng target) {
		return new MapStatusUpdate() {
			@Override
			MapStatus apply(MapStatus s) { return new MapStatus(target, s.rotate, s.zoom); }
		};
	}

	public static MapStatusUpdate newLatLngZoom(final LatLng target, final float zoom) {
		return new MapStatusUpdate() {
			@Override
			MapStatus apply(MapStatus s) { return new MapStatus(target, s.rotate, zoom); }
		};
	}

	// Centres the map on the bounds.
	public static MapStatusUpdate newLatLngBounds(LatLngBounds bounds) { return newLatLng(bounds.getCenter()); }
}
