/*
 * Holds one ride as separate calendar, duration and metric fields. DBTrip.backupOldTripData
 * converts it into a trip row: the date parts become unix times with seconds dropped, and the ride
 * time becomes total seconds. The id and the sensor-device fields play no part in that conversion.
 */
package com.talnovik.panobike.data;

public class RideData {
	
	public int miId;
	
	// title
	public String msTitle;
	
	// start datetime
	public int miStartYear;
	public int miStartMonth;
	public int miStartDay;	
	public int miStartHour;
	public int miStartMinute;
	
	// end datetime
	public int miEndYear;
	public int miEndMonth;
	public int miEndDay;
	public int miEndHour;
	public int miEndMinute;
	
	// ride time
	public int miRideTimeHour;
	public int miRideTimeMinute;
	public int miRideTimeSecond;
	
	// distance
	public double mdDistanceInKm;
	
	// speed
	public double mdSpeedAverageInKm;
	public double mdSpeedMaxInKm;
	
	// heart rate
	public int miHeartRateAverage;
	public int miHeartRateMax;
	
	// cadence
	public int miCadenceAverage;
	public int miCadenceMax;
	
	// altitude
	public int miAltitudeMin;
	public int miAltitudeMax;
	
	// hr device
	public String msHrDeviceName;
	public String msHrDeviceMacAddress;
	
	// csc device
	public String msCscDeviceName;
	public String msCscDeviceMacAddress;
}
