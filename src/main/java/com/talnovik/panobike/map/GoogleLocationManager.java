/*
 * Supplies device positions and a readable place name to a PanoLocationListener through Google
 * Play services. The constructor builds a GoogleApiClient for the fused location API and connects
 * at once. onConnected then requests updates, and each fix is passed on as latitude, longitude and
 * altitude. A suspended connection reconnects, which starts updates again, and release removes
 * updates before it disconnects. setRideDataTitleByStartAddress reverse-geocodes a point on a
 * worker thread and reports the joined address.
 */
package com.talnovik.panobike.map;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.belrenor.util.UtilDBG;

import java.util.List;

public class GoogleLocationManager implements PanoLocationManager
											, GoogleApiClient.ConnectionCallbacks
											, GoogleApiClient.OnConnectionFailedListener
											, LocationListener {
	/**
	 * Set in the constructor and shared by the connection callbacks, stopLocationUpdate and
	 * release.
	 */
	private GoogleApiClient mGoogleApiClient;
	private PanoLocationListener mListener;
	private Context mContext;
	private LocationRequest mLocationRequest;
	
	public GoogleLocationManager(Context context) {
		mContext = context;
		buildGoogleApiClient(context);
		createLocationRequest();
	}
	
	protected synchronized void buildGoogleApiClient(Context context) {
	    mGoogleApiClient = new GoogleApiClient.Builder(context)
	        .addConnectionCallbacks(this)
	        .addOnConnectionFailedListener(this)
	        .addApi(LocationServices.API)
	        .build();
	    mGoogleApiClient.connect();
	}
	
	protected void createLocationRequest() {
	    mLocationRequest = new LocationRequest();
	    // LocationRequest intervals are in milliseconds, and setSmallestDisplacement tells the
	    // provider to skip fixes that moved less than the given distance in meters.
	    mLocationRequest.setInterval(2);
	    mLocationRequest.setFastestInterval(2);
	    mLocationRequest.setSmallestDisplacement(MapConst.LOCATION_UPDATE_DISPLACEMENT);
	    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}
	
	/**
	 * Requesting updates needs a connected client, so in this class only onConnected calls this
	 * method.
	 */
	private void startLocationUpdates() {
	    LocationServices
	    	.FusedLocationApi
	    	.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
	}
	
	@Override
	public void setLocationListener(PanoLocationListener listener) {
		mListener = listener;
	}

	@Override
	public void release() {
		// Updates are removed before the client is disconnected, if it ever connected.
		stopLocationUpdate();
		mListener = null;	 
		if (mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}
	
	@Override
	public void startLocationUpdate() {
		// no-op. Location updates start once the client is connected.
	}

	@Override
	public void stopLocationUpdate() {
		// Updates exist only on a connected client, and removing them from another one throws.
		if (mGoogleApiClient.isConnected())
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
	}

	/*
	 * implements of {@link PanoLocationManager} interface
	 */
	@Override
	public void setRideDataTitleByStartAddress(final double dLat, final double dLng) {
		// Geocoder.getFromLocation blocks while it looks up the address, so the lookup runs on a
		// new thread, and onAddressGot is called from that thread rather than the main one.
		new Thread(new Runnable() {
			public void run() {
				String strAddress = "";
				if( Geocoder.isPresent() )
				{
					Geocoder gc = new Geocoder(mContext);
					boolean bAddressIsObtained = false;
					// Allows up to five tries. An attempt that throws is retried, and the first
					// attempt that returns without throwing sets the flag, even if it found no
					// address, so the remaining iterations do nothing.
					for(int i=0 ; i<5 ; i++) {
						if(!bAddressIsObtained ) {
							try {
								List<Address> listAddress = gc.getFromLocation(dLat, dLng, 1);
								if( listAddress.size() > 0 ) {									
									Address addr = listAddress.get(0);
							
									// generate an address string for this location
									// - for user readability
									String str = addr.getAdminArea();
									// Parts are joined from broad to narrow and null parts are
									// skipped; for example, admin area "A", no sub-admin area and
									// locality "C" give "A, C".
									if( str != null ) {
										strAddress = str;
									}
									str = addr.getSubAdminArea();
									if( str != null ) {
										if( strAddress.equals("") ) {
											strAddress = str;
										}
										else {
											strAddress = strAddress + ", " + str;
										}
									}
									str = addr.getLocality();
									if( str != null ) {
										if( strAddress.equals("") ) {
											strAddress = str;
										}
										else {
											strAddress = strAddress + ", " + str;
										}
									}
									str = addr.getSubLocality();
									if( str != null ) {
										if( strAddress.equals("") ) {
											strAddress = str;
										}
										else {
											strAddress = strAddress + ", " + str;
										}
									}
									
									// An empty result list reports nothing, while an address whose
									// four parts are all null reports an empty string.
									if (mListener != null) {
										mListener.onAddressGot(strAddress);
									}
								}
								bAddressIsObtained = true;
								}
								catch (Exception e){
									e.printStackTrace();
								}
							}
					}
				}
			}
		}).start();
	}

	/*
	 * implements of {@link LocationListener, ConnectionCallbacks, OnConnectionFailedListener} interface
	 */
	@Override
	public void onConnected(Bundle bundle) {
		startLocationUpdates();
	}
	
	@Override
	public void onConnectionSuspended(int i) {
		UtilDBG.i("Connection suspended");
	    // Reconnecting leads to onConnected, which requests location updates again.
	    mGoogleApiClient.connect();
	}
    
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	    // A failure is only logged and no reconnect is tried, so no fixes arrive after it.
	    UtilDBG.i("Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
	}
	
	@Override
	public void onLocationChanged(Location location) {
	    // Fixes that arrive while no listener is set, for example after release, are dropped.
	    if (location != null && mListener != null) {
	    	mListener.onLocationChanged (location.getLatitude(), location.getLongitude(), location.getAltitude());
	    }
	}

}
