/*
 * Draws the live ride on a Baidu map: the recorded trip from App as a polyline with a red start
 * pin, a marker for the rider's current position, and one blue pin per ride group member.
 * initialMap applies the activity's map type, then redraws the recorded route while recording, or
 * otherwise clears the map and centers on the activity's current position, and finally registers
 * the status listener. The listener writes each final camera target, bearing and zoom back into
 * the activity. restoreMapStatus reads those values to rebuild the view, and rotateMapInDegree and
 * updateCurrentLocation consult the activity's default-zoom flag. endRoute and clearRoute switch
 * the current marker between the rider icon and the blue end pin.
 */
package com.talnovik.panobike.map;


import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.belrenor.util.UtilDBG;
import com.talnovik.panobike.ActivityMain;
import com.talnovik.panobike.App;
import com.talnovik.panobike.R;
import com.talnovik.panobike.RideGroupMember;

import java.util.ArrayList;
import java.util.HashMap;

public class BaiduStartRideMap extends BaiduMapAdapter {

    /**
     * Handles to the overlays this class drew, kept so each can be removed or restyled on its own;
     * null when not drawn.
     */
    private Marker mMarkerRideStart = null;
    private Marker mMarkerRideLast = null;
    private Polyline mPolylineRoute = null;
    /**
     * Member name to that member's marker; a name seen again replaces its earlier marker.
     */
    private HashMap<String, Marker> mMapMemberMarker = new HashMap<String, Marker>();

	public BaiduStartRideMap(App app, ActivityMain activity, OnMapCallback listener) {
		super(app, activity, listener);
	}

