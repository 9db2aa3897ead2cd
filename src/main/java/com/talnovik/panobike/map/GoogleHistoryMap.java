/*
 * Shows one recorded ride on a Google map as a route polyline with a red start pin and a blue end
 * pin, and fits the camera to that route. The map fragment calls initialMap once its map exists.
 * That method fetches the map, sets the UI options, listeners and a custom info window, and then
 * initRouteData draws from mListRoute, which fillInRideDataDetail must have set first. Info
 * windows use mIndexOfRideData to look up the trip and show its start or end time. Map clicks and
 * snapshots go to the OnMapCallback, which is set after initialMap returns.
 */
package com.talnovik.panobike.map;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.belrenor.util.UtilCalendar;
import com.belrenor.util.UtilDBG;
import com.belrenor.util.UtilLocale;
import com.talnovik.panobike.ActivityMain;
import com.talnovik.panobike.App;
import com.talnovik.panobike.R;
import com.talnovik.panobike.data.TripData;

public class GoogleHistoryMap extends GoogleMapAdapter {

	public GoogleHistoryMap(App app,ActivityMain activity, OnMapCallback listener) {
		super(app,activity,listener);		
	}
	
	/**
	 * Clears anything already drawn and rebuilds the overlays from mListRoute; an empty route only
	 * resets the camera. mListRoute must not be null, because size() is called on it.
	 */
	private void initRouteData() {
		UtilDBG.d("HistoryGoogleMap > initRouteData - mMap = " + mMap);
		if (mMap != null) {
			mMap.clear();
			int countRoutes = mListRoute.size(); 
		    if (countRoutes > 0) {
		    	LatLng routeStart = mListRoute.get(0);
		    	LatLng routeEnd = mListRoute.get(countRoutes - 1);
		    	mMap.addPolyline(new PolylineOptions().width(MapConst.ROUTE_WIDTH).color(MapConst.ROUTE_COLOR).addAll(mListRoute));
		  
		        mMap.addMarker(new MarkerOptions().position(routeStart)
		                        .title(mActivity.getString(R.string.fragment_start_ride_map_route_start))
		                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red)));		        
		        mMap.addMarker(new MarkerOptions().position(routeEnd)
		                        .title(mActivity.getString(R.string.fragment_start_ride_map_route_end))
		                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_blue)));

			    // newLatLngBounds with only a padding needs the map view to be laid out and throws
			    // if it is not yet; the catch keeps the overlays that were just added, and the
			    // camera-change listener fits the route again later.
			    try{
			    	int padding = MapConst.PADDING_RIDE_ROUTE_BOUNDS;
			    	LatLngBounds.Builder builder = new LatLngBounds.Builder();
			    	for (LatLng item : mListRoute) {
			    		builder.include(item);
			    	}
			    	LatLngBounds bounds = builder.build();
				    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
				    mMap.moveCamera(cu);	
				}
			    catch (Exception e)
			    {
			    	e.printStackTrace();
			    }
		    }
		    else
		    {
		    	// With no points to fit, the camera goes to latitude 0, longitude 0 at zoom 0,
		    	// which shows the whole world.
		    	CameraUpdate camUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).build());
				mMap.moveCamera(camUpdate);
		    }
		}
	}
	
	/*
	 * fits the camera to the whole route on the first camera change
	 */
	private final GoogleMap.OnCameraChangeListener mOnHistoryCameraChangeListener  = new GoogleMap.OnCameraChangeListener() {
		@Override
		public void onCameraChange(CameraPosition camPosition) {
			UtilDBG.d("HistoryGoogleMap > mapOnCameraChangeListener.onCameraChange().");
			
			// While the route is empty the listener does nothing and stays registered; it removes
			// itself only after fitting a non-empty route, so later pans and zooms by the user are
			// left alone.
			if (mListRoute.size() != 0) {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (LatLng item : mListRoute) {
					builder.include(item);
				}
				LatLngBounds bounds = builder.build();
				CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, MapConst.PADDING_RIDE_ROUTE_BOUNDS);
				mMap.moveCamera(cu);
				
				// Don't invoke this listener again
				mMap.setOnCameraChangeListener(null);				
			}
		}
	};
	
	
	/*
	 * implements MapAdapter interface
	 */
	@Override
	public void initialMap() {
		// This call must come first because it fetches mMap from the fragment, and every later
		// step here uses it.
		super.initialMap();
	
		// hide the user's location dot and the my-location button
		mMap.setMyLocationEnabled(false);
		
		UiSettings mapUi = mMap.getUiSettings();
		mapUi.setMyLocationButtonEnabled(false);
		mapUi.setZoomControlsEnabled(false);
		mapUi.setCompassEnabled(true);

		//set listener for map status change and do some actions here 
		mMap.setOnCameraChangeListener(mOnHistoryCameraChangeListener);
		// getInfoWindow returns a complete view, so the map uses it for the whole window and never
		// consults getInfoContents.
		mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter()
		{
			public View getInfoContents(Marker marker) {
				return null;
			}
		
			public View getInfoWindow(Marker marker) {
					
				View v =  mActivity.getLayoutInflater().inflate(R.layout.map_marker_info_window, null);
				
				TextView txtMsg = (TextView) v.findViewById(R.id.txtMsg);
				TextView txtTime = (TextView) v.findViewById(R.id.txtTime);
				TextView txtDate = (TextView) v.findViewById(R.id.txtDate);				
				TextView view = (TextView) v.findViewById(R.id.txtAddress);
				
				String title = marker.getTitle();
				txtMsg.setText(title);
				// The trip is looked up with the index stored by fillInRideDataDetail at the
				// moment the window opens.
				TripData trip = mApp.getTripHistory(mIndexOfRideData);
				
				UtilCalendar cal=null;
				// The marker title chooses the timestamp: the start title shows
				// trip.beginDate_unix, the end title shows trip.endDate_unix, and any other title
				// leaves cal null. Both titles come from the same string resources that
				// initRouteData uses, so the texts must stay identical.
				if (title.equals(mActivity.getString(R.string.fragment_start_ride_map_route_start))) {
					cal = new UtilCalendar (trip.beginDate_unix, null);
				}
				else if (title.equals(mActivity.getString(R.string.fragment_start_ride_map_route_end))) {					
					cal = new UtilCalendar(trip.endDate_unix, null);
				}	
				
				txtTime.setText(UtilLocale.calToString(cal,UtilLocale.DateFmt.HM));
				txtDate.setText(UtilLocale.calToString(cal,UtilLocale.DateFmt.YMD));
				return v;
			}
		});
		
		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
        	public void onInfoWindowClick(Marker marker) {
            	// Tapping an open info window closes it.
            	marker.hideInfoWindow();
        	}
    	});
		
		mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			public void onMapClick(LatLng point) {

				// mListener is read when the click happens, so it sees the callback the fragment
				// sets after initialMap.
				if (mListener != null) {
					mListener.onMapClick();
				}
			}
		});		
		
		initRouteData();
	}
	
	@Override
	public void snapShot() {
		// The snapshot arrives asynchronously in the callback, and the bitmap is dropped if no
		// listener is set.
		mMap.snapshot(new GoogleMap.SnapshotReadyCallback(){
			@Override
			public void onSnapshotReady(Bitmap snapshot) {
				if (mListener != null) {
					mListener.onSnapshotReady(snapshot);
				}
			}});		
	}
}
