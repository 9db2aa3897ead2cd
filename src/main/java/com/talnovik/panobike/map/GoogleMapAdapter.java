package com.talnovik.panobike.map;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.talnovik.panobike.ActivityMain;
import com.talnovik.panobike.App;
import com.talnovik.panobike.RideGroupMember;

import java.util.List;

/*
 * This is the adapter for re-use and
 * provide some default behaviors for sub-class to override.
 */
public abstract class GoogleMapAdapter implements MapAdapter
{
	// following variables are meant for sub-classes
	protected OnMapCallback mListener;
	/**
	 * Null until initialMap runs, so methods that can run earlier check it first.
	 */
	protected GoogleMap mMap;
	protected int mIndexOfRideData = -1;
	protected List<LatLng> mListRoute;  
	protected App mApp;
	protected ActivityMain mActivity;
	private SupportMapFragment mMapFragment;
	
	public GoogleMapAdapter(App app, ActivityMain activity, OnMapCallback listener) {
		mApp = app;
		mActivity = activity;
		// The map fragment calls initialMap once its map exists, then sets the callback, so code
		// in initialMap sees mListener as null. Both calls repeat each time the fragment's
		// activity is created.
		MapFragment mapFragment = new MapFragment();
		mapFragment.mAdapter = this;
		mapFragment.mCallback = listener;
		mMapFragment = mapFragment;
	}
	
	/**
	 * Public and static with an empty constructor, so the fragment manager can make it again when
	 * the activity is restored. That copy has no adapter and leaves; the restored page adds its own.
	 */
	public static class MapFragment extends SupportMapFragment {
		private GoogleMapAdapter mAdapter;
		private OnMapCallback mCallback;
		
		/*
		 * Subclass should implements initialMap and setOnMapCallback methods,
		 * so we invoke these methods after initial Map component.
		 */
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			if (mAdapter == null) {
				getFragmentManager().beginTransaction().remove(this).commit();
				return;
			}
			mAdapter.initialMap();
			mAdapter.setOnMapCallback(mCallback);
		}
	}
	
	/*
	 * implements the MapAdapter interface.
	 * If the sub-class do not need to override default behavior,
	 * just leave them alone.
	 */
	@Override
	public void setOnMapCallback(OnMapCallback onMapCallback) {
		mListener = onMapCallback;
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
		// clear markers and polyline in the mapview
		if (mMap != null) {
			mMap.clear();
		}
	}
	
	@Override
	public boolean isFragmentDetached() {
		// mMapFragment is set in the constructor and never cleared, so no null check is done here.
		return mMapFragment.isDetached();
	}
	
	@Override
	public void attachMap(FragmentManager fm, int resId) {
		if (mMapFragment != null) {
			fm.beginTransaction()
		  	  .add(resId, mMapFragment, MapConst.TAG_GOOGLE_MAP_FRAGMENT)
		  	  .attach(mMapFragment)
		  	  .commit();
		}
	}
	
	@Override
	public void replaceMap(FragmentManager fm, int resId) {
		if (mMapFragment != null) {
			fm.beginTransaction()
			  .replace(resId, mMapFragment, MapConst.TAG_GOOGLE_MAP_FRAGMENT)
			  .commit();
		}
	}
	
	@Override
	public void detachMap(FragmentManager fm) {
		if (mMapFragment != null) {
			// commitAllowingStateLoss lets the detach go through even after the activity has saved
			// its state, where commit() would throw.
			fm.beginTransaction()
		  	  .detach(mMapFragment)
		  	  .commitAllowingStateLoss();
		}
	}

	@Override
	public void updateMapType(int nSetting) {
		if (mMap != null) {
			// Other values leave the map type unchanged.
			switch (nSetting) {
			case 0:
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				break;
			case 1:
				mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				break;
			case 2:
				mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				break;
			}					
		}		
	}
	
	/*
	 * no-op, subclass implements this
	 */
	public void updateCurrentLocation(double dLatitude, double dLongitude, boolean bUseDefaultMapZoom){};
	public void setStartPoint(double dLatitude, double dLongitude) {};
	public void setEndPoint(double dLatitude, double dLongitude) {};
	public void updateLocationAndRoute() {};
	public void endRoute(){}
	public void restoreMapStatus() {};
	public void clearRoute() {};
	public void snapShot() {};
	public void rotateMapInDegree(double dDegrees) {};
	public void updateRideGroupMemberMarker(RideGroupMember member, double dLat, double dLng) {};
	/**
	 * Stores the caller's list itself. It must be called before the map is initialised, because
	 * initRouteData reads it.
	 */
	public void fillInRideDataDetail(int indexOfRideData, List<LatLng> listRoute) {
		mIndexOfRideData = indexOfRideData;
		mListRoute = listRoute;	
	}	
	/**
	 * Subclasses call this first so that mMap is set.
	 */
	public void initialMap() {
		// fetch the map from the fragment
		mMap = mMapFragment.getMap();
	}
}
