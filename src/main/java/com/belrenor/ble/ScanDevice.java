/*
 * Holds one scan candidate's name, address, device type and preference flag, plus found and
 * signal-strength fields for later updates.
 */
package com.belrenor.ble;

public class ScanDevice {
	String mName;
	String mAddress;
	BleConst.DTYPE mType;

	boolean mFound = false;
	int mRssi;
	boolean mPrefer;
	
	ScanDevice(String name, String address, BleConst.DTYPE type, boolean bPrefer) {
		mName = name;
		mAddress = address;
		mType = type;
		mPrefer = bPrefer;
	}

	public String getAddress() {
		return mAddress;
	}
}
