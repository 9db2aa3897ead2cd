// Stand-in for the Baidu location SDK's LocationClient: hands the work on to Android's
// LocationManager, so fixes of its GPS provider reach the app's listener, with the address that
// Android's Geocoder finds when the option asks for one.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

public class LocationClient {

	private final Context mContext;
	private BDLocationListener mListener;
	private LocationClientOption mOption = new LocationClientOption();

	private final LocationListener mForward = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (mListener != null) {
				mListener.onReceiveLocation(new BDLocation(location.getLatitude(), location.getLongitude(),
						location.getAltitude(), mOption.mIsNeedAddress ? findAddress(location) : null));
			}
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onProviderDisabled(String provider) {}
	};

	public LocationClient(Context context) { mContext = context; }

	public void registerLocationListener(BDLocationListener listener) { mListener = listener; }

	public void setLocOption(LocationClientOption option) { mOption = option; }

	public void start() {
		getManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, mOption.mScanSpan, 0, mForward,
				Looper.getMainLooper());
	}

	public void stop() { getManager().removeUpdates(mForward); }

	private LocationManager getManager() {
		return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	private String findAddress(Location location) {
		try {
			List<Address> list = new Geocoder(mContext).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (list != null && !list.isEmpty()) return list.get(0).getAddressLine(0);
		} catch (Exception e) {
			// no address for this fix
		}
		return null;
	}
}
