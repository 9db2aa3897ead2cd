// Stand-in for the Baidu location SDK's LocationClientOption: keeps what the stand-in client uses.
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode { Hight_Accuracy, Battery_Saving, Device_Sensors }

	int mScanSpan;
	boolean mIsNeedAddress;

	public void setLocationMode(LocationMode mode) {}

	public void setCoorType(String coorType) {}

	public void setScanSpan(int millis) { mScanSpan = millis; }

	public void setIsNeedAddress(boolean isNeedAddress) { mIsNeedAddress = isNeedAddress; }

	public void setNeedDeviceDirect(boolean needDeviceDirect) {}

	public void setOpenGps(boolean openGps) {}
}