    @Override
    public void clear() {
        // Each overlay is removed and its handle nulled before super.clear() wipes the map; an
        // exception is printed and the remaining steps are skipped.
        try {
            if (mMarkerRideStart != null) {
                mMarkerRideStart.remove();
                mMarkerRideStart = null;
            }

            if (mMarkerRideLast != null) {
                mMarkerRideLast.remove();
                mMarkerRideLast = null;
            }

            if (mPolylineRoute != null) {
                mPolylineRoute.remove();
                mPolylineRoute = null;
            }
            super.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	public void initialMap() {
        super.initialMap();
        if (isMapAvailable()) {
            // mActivity.miMapType goes through the base mapping, so 2 shows satellite and any
            // other value shows the normal map.
            updateMapType(mActivity.miMapType);
            try {
                // While recording, the route is rebuilt from App's trip points; otherwise the
                // rider marker is placed at the activity's last position, always at the default
                // zoom because true is passed.
                if (mApp.getRecordingStatus() == App.RIDE_RECORDING_STATUS.RECORDING) {
                    updateLocationAndRoute();
                } else {
                    mMap.clear();
                    updateCurrentLocation(mActivity.mdCurrentLat,
                            mActivity.mdCurrentLng, true);
                }
                mMap.setOnMapStatusChangeListener(mOnMapStatusChangeListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}

    @Override
    public void updateLocationAndRoute() {
        UtilDBG.d("[MORGAN] BaiduStartRideMap > updateLocationAndRoute - mMap=" + mMap);
        if (isMapAvailable()) {
            // Clearing drops every overlay, member pins included, before the route is rebuilt from
            // scratch.
            mMap.clear();
            // If the trip list is empty, the previous mListRoute is kept and that route is drawn
            // again.
            convertBaiduLatLngList(mApp.getCurrentTripLatLngList());
            // mListRoute is only created from a non-empty list and always refilled with at least
            // one point, so get(0) below has a point.
            if (mListRoute != null) {
                if (mPolylineRoute != null) {
                    mPolylineRoute.remove();
                }
                ArrayList<LatLng> routeList = new ArrayList<LatLng>();
                for (BaiduLatLng latlng : mListRoute) {
                    routeList.add(latlng.getLatLng());
                }
                int size = mListRoute.size();

                // The line needs 4 to 9999 points, but the pins and camera move below happen for
                // any route, so 2 points give two markers and no line.
                if (size > 3 && size < 10000) {
                    mPolylineRoute = (Polyline) mMap .addOverlay(new PolylineOptions().width(MapConst.ROUTE_WIDTH)
                            .color(MapConst.ROUTE_COLOR).points(routeList));
                }

                LatLng latLngStart = routeList.get(0);
                LatLng latLngCurrent = routeList.get(mListRoute.size() - 1);
                // The last point goes through setEndPoint, so it gets the rider icon rather than
                // an end pin, and the camera then recenters on it.
                setStartPoint(latLngStart.latitude, latLngStart.longitude);
                setEndPoint(latLngCurrent.latitude, latLngCurrent.longitude);
                mMap.animateMapStatus(MapStatusUpdateFactory
                        .newLatLng(latLngCurrent));
            }
        }
    }

	@Override
	public void updateCurrentLocation(double dLatitude, double dLongitude, boolean bUseDefaultMapZoom) {
        if (isMapAvailable()) {
            try {
                // 刪除舊點
                if (mMarkerRideLast != null) {
                    // The old rider marker is removed first so only one is shown.
                    mMarkerRideLast.remove();
                }

                setEndPoint(dLatitude, dLongitude);

                // 移動地圖
                if (!bUseDefaultMapZoom && mActivity.mbMapSetToDefaultZoomLevelSuccessfully) {
                    mMap.animateMapStatus(MapStatusUpdateFactory
                             .newLatLng(new LatLng(dLatitude, dLongitude)));
                } else {
                    mMap.animateMapStatus(MapStatusUpdateFactory
                             .newLatLngZoom(new LatLng(dLatitude, dLongitude), MapConst.MAP_ZOOM_LEVEL_DEFAULT));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}

    @Override
    public void setStartPoint(double dLatitude, double dLongitude) {
        // mMarkerRideStart holds only the newest start marker added here.
        if (isMapAvailable()) {
            mMarkerRideStart = (Marker) mMap.addOverlay(new MarkerOptions()
                    .position(new LatLng(dLatitude, dLongitude))
                    .title(mActivity.getString(R.string.fragment_start_ride_map_route_start))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red)));
        }
    }

    @Override
    public void setEndPoint(double dLatitude, double dLongitude) {
        if (isMapAvailable()) {
            // Anchoring at (0.5, 0.5) puts the middle of the rider icon on the point.
            mMarkerRideLast = (Marker) mMap.addOverlay(new MarkerOptions()
                    .position(new LatLng(dLatitude, dLongitude))
                    .title(mActivity.getString(R.string.fragment_start_ride_map_route_current_location))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.fragment_start_ride_map_user_location))
                    .anchor(.5f, .5f));
        }
    }

    @Override
    public void endRoute() {
        // Needs a rider marker: it becomes the blue end pin in place, and the current address is
        // stored as the ride's end address.
        if (isMapAvailable() && (mMarkerRideLast != null)) {
            mApp.setAddressRideEnd(mApp.getAddressRideCurrentLocation());
            mMarkerRideLast.setTitle(mActivity.getString(R.string.fragment_start_ride_map_route_end));
            mMarkerRideLast.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_blue));
        }
    }

    @Override
    public void clearRoute() {
        // Turns the marker back into the rider icon and removes the start pin and line, leaving
        // only the rider's position.
        if (isMapAvailable()) {
            if (mMarkerRideLast != null) {
                mMarkerRideLast.setTitle(mActivity.getString(R.string.fragment_start_ride_map_route_current_location));
                mMarkerRideLast.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.fragment_start_ride_map_user_location));
            }
            if (mMarkerRideStart != null) {
                mMarkerRideStart.remove();
                mMarkerRideStart = null;
            }
            if (mPolylineRoute != null) {
                mPolylineRoute.remove();
                mPolylineRoute = null;
            }
        }
    }

