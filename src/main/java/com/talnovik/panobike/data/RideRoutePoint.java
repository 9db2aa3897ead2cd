/*
 * One sample along a ride's route: elapsed seconds, sensor readings, distance, speed and a map
 * position.
 */
package com.talnovik.panobike.data;

import com.google.android.gms.maps.model.LatLng;

public class RideRoutePoint {
	
	public int miDurationInSecond;
	public int miHeartRate;	
	public int miCadence;
	public int miPower;
	public int miAltitudeInMeter;
	public int miGrade;
	public double mdDistanceInKm;
	public double mdSpeedInKm;
	public LatLng mLatLng;	
}
