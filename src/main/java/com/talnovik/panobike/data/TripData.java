/*
 * Summary record of one trip that starts from preset defaults, with string constants that can be
 * stored in deviceName.
 */
package com.talnovik.panobike.data;

import com.belrenor.cloud.BaseData;

public class TripData extends BaseData {
	public long _id;
	
	/**
	 * Text fields start as empty strings rather than null.
	 */
	public String name					= "";
	public String deviceName			= "";
	public long beginDate_unix			= 0;
	public long endDate_unix			= 0;
	public double distance_km			= 0;
	public int runTime_sec				= 0;
	public int calories					= 0;
	public double avgSpeed_kps			= 0;
	public double maxSpeed_kps			= 0;
	public double minAltitude			= 9999;
	public double maxAltitude			= 9999;
	/**
	 * Cadence, heart rate and power figures start at -1 rather than 0, unlike the distance, time
	 * and speed fields.
	 */
	public int avgCadence				= -1;
	public int maxCadence				= -1;
	public int avgHeartRate				= -1;
	public int maxHeartRate				= -1;
	public int avgPower					= -1;
	public int maxPower					= -1;
	
	public static final String DEVICE_ANDROID	= "Android";
	public static final String DEVICE_IPHONE	= "iphone";
	public static final String DEVICE_BIKE_COM_A = "Bike A";
	public static final String DEVICE_BIKE_COM_B = "Bike B";
}
