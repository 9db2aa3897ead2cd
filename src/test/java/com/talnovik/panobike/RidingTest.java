/*
 * Tests the ride screen while simulated GPS fixes are fed to a shadowed LocationManager.
 * startWithGps grants the location permissions, turns the GPS provider on, starts the activity,
 * sends one fix and runs six seconds. After that, move adds fixes 6 m apart at one per virtual
 * second. mStep carries the position across calls, so the track keeps heading north between calls.
 * Checks read the recording status, views, the map and database rows. The last test builds a
 * version-1 schema and preferences by hand before initDatabase upgrades them.
 */
package com.talnovik.panobike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.talnovik.panobike.data.DBLocation;
import com.talnovik.panobike.data.DBMember;
import com.talnovik.panobike.data.DBTrip;
import com.talnovik.panobike.data.MemberData;
import com.talnovik.panobike.data.TripData;
import com.talnovik.panobike.fragment.FragmentStartRide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The ride screen around a GPS ride: auto-pause, discard, the data-page styles, and the
 * upgrade of a version-1 database.
 */
@RunWith(RobolectricTestRunner.class)
public class RidingTest extends AppTestBase {

	/**
	 * Set by startWithGps; move relies on it.
	 */
	private LocationManager mManager;
	/**
	 * Index of the next fix. It starts at 0, so the first fix sits exactly on the base latitude.
	 */
	private int mStep;

	// A fix 6 m north of the one before, one virtual second later: 21.6 km/h.
	private void move(int steps) {
		for (int i = 0; i < steps; i++) {
			runFor(1000);
			Location location = new Location(LocationManager.GPS_PROVIDER);
			// The post-increment means step n is n times 6/111195 degrees north of the base; step
			// 2, for example, adds 12/111195.
			location.setLatitude(25.0330 + (mStep++) * 6 / 111195.0);
			location.setLongitude(121.5654);
			location.setTime(System.currentTimeMillis());
			location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(mManager).simulateLocation(location);
		}
		// Extra time after the last fix lets it be handled before the caller checks anything.
		runFor(200);
	}

	private ActivityMain startWithGps() {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		mManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(mManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityMain main = startLaterMain();
		move(1);
		// Six more seconds after the first fix, before the ride starts.
		runFor(6000);
		return main;
	}

	/**
	 * Returns the first FragmentStartRide among the activity's fragments, or null if none is
	 * found.
	 */
	private FragmentStartRide rideScreen(ActivityMain main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof FragmentStartRide) return (FragmentStartRide) f;
		return null;
	}

