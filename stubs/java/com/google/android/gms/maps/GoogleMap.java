// Stand-in for Google Maps' GoogleMap, which is a renderer: nothing is drawn. It keeps the
// markers, polylines, camera and map type the app sets, and calls the listeners the app sets.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);
		View getInfoContents(Marker marker);
	}
	public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
	public interface OnMapClickListener { void onMapClick(LatLng point); }
	public interface SnapshotReadyCallback { void onSnapshotReady(Bitmap snapshot); }

	private final View mView;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<Marker> mMarkers = new ArrayList<>();
	private final List<Polyline> mPolylines = new ArrayList<>();
	private final UiSettings mUiSettings = new UiSettings();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private int mMapType = MAP_TYPE_NORMAL;
	private OnCameraChangeListener mCameraListener;

	GoogleMap(View view) { mView = view; }

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, mMarkers);
		mMarkers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline line = new Polyline(options, mPolylines);
		mPolylines.add(line);
		return line;
	}

	// What the app has put on the map.
	public List<Marker> getMarkers() { return new ArrayList<>(mMarkers); }

	public List<Polyline> getPolylines() { return new ArrayList<>(mPolylines); }

	public void clear() {
		mMarkers.clear();
		mPolylines.clear();
	}

	public void setMapType(int type) { mMapType = type; }

	public int getMapType() { return mMapType; }

	/**
	 * Ignored here, unlike Maps, which shows the user's location.
	 */
	public void setMyLocationEnabled(boolean enabled) {}

	public UiSettings getUiSettings() { return mUiSettings; }

	/**
	 * These setters drop their argument, so no info window is built and no click reaches the app.
	 */
	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {}

	public void setOnMapClickListener(OnMapClickListener listener) {}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) { mCameraListener = listener; }

	public CameraPosition getCameraPosition() { return mCamera; }

	// The camera moves at once; the camera listener hears of it from the main thread.
	public void moveCamera(CameraUpdate update) {
		mCamera = update.apply(mCamera);
		final CameraPosition camera = mCamera;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCameraListener != null) mCameraListener.onCameraChange(camera);
			}
		});
	}

	/**
	 * Jumps at once, where Maps animates the camera over time.
	 */
	public void animateCamera(CameraUpdate update) { moveCamera(update); }

	// A bitmap of the map view's size, handed over from the main thread.
	public void snapshot(final SnapshotReadyCallback callback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The bitmap is blank, not a picture of a map.
				callback.onSnapshotReady(Bitmap.createBitmap(Math.max(1, mView.getWidth()),
						Math.max(1, mView.getHeight()), Bitmap.Config.ARGB_8888));
			}
		});
	}
}
