// Stand-in for Google Maps' CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {

	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current) { return position; }
		};
	}

	public static CameraUpdate newLatLng(final LatLng target) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition c) { return new CameraPosition(target, c.zoom, c.tilt, c.bearing); }
		};
	}

	public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition c) { return new CameraPosition(target, zoom, c.tilt, c.bearing); }
		};
	}

	// Centres the camera on the bounds.
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		// Padding is ignored and zoom kept, where Maps also zooms to fit the bounds.
		return newLatLng(bounds.getCenter());
	}
}
