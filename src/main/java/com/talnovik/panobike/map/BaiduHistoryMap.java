/*
 * Shows one finished ride on a Baidu map: the points stored through fillInRideDataDetail are drawn
 * as a polyline between a red start pin and a blue end pin, and the camera is fitted to their
 * bounds. initialMap runs from the map fragment once its activity is created. It turns off the
 * my-location layer, turns on the compass, forwards map taps to the callback and draws the route.
 * The status-change listener fits the camera to the route once more on the first status change
 * that finds a route, then unregisters itself. snapShot passes the captured map bitmap to the
 * callback.
 */
package com.talnovik.panobike.map;

import android.graphics.Bitmap;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.talnovik.panobike.ActivityMain;
import com.talnovik.panobike.App;
import com.talnovik.panobike.R;

import java.util.ArrayList;

public class BaiduHistoryMap extends BaiduMapAdapter {

    /**
     * Registered in initialMap; on the first in-progress status change that finds a loaded route
     * it animates to the route's bounds and then removes itself.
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
            // With no route or an empty one nothing happens, and the listener stays registered for
            // the next change.
            if (mListRoute != null && mListRoute.size() != 0) {
                LatLngBounds.Builder boundsRideRoute = new LatLngBounds.Builder();
                for (BaiduLatLng latLng : mListRoute) {
                    boundsRideRoute.include(latLng.getLatLng());
                }
                MapStatusUpdate mapUpdate = MapStatusUpdateFactory
                        .newLatLngBounds(boundsRideRoute.build());
                mMap.animateMapStatus(mapUpdate);
                // Clearing the listener makes the fit a one-time step, so later user pans and
                // zooms are not pulled back to the route.
                mMap.setOnMapStatusChangeListener(null);
            }
        }

        /**
         * 地图状态改变结束
         *
         * @param status
         *            地图状态改变结束后的地图状态
         */
        public void onMapStatusChangeFinish(MapStatus status) {
        }
    };

    public BaiduHistoryMap(App app, ActivityMain activity, OnMapCallback listener) {
        super(app, activity, listener);
    }

    /**
     * Redraws the whole route from mListRoute, and only when both the map and the list exist. All
     * overlays are cleared first, then drawing happens only for 4 to 9999 points, so a 3-point
     * route leaves the map blank.
     */
    private void initRouteData() {
        if ((mMap != null) && (mListRoute != null)) {
            mMap.clear();
            int countRoutes = mListRoute.size();
            if (countRoutes > 3 && countRoutes < 10000) {
                // The first and last recorded points become the start and end pins.
                BaiduLatLng routeStart = mListRoute.get(0);
                BaiduLatLng routeEnd = mListRoute.get(countRoutes - 1);
                ArrayList<LatLng> routeList = new ArrayList<LatLng>();

                for (BaiduLatLng latlng : mListRoute) {
                    routeList.add(latlng.getLatLng());
                }

                mMap.addOverlay(new PolylineOptions().width(MapConst.ROUTE_WIDTH).color(MapConst.ROUTE_COLOR)
                        .points(routeList));

                mMap.addOverlay(new MarkerOptions()
                        .position(routeStart.getLatLng())
                        .title(mActivity
                                .getString(R.string.fragment_start_ride_map_route_start))
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.pin_red)));

                mMap.addOverlay(new MarkerOptions()
                        .position(routeEnd.getLatLng())
                        .title(mActivity
                                .getString(R.string.fragment_start_ride_map_route_end))
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.pin_blue)));

                MapStatusUpdate mapUpdate;
                // Any exception while building or applying the bounds is printed and dropped; the
                // overlays added above stay, but the camera does not move.
                try {
                    LatLngBounds.Builder boundsRideRoute = new LatLngBounds.Builder();
                    for (BaiduLatLng latLng : mListRoute) {
                        boundsRideRoute.include(latLng.getLatLng());
                    }
                    mapUpdate = MapStatusUpdateFactory
                            .newLatLngBounds(boundsRideRoute.build());
                    mMap.animateMapStatus(mapUpdate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void initialMap() {
        super.initialMap();
        mMap.setMyLocationEnabled(false);
        mMap.getUiSettings().setCompassEnabled(true);
        // Registered before initRouteData, so the one-time refit is already in place when the
        // route is drawn.
        mMap.setOnMapStatusChangeListener(mOnMapStatusChangeListener);
        mMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                return false;
            }

            @Override
            public void onMapClick(LatLng latLng) {
                if (mListener != null) {
                    mListener.onMapClick();
                }
            }
        });
        // The route must already be stored through fillInRideDataDetail by now, or initRouteData
        // draws nothing.
        initRouteData();
    }

    @Override
    public void snapShot() {
        // The bitmap arrives later through the callback and is forwarded only if a listener is set
        // at that moment.
        mMap.snapshot(new BaiduMap.SnapshotReadyCallback() {

            public void onSnapshotReady(Bitmap snapshot) {
                if (mListener != null) {
                    mListener.onSnapshotReady(snapshot);
                }
            }
        });
    }

}