	@Test
	public void aStopPausesTheRideAndMovingOnOrTappingThePanelResumesIt() throws Exception {
		// Auto-pause is turned on after start-up, so the first fix is not affected.
		ActivityMain main = startWithGps();
		main.enableAutoPause(true);
		View panel = main.findViewById(R.id.layout_auto_pause);
		main.findViewById(R.id.imgBtnRideDataControl).performClick();
		// No fix comes: the GPS speed stays 0 for four seconds of the ride's clock.
		waitFor(() -> app().getRecordingStatus() == App.RIDE_RECORDING_STATUS.AUTO_PAUSE);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// The ride timer stops itself just after it pauses; a rider's tap comes later.
		Thread.sleep(200);
		// Tapping the panel resumes at once and hides the panel.
		panel.performClick();
		assertEquals(App.RIDE_RECORDING_STATUS.RECORDING, app().getRecordingStatus());
		assertEquals(View.GONE, panel.getVisibility());

		// With no new fix, the ride pauses itself again before the moving check.
		waitFor(() -> app().getRecordingStatus() == App.RIDE_RECORDING_STATUS.AUTO_PAUSE);
		// The speed counts from the fifth fix on (the start-up check), and the next fix resumes.
		move(6);
		assertEquals(App.RIDE_RECORDING_STATUS.RECORDING, app().getRecordingStatus());
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void aDiscardedRideLeavesNoRowsAndTheNextRideKeepsOnlyItsOwnPoints() throws Exception {
		ActivityMain main = startWithGps();
		// Auto-pause is off, so the gaps between fixes can't pause the ride.
		main.enableAutoPause(false);
		View control = main.findViewById(R.id.imgBtnRideDataControl);
		control.performClick();
		move(8);
		// The second click on the control pauses the ride, which brings up the discard and save
		// buttons.
		control.performClick();
		main.findViewById(R.id.btnRideDataControlDiscard).performClick();
		runFor(500);
		// One connection serves both the discard check and the later save check.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath(App.DB_FILE_NAME).getPath(), null, 0);
		assertEquals(0, DBTrip.getTripDataList(db).size());
		// Route id 1 would hold the discarded ride's points; none must be left.
		assertEquals(0, DBLocation.getLatLngList(db, 1).size());

		control.performClick();
		move(12);
		control.performClick();
		main.findViewById(R.id.btnRideDataControlStopRecordingAndSave).performClick();
		runFor(500);
		List<TripData> trips = DBTrip.getTripDataList(db);
		assertEquals(1, trips.size());
		// Exactly the 12 fixes of the second ride, with none of the 8 discarded ones.
		assertEquals(12, DBLocation.getLatLngList(db, trips.get(0)._id).size());
	}

	@Test
	public void theStylesChosenInSettingsAreTheRideScreensDataPages() throws Exception {
		ActivityMain main = startLaterMain();
		// Opens the display-style dialog. Its pager holds four styles, and each option click
		// toggles that style.
		main.findViewById(R.id.display).performClick();
		runFor(500);
		Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("DISPLAY");
		ViewPager pager = (ViewPager) dialog.getView().findViewById(R.id.viewpager);
		// Standard and basic are in use; clear and advance take their places.
		for (int position = 0; position < 4; position++) {
			pager.setCurrentItem(position);
			runFor(500);
			// FragmentPagerAdapter tags its pages as android:switcher:<pager id>:<position>.
			dialog.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position)
				.getView().findViewById(R.id.view_option).performClick();
		}
		dialog.getView().findViewById(R.id.btnOK).performClick();
		runFor(500);

		// The chosen styles come back as indices 2 and 3 and fill ride pager pages 3 and 4. The
		// first lacks a distance field; the second has a grade field.
		assertEquals(2, main.getRideUI01());
		assertEquals(3, main.getRideUI02());
		Fragment ride = rideScreen(main);
		View first = ride.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3").getView();
		View second = ride.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":4").getView();
		assertNull(first.findViewById(R.id.txtRideDataDistance));
		assertNotNull(second.findViewById(R.id.txtRideDataGrade));

