// Stand-in for the Baidu location SDK's BDLocation: a fix with its address.
package com.baidu.location;

public class BDLocation {

	private final double mLatitude;
	private final double mLongitude;
	private final double mAltitude;
	private final String mAddrStr;

	public BDLocation(double latitude, double longitude, double altitude, String addrStr) {
		mLatitude = latitude;
		mLongitude = longitude;
		mAltitude = altitude;
		mAddrStr = addrStr;
	}

	public double getLatitude() { return mLatitude; }

	public double getLongitude() { return mLongitude; }

	public double getAltitude() { return mAltitude; }

	public String getAddrStr() { return mAddrStr; }
}
