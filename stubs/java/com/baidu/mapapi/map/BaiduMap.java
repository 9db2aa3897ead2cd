// Stand-in for the Baidu map SDK's BaiduMap, which is a renderer: nothing is drawn. It keeps the
// overlays, map status and map type the app sets, and calls the listeners the app sets.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);
		void onMapStatusChange(MapStatus status);
		void onMapStatusChangeFinish(MapStatus status);
	}
	public interface OnMapClickListener {
		void onMapClick(LatLng point);
		boolean onMapPoiClick(MapPoi poi);
	}
	public interface SnapshotReadyCallback { void onSnapshotReady(Bitmap snapshot); }

	private final View mView;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<Overlay> mOverlays = new ArrayList<>();
	private final UiSettings mUiSettings = new UiSettings();
	private MapStatus mStatus = new MapStatus(new LatLng(0, 0), 0, 4);
	private int mMapType = MAP_TYPE_NORMAL;
	private OnMapStatusChangeListener mStatusListener;

	BaiduMap(View view) { mView = view; }

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.create(mOverlays);
		mOverlays.add(overlay);
		return overlay;
	}

	// What the app has put on the map.
	public List<Overlay> getOverlays() { return new ArrayList<>(mOverlays); }

	public void clear() { mOverlays.clear(); }

	public void setMapType(int type) { mMapType = type; }

	public int getMapType() { return mMapType; }

	public void setMyLocationEnabled(boolean enabled) {}

	public UiSettings getUiSettings() { return mUiSettings; }

	public void setOnMapClickListener(OnMapClickListener listener) {}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) { mStatusListener = listener; }

	public MapStatus getMapStatus() { return mStatus; }

	// The status changes at once; the status listener hears of it from the main thread.
	public void animateMapStatus(MapStatusUpdate update) {
		mStatus = update.apply(mStatus);
		final MapStatus status = mStatus;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				OnMapStatusChangeListener listener = mStatusListener;
				if (listener != null) {
					listener.onMapStatusChangeStart(status);
					listener.onMapStatusChange(status);
					listener.onMapStatusChangeFinish(status);
				}
			}
		});
	}

	// A bitmap of the map view's size, handed over from the main thread.
	public void snapshot(final SnapshotReadyCallback callback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onSnapshotReady(Bitmap.createBitmap(Math.max(1, mView.getWidth()),
						Math.max(1, mView.getHeight()), Bitmap.Config.ARGB_8888));
			}
		});
	}
}
