// Stand-in for Google Maps' CameraPosition.
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;
	public final float tilt;
	public final float bearing;

	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}

	public static final class Builder {
		private LatLng mTarget;
		private float mZoom, mBearing;

		public Builder target(LatLng target) { mTarget = target; return this; }

		public Builder zoom(float zoom) { mZoom = zoom; return this; }

		public Builder bearing(float bearing) { mBearing = bearing; return this; }

		/**
		 * Tilt is always 0; Maps would also reject a null target.
		 */
		public CameraPosition build() { return new CameraPosition(mTarget, mZoom, 0, mBearing); }
	}
}
