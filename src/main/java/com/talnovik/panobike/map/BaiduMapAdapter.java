/*
 * Common base for the Baidu map screens. It owns a SupportMapFragment subclass, the BaiduMap that
 * fragment yields and the current route as BaiduLatLng points, and it implements MapAdapter with
 * empty defaults that subclasses override. The constructor creates the fragment and links it to
 * this adapter and the callback; attachMap, replaceMap and detachMap put it into or take it out of
 * a container. When the fragment's activity is created it calls initialMap, which reads mMap, and
 * then sets the callback, so mMap stays null until then and isMapAvailable guards later calls.
 */
package com.talnovik.panobike.map;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.belrenor.util.UtilDBG;
import com.talnovik.panobike.ActivityMain;
import com.talnovik.panobike.App;
import com.talnovik.panobike.RideGroupMember;

import java.util.ArrayList;
import java.util.List;

public abstract class BaiduMapAdapter implements MapAdapter {

    protected App mApp;
    protected ActivityMain mActivity;
    protected SupportMapFragment mMapFragment;
    protected BaiduMap mMap;
    protected OnMapCallback mListener;
    /**
     * Null until the first non-empty list is converted; after that the same list is emptied and
     * refilled.
     */
    protected List<BaiduLatLng> mListRoute;
    /**
     * -1 until fillInRideDataDetail stores a ride index.
     */
    protected int mIndexOfRideData = -1;

    public BaiduMapAdapter(App app, ActivityMain activity, OnMapCallback listener) {
        mApp = app;
        mActivity = activity;
        MapFragment mapFragment = new MapFragment();
        mapFragment.mAdapter = this;
        // The callback is only handed to the fragment here; mListener stays null until
        // onActivityCreated calls setOnMapCallback.
        mapFragment.mCallback = listener;
        mMapFragment = mapFragment;
    }

    /**
     * Public and static with an empty constructor, so the fragment manager can make it again when
     * the activity is restored. That copy has no adapter and leaves; the restored page adds its own.
     */
    public static class MapFragment extends SupportMapFragment {
        private BaiduMapAdapter mAdapter;
        private OnMapCallback mCallback;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            if (mAdapter == null) {
                getFragmentManager().beginTransaction().remove(this).commit();
                return;
            }
            // initialMap runs before the callback is set, so nothing done directly inside
            // initialMap can reach mListener.
            mAdapter.initialMap();
            mAdapter.setOnMapCallback(mCallback);
        }
    }

    /**
     * True only while the fragment is not detached and initialMap has produced a map; each false
     * case logs its reason.
     */
    protected boolean isMapAvailable() {
        if (isFragmentDetached()) {
            UtilDBG.d("MapFragment is detached");
            return false;
        } else if (mMap == null) {
            UtilDBG.d("map is null.");
            return false;
        }
        return true;
    }

    /**
     * An empty input is ignored and the previous route stays in place; otherwise the old points
     * are cleared and each Google LatLng is copied in order, so 5 input points leave exactly 5.
     */
    protected void convertBaiduLatLngList(List<LatLng> listRoute) {
        if (listRoute.size() > 0) {
            if (mListRoute != null) {
                mListRoute.clear();
            } else {
                mListRoute = new ArrayList<BaiduLatLng>();
            }
            for (LatLng latlng : listRoute) {
                mListRoute.add(new BaiduLatLng(latlng));
            }
        }
    }

    @Override
    public void setOnMapCallback(OnMapCallback listener) {
        mListener = listener;
    }

    @Override
    public void initialMap() {
        // Subclasses call this first, because everything they do next reads mMap.
        mMap = mMapFragment.getBaiduMap();
    }

    @Override
    public void onPause() {
        if (mMapFragment != null) {
            mMapFragment.onPause();
        }
    }

    @Override
    public void onResume() {
        if (mMapFragment != null) {
            mMapFragment.onResume();
        }
    }

    @Override
    public void clear() {
        if (mMap != null) {
            mMap.clear();
        }
    }

    @Override
    public void updateMapType(int mapType) {
        if (isMapAvailable()) {
            try {
                // 0 selects the normal map and 2 the satellite map; any other value, including 1,
                // falls back to normal.
                switch (mapType) {
                    case 0:
                        mMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                        break;
                    case 2:
                        mMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                        break;
                    default:
                        mMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isFragmentDetached() {
        // mMapFragment is set in the constructor and never cleared in this class, so it is read
        // without a null check here.
        return mMapFragment.isDetached();
    }

    @Override
    public void attachMap(FragmentManager fm, int resId) {
        if (mMapFragment != null) {
            // Added under MapConst.TAG_BAIDU_MAP_FRAGMENT, the same tag replaceMap uses.
            fm.beginTransaction().add(resId, mMapFragment, MapConst.TAG_BAIDU_MAP_FRAGMENT)
                    .attach(mMapFragment).commit();
        }
    }

    @Override
    public void replaceMap(FragmentManager fm, int resId) {
        if (mMapFragment != null) {
            fm.beginTransaction().replace(resId, mMapFragment, MapConst.TAG_BAIDU_MAP_FRAGMENT).commit();
        }
    }

    @Override
    public void detachMap(FragmentManager fm) {
        if (mMapFragment != null) {
            // commitAllowingStateLoss lets the detach go through even after the activity has saved
            // its state, where a plain commit would throw.
            fm.beginTransaction().detach(mMapFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void fillInRideDataDetail(int indexOfRide, List<com.google.android.gms.maps.model.LatLng> listRoute) {
        // Only stores data; nothing is drawn until a subclass reads mListRoute, for example in its
        // initialMap.
        mIndexOfRideData = indexOfRide;
        convertBaiduLatLngList(listRoute);
    }

    /**
     * From here down the defaults do nothing, so a subclass that does not override a method
     * ignores that call.
     */
    @Override
    public void updateLocationAndRoute(){}

    @Override
    public void setStartPoint(double dLatitude, double dLongitude){}

    @Override
    public void setEndPoint(double dLatitude, double dLongitude){}

    @Override
    public void restoreMapStatus(){}

    @Override
    public void updateCurrentLocation(double dLatitude, double dLongitude, boolean bUseDefaultMapZoom) {}

    @Override
    public void snapShot(){}

    @Override
    public void endRoute(){}

    @Override
    public void clearRoute(){}

    @Override
    public void rotateMapInDegree(double dDegree){}

    @Override
    public void updateRideGroupMemberMarker(RideGroupMember member, double dLat, double dLng){}

}
