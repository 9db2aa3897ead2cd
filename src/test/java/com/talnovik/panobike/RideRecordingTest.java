package com.talnovik.panobike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.talnovik.panobike.data.TripData;
import com.talnovik.panobike.map.GoogleStartRideMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Recording a ride from GPS fixes, shown live on the map and saved to the history.
 */
@RunWith(RobolectricTestRunner.class)
public class RideRecordingTest extends AppTestBase {

	private static final double START_LAT = 25.0330;
	private static final double START_LNG = 121.5654;
	// 6 m of latitude: one fix a second is 21.6 km/h.
	private static final double STEP = 6 / 111195.0;

	private void fix(LocationManager manager, int step) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(START_LAT + step * STEP);
		location.setLongitude(START_LNG);
		location.setAltitude(30 + step);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf(manager).simulateLocation(location);
	}

	@Test
	public void aGpsRideIsRecordedShownOnTheLiveMapAndSaved() throws Exception {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityMain main = startLaterMain();
		main.enableAutoPause(false);
		fix(manager, 0);
		runFor(6000);

		main.findViewById(R.id.imgBtnRideDataControl).performClick();
		for (int step = 1; step <= 10; step++) {
			runFor(1000);
			fix(manager, step);
		}
		runFor(500);

		GoogleMap map = ((SupportMapFragment) main.getSupportFragmentManager().findFragmentByTag("tag_google_map_fragment")).getMap();
		List<LatLng> route = map.getPolylines().get(0).getPoints();
		assertEquals(10, route.size());
		assertEquals(START_LAT + 10 * STEP, route.get(9).latitude, 1e-9);
		Marker start = null, current = null;
		for (Marker marker : map.getMarkers()) {
			if (marker.getTitle().equals(main.getString(R.string.fragment_start_ride_map_route_start))) start = marker;
			if (marker.getTitle().equals(main.getString(R.string.fragment_start_ride_map_route_current_location))) current = marker;
		}
		assertEquals(route.get(0), start.getPosition());
		assertEquals(route.get(9), current.getPosition());
		// The start-up check wants three fixes in a row whose speed is close to the one before:
		// the first step took 7 s, so the second fix jumps to 21.6 km/h and restarts the count.
		// The distance then counts from the fifth fix on: 6 steps of 6 m.
		assertEquals(21.6, app().getGpsSpeedInKm(), 0.5);
		assertEquals(21.6, app().getSensorSpeedInKm(), 0.5);
		assertEquals(0.036, app().getSensorDistanceInKm(), 0.002);
		// A map whose fragment is not ready yet draws the route later, when it is.
		new GoogleStartRideMap(app(), main, null).updateLocationAndRoute();

		main.findViewById(R.id.imgBtnRideDataControl).performClick();
		main.findViewById(R.id.btnRideDataControlStopRecordingAndSave).performClick();
		runFor(500);
		TripData trip = app().getTripHistory(0);
		assertEquals(0.036, trip.distance_km, 0.002);
		assertEquals(21.6, trip.maxSpeed_kps, 0.5);
		assertTrue(trip.avgSpeed_kps > 0 && trip.avgSpeed_kps <= trip.maxSpeed_kps);
	}
}