		// The day/night switch recolours the pages, and is kept.
		boolean day = main.isDayMode();
		int colour = ((TextView) first.findViewById(R.id.txtRideDataTime)).getCurrentTextColor();
		main.getWindow().getDecorView().findViewById(R.id.imgBtnActionBarDayNight).performClick();
		assertNotEquals(colour, ((TextView) first.findViewById(R.id.txtRideDataTime)).getCurrentTextColor());
		assertEquals(!day, SharedPrefWrapper.newInstance(main).isDayMode());
	}

	@Test
	public void theMapPagesTypeAndNavigationButtonReachTheMap() throws Exception {
		ActivityMain main = startWithGps();
		// The map controls are on ride pager page 2.
		View page = rideScreen(main).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2").getView();
		GoogleMap map = ((SupportMapFragment) main.getSupportFragmentManager().findFragmentByTag("tag_google_map_fragment")).getMap();
		Spinner types = (Spinner) page.findViewById(R.id.spnMapType);
		// Spinner index 2 gives the hybrid map type.
		types.setSelection(2);
		runFor(500);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		// In the drop-down only the chosen type is marked, also in a row reused from it.
		View chosen = types.getAdapter().getDropDownView(2, null, types);
		// Page 0 is drawn into the view made for index 2, so the check covers a reused row losing
		// its chosen-style background.
		assertNull(types.getAdapter().getDropDownView(0, chosen, types).getBackground());

		// Turning the heading-up navigation off turns the map back to north.
		map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
				.target(map.getCameraPosition().target).zoom(16).bearing(90).build()));
		// A bearing of 90 is set first, so the return to 0 after navigation is turned off can be
		// seen.
		page.findViewById(R.id.imgBtnNavigation).performClick();
		runFor(1000);
		assertFalse(main.mbMapNavigationIsOn);
		assertEquals(0, map.getCameraPosition().bearing, 0.001);
	}

	/**
	 * Builds a version-1 database by hand: a ride_data table and one route table, plus the old
	 * preferences. initDatabase must then carry them into the current tables.
	 */
	@Test
	public void aVersionOneDatabaseComesThroughWithItsRidesRoutesAndProfile() throws Exception {
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath(App.DB_FILE_NAME), null);
		old.execSQL("create table ride_data (route_id INTEGER, route_title TEXT, is_deleted INTEGER, is_synced_with_server INTEGER,"
			+ " time_inserted INTEGER, time_modified INTEGER, heart_rate_device_name TEXT, heart_rate_device_mac_address TEXT,"
			+ " csc_rate_device_name TEXT, csc_device_mac_address TEXT, year_start INTEGER, month_start INTEGER, day_start INTEGER,"
			+ " hour_start INTEGER, minute_start INTEGER, year_end INTEGER, month_end INTEGER, day_end INTEGER, hour_end INTEGER,"
			+ " minute_end INTEGER, duration_in_second INTEGER, speed_average_in_km REAL, speed_max_in_km REAL, distance_in_km REAL,"
			+ " heart_rate_average INTEGER, heart_rate_max INTEGER, cadence_average INTEGER, cadence_max INTEGER,"
			+ " altitude_max_in_meter INTEGER, altitude_min_in_meter INTEGER)");
		// The live ride. Its route id 7 pairs with the route table's name, and its figures are
		// checked after the upgrade.
		old.execSQL("insert into ride_data values (7, 'River loop', 0, 0, 0, 0, '', '', '', '', 2014, 5, 3, 8, 10, 2014, 5, 3, 9, 12,"
			+ " 3725, 18.5, 33.2, 19.1, 128, 160, 80, 95, 40, 12)");
		// Flagged deleted (is_deleted 1), so it must not come through.
		old.execSQL("insert into ride_data values (8, 'Deleted', 1, 0, 0, 0, '', '', '', '', 2014, 5, 4, 8, 10, 2014, 5, 4, 9, 12,"
			+ " 60, 1, 1, 1, 0, 0, 0, 0, 0, 0)");
		old.execSQL("create table ride_route_new_format7 (location_serial_num INTEGER, geo_lat REAL, geo_lng REAL, altitude REAL,"
			+ " cadence REAL, distance REAL, grade REAL, heart_rate REAL, speed REAL)");
		// Three points whose latitudes step by 0.01 from 25.0.
		for (int i = 0; i < 3; i++)
			old.execSQL("insert into ride_route_new_format7 values (?, ?, 121.5, 30, 80, ?, 1, 128, 18)", new Object[] { i, 25.0 + i * 0.01, i * 0.5 });
		// Version 1 makes the upgrade run when the database is next opened.
		old.setVersion(1);
		old.close();
		// The old profile preferences, with a mile distance unit, which should come through as
		// isMetric 0.
		app().getSharedPreferences("com.talnovik.panobike.preferences", 0).edit()
			.putString("user first Name", "Mei").putString("user last Name", "Lin").putString("user email", "mei@example.com")
			.putFloat("user height in cm", 165).putFloat("user weight in kg", 55).putString("distance unit", "mile").commit();

		// Opens and upgrades the database.
		app().initDatabase();

		SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath(App.DB_FILE_NAME).getPath(), null, 0);
		List<TripData> trips = DBTrip.getTripDataList(db);
		// The deleted ride is dropped, so one trip is left.
		assertEquals(1, trips.size());
		TripData trip = trips.get(0);
		assertEquals("River loop", trip.name);
		assertEquals(3725, trip.runTime_sec);
		assertEquals(19.1, trip.distance_km, 1e-9);
		assertEquals(33.2, trip.maxSpeed_kps, 1e-9);
		assertEquals(160, trip.maxHeartRate);
		assertEquals(3, DBLocation.getLatLngList(db, trip._id).size());
		// The third point's latitude is 25.0 + 2 × 0.01.
		assertEquals(25.02, DBLocation.getLatLngList(db, trip._id).get(2).latitude, 1e-9);
		MemberData member = DBMember.getPrimaryUserData(db);
		assertEquals("Mei", member.firstName);
		assertEquals("mei@example.com", member.email);
		assertEquals(165, member.heightInCM, 1e-3);
		assertEquals(0, member.isMetric);
	}
}
