// Stand-in for the Baidu map SDK's MapStatus.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {

	public final LatLng target;
	public final float rotate;
	public final float zoom;

	MapStatus(LatLng target, float rotate, float zoom) {
		this.target = target;
		this.rotate = rotate;
		this.zoom = zoom;
	}

	public static final class Builder {
		private LatLng mTarget;
		private float mRotate, mZoom;

		public Builder target(LatLng target) { mTarget = target; return this; }

		public Builder rotate(float rotate) { mRotate = rotate; return this; }

		public Builder zoom(float zoom) { mZoom = zoom; return this; }

		public MapStatus build() { return new MapStatus(mTarget, mRotate, mZoom); }
	}
}
