// Stand-in for Google Play services' fused location provider: hands the work on to Android's
// LocationManager, so fixes of its GPS provider reach the app's listener.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {

	public static final Object API = new Object();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static class FusedLocationProviderApi {

		private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

		public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
			android.location.LocationListener forward = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) { listener.onLocationChanged(location); }
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {}
				@Override
				public void onProviderEnabled(String provider) {}
				@Override
				public void onProviderDisabled(String provider) {}
			};
			removeLocationUpdates(client, listener);
			mListeners.put(listener, forward);
			// Only Android's GPS provider is used here, whereas the fused provider picks among
			// sources by priority.
			getManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.mInterval,
					request.mSmallestDisplacement, forward, Looper.getMainLooper());
		}

		public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
			android.location.LocationListener forward = mListeners.remove(listener);
			if (forward != null) getManager(client).removeUpdates(forward);
		}

		private LocationManager getManager(GoogleApiClient client) {
			return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		}
	}
}