	@Override
	public void restoreMapStatus() {
        if (isMapAvailable()) {
            updateMapType(mActivity.miMapType);
            // A value of -1 in either saved coordinate means no camera state was stored, and the
            // camera is left as it is.
            if (mActivity.mMapCameraLat != -1 && mActivity.mMapCameraLng != -1) {
                MapStatusUpdate mapUpdate = MapStatusUpdateFactory
                        .newMapStatus(new MapStatus.Builder()
                                .target(new LatLng(mActivity.mMapCameraLat, mActivity.mMapCameraLng))
                                .rotate(mActivity.mfMapBearing).zoom(mActivity.mfMapZoom).build());
                try {
                    mMap.animateMapStatus(mapUpdate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
	}

	/**
	 * The holder's marker is a Google one, so the Baidu markers are kept here by member name.
	 */
	@Override
	public void updateRideGroupMemberMarker(RideGroupMember member, double dLat, double dLng) {
		if (isMapAvailable()) {
			// The name is the key, so two members with the same name share one marker and
			// overwrite each other's position.
			Marker marker = mMapMemberMarker.get(member.msMemberName);
			if (marker != null) {
				marker.remove();
			}
			mMapMemberMarker.put(member.msMemberName, (Marker) mMap.addOverlay(new MarkerOptions()
					.position(new LatLng(dLat, dLng)).title(member.msMemberName)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_blue))));
		}
	}

	@Override
	public void rotateMapInDegree(double dDegree) {
		// The rider marker is the rotation center, and nothing happens without it.
		if (isMapAvailable() && (mMarkerRideLast != null)) {
            MapStatusUpdate mapUpdate;
            // Once the default zoom has been reached the present zoom is kept; before that the
            // default zoom is applied with the rotation.
            if (mActivity.mbMapSetToDefaultZoomLevelSuccessfully) {
                mapUpdate = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                        .target(mMarkerRideLast.getPosition())
                        .rotate((float) dDegree)
                        .zoom(mMap.getMapStatus().zoom)
                        .build());
            } else {
                mapUpdate = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                        .target(mMarkerRideLast.getPosition())
                        .rotate((float) dDegree)
                        .zoom(MapConst.MAP_ZOOM_LEVEL_DEFAULT)
                        .build());
            }
            mMap.animateMapStatus(mapUpdate);
		}
	}

	/**
	 * Only the finish callback does work.
	 */
	private BaiduMap.OnMapStatusChangeListener mOnMapStatusChangeListener = new BaiduMap.OnMapStatusChangeListener() {
		/**
		 * 手势操作地图，设置地图状态等操作导致地图状态开始改变
		 *
		 * @param status
		 *            地图状态改变开始时的地图状
		 */
		public void onMapStatusChangeStart(MapStatus status) {
		}

		/**
		 * 地图状态变化中
		 *
		 * @param status
		 *            当前地图状态
		 */
		public void onMapStatusChange(MapStatus status) {
		}

		/**
		 * 地图状态改变结束
		 *
		 * @param status
		 *            地图状态改变结束后的地图状态
		 */
		public void onMapStatusChangeFinish(MapStatus status) {
            // Stored in the activity so restoreMapStatus can rebuild this view later.
            mActivity.mMapCameraLat = status.target.latitude;
            mActivity.mMapCameraLng = status.target.longitude;
            mActivity.mfMapBearing = status.rotate;
            mActivity.mfMapZoom = status.zoom;

            // The flag is set only when a change ends at exactly the default zoom. Once true, it
            // is never cleared here.
            if (!mActivity.mbMapSetToDefaultZoomLevelSuccessfully && (status.zoom == MapConst.MAP_ZOOM_LEVEL_DEFAULT)) {
                mActivity.mbMapSetToDefaultZoomLevelSuccessfully = true;
            }
		}
	};

}
