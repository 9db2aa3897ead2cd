/*
 * Checks RideDataCenter's derived figures on the instance from getInstance. Each test first calls
 * the reset or init methods, so values set by earlier code don't leak in. Values go in through the
 * setters and update calls, and the averages, maxima and per-minute flag are read back.
 */
package com.talnovik.panobike;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of a ride's figures, from the sensors and from GPS.
 */
@RunWith(RobolectricTestRunner.class)
public class RideDataCenterTest extends AppTestBase {

	@Test
	public void sensorAveragesAndMaxima() {
		RideDataCenter ride = RideDataCenter.getInstance(app());
		ride.resetHeartRate();
		ride.resetCadence();
		// Right after the reset the average heart rate is 0.
		assertEquals(0, ride.getTripAverageHeartRate());
		for (int heartRate : new int[] { 120, 131, 140 }) {
			ride.setCurrentHeartRate(heartRate);
			ride.updateHeartRate();
		}
		// The average is an integer mean: 391 / 3.
		assertEquals(130, ride.getTripAverageHeartRate());
		assertEquals(140, ride.getTripMaxHeartRate());
		for (int cadence : new int[] { 80, 95, 90 }) {
			ride.setCurrentCadence(cadence);
			ride.updateCadence();
		}
		// 265 / 3 truncates to 88.
		assertEquals(88, ride.getTripAverageCadence());
		assertEquals(95, ride.getTripMaxCadence());

		ride.resetMaxMinAltitude();
		// Right after a reset the maximum is the unavailable marker, not 0.
		assertEquals(RideDataCenter.ALTITUDE_VALUE_UNAVAILABLE, ride.getTripMaxAltitude());
		for (int altitude : new int[] { 100, 80, 120 }) {
			ride.updateAltitude(altitude);
		}
		assertEquals(120, ride.getTripMaxAltitude());
		assertEquals(80, ride.getTripMinAltitude());
	}

	@Test
	public void speedAverageIsDistanceOverTimeCappedAtTheMaximum() {
		RideDataCenter ride = RideDataCenter.getInstance(app());
		ride.initSpeed();
		ride.resetDistance();
		ride.resetRideTime();
		ride.setSensorSpeedInKm(30);
		ride.updateSensorMaxSpeedInKm(RideDataCenter.MAX_SPEED_CALCULATION_SOURCE.CSC_SENSOR);
		ride.setSensorSpeedInKm(20);
		ride.updateSensorMaxSpeedInKm(RideDataCenter.MAX_SPEED_CALCULATION_SOURCE.CSC_SENSOR);
		// A lower later speed leaves the 30 km/h maximum in place.
		assertEquals(30, ride.getSensorSpeedMaxInKm(), 0);
		ride.setGpsSpeedInKm(25);
		ride.updateGpsMaxSpeedInKm();

		// 900 ticks are 15 minutes; the flag is cleared after each check.
		for (int second = 1; second <= 900; second++) {
			ride.addRideTime();
			// The per-minute values are due each 60 s.
			assertEquals(second % 60 == 0, ride.needSaveTripValue());
			ride.resetTripValueInMinute();
		}
		ride.addSensorDistanceInKm(5);
		ride.addGpsDistanceInKm(5);
		ride.updateSensorSpeedAverageInKm();
		ride.updateGpsSpeedAverageInKm();
		// 5 km in 900 s is 20 km/h.
		assertEquals(20, ride.getSensorSpeedAverageInKm(), 1e-9);
		assertEquals(20, ride.getGpsSpeedAverageInKm(), 1e-9);

		ride.addSensorDistanceInKm(10);
		ride.addGpsDistanceInKm(10);
		ride.updateSensorSpeedAverageInKm();
		ride.updateGpsSpeedAverageInKm();
		// 15 km in 900 s would be 60 km/h: the average never passes the maximum.
		assertEquals(30, ride.getSensorSpeedAverageInKm(), 1e-9);
		// Same clamp for GPS: its maximum was 25.
		assertEquals(25, ride.getGpsSpeedAverageInKm(), 1e-9);
	}
}
