/*
 * Runs the app's cloud calls against a local cloud server and checks the results both in the app
 * and through CloudServer's direct calls. wipeDatabase mimics a fresh install on another device,
 * after which the restore calls must rebuild the profile, sensors and trips from the cloud.
 * Uploads run in the background, so tests poll with waitFor until a remote id is set or the server
 * shows the change.
 */
package com.talnovik.panobike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.belrenor.cloud.MXWCloudWrapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.talnovik.panobike.data.BikeComData;
import com.talnovik.panobike.data.HeartRateSensorData;
import com.talnovik.panobike.data.PrimaryUser;
import com.talnovik.panobike.data.SpdCadSensorData;
import com.talnovik.panobike.data.TripData;
import com.talnovik.panobike.data.TripValueData;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The cloud jobs, through the app's own code, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest extends AppTestBase {

	// A fresh install on another device: an empty database, the same cloud user.
	private void wipeDatabase() {
		// The database is closed before its file is deleted, and initDatabase then creates it
		// empty.
		app().closeDatabase();
		app().deleteDatabase(App.DB_FILE_NAME);
		app().initDatabase();
	}

	private JSONArray serverTrips() throws Exception {
		// Uses the token the app holds at the time of the call, so it follows any token a later
		// login stores.
		return CloudServer.call("method=trip.get_trip_data_by_user_guid&timestamp=0&userGuid="
				+ app().getPrimaryUser().userGuid + "&auth_token=" + MXWCloudWrapper.getInstance(app()).getAuthToken())
				.getJSONArray("rows");
	}

	@Test
	public void signUpAndLogInGetATokenAndTheUser() throws Exception {
		String email = uniqueEmail();
		String token = signUp(email);
		long userGuid = app().getPrimaryUser().userGuid;
		// -1 is the unset user id, so a real id shows sign-up stored the cloud user.
		assertNotEquals(-1, userGuid);

		// Clearing the token lets the wait below end only when the login stores a new one, which
		// must differ from the sign-up token.
		MXWCloudWrapper.getInstance(app()).setAuthToken(null);
		app().loginUser(email, "secret1");
		waitFor(() -> MXWCloudWrapper.getInstance(app()).getAuthToken() != null);
		assertNotEquals(token, MXWCloudWrapper.getInstance(app()).getAuthToken());
		// The login must find the same cloud user as the sign-up.
		assertEquals(userGuid, app().getPrimaryUser().userGuid);
	}

	@Test
	public void forgotPasswordSendsANewOne() throws Exception {
		String email = uniqueEmail();
		CloudServer.registerWithProfile(email, "secret1", "Ada", "Lovelace");
		ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
		start.findViewById(R.id.btn_forgot_password).performClick();
		runFor(500);
		// The forgot-password form is page 1 of the first-launch pager, found by the pager's page
		// tag.
		View page = start.getSupportFragmentManager().findFragmentByTag("FIRST_LAUNCH").getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.first_view_pager + ":1").getView();
		((EditText) page.findViewById(R.id.edit_email)).setText(email);
		page.findViewById(R.id.btn_done).performClick();

		waitFor(() -> start.getString(R.string.warning_new_password_content).equals(ShadowToast.getTextOfLatestToast()));
		// Checked straight on the server: logging in with the old password now gets reply code
		// 102.
		assertEquals(102, CloudServer.call("method=user.login&username=" + email + "&password=secret1").getInt("code"));

		// An e-mail the cloud does not know is told so.
		((EditText) page.findViewById(R.id.edit_email)).setText(uniqueEmail());
		page.findViewById(R.id.btn_done).performClick();
		// For the unknown address the app opens an alert dialog rather than the success toast.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(start.getString(R.string.warning_email_not_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void profileIsSavedAndRestored() throws Exception {
		String email = uniqueEmail();
		signUp(email);
		PrimaryUser user = app().getPrimaryUser();
		user.firstName = "Mary Ann";
		user.lastName = "Evans";
		user.heightInCM = 165;
		user.weightInKG = 58;
		user.birthday = 631152000L;
		user.isMetric = 0;
		app().savePrimaryUserData();
		// remoteId leaves -1 once the cloud has saved the profile, so the save is complete before
		// the wipe.
		waitFor(() -> app().getPrimaryUser().remoteId != -1);

		wipeDatabase();
		// These blank the object still held in user, so the checks below pass only if the restore
		// writes into that object.
		user.firstName = "";
		user.lastName = "";
		user.heightInCM = 0;
		ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
		app().loginUser(email, "secret1");
		// Waits on lastName as the sign that the restore has finished.
		waitFor(() -> "Evans".equals(app().getPrimaryUser().lastName));
		assertEquals("Mary Ann", user.firstName);
		assertEquals(165f, user.heightInCM, 0f);
		assertEquals(631152000L, user.birthday);
		assertEquals(0, user.isMetric);
		assertTrue(start.findViewById(R.id.edit_firstname) != null);
	}

	@Test
	public void sensorsAreSavedAndRestoredButNotDeletedOnes() throws Exception {
		signUp(uniqueEmail());
		startLaterMain();
		HeartRateSensorData hrm = new HeartRateSensorData();
		hrm.name = "Chest strap";
		hrm.macAddress = "00:11:22:33:44:55";
		app().insertHRMSensorData(hrm);
		HeartRateSensorData oldHrm = new HeartRateSensorData();
		oldHrm.name = "Old strap";
		oldHrm.macAddress = "00:11:22:33:44:66";
		app().insertHRMSensorData(oldHrm);
		SpdCadSensorData csc = new SpdCadSensorData();
		csc.name = "Rear wheel";
		csc.macAddress = "66:55:44:33:22:11";
		csc.circum = 2096;
		csc.circumIndex = 7;
		app().insertCSCSensorData(csc);
		BikeComData bc = new BikeComData();
		bc.macAddress = "00:11:22:33:44:77";
		app().insertBCData(bc);
		// Before the cloud answers, a record read back has no remote id.
		assertEquals(-1, app().getBCDataList().get(0).remoteId);
		// The three sensors waited on must be on the cloud before the delete, so the delete has a
		// cloud row to mark.
		waitFor(() -> hrm.remoteId != -1 && oldHrm.remoteId != -1 && csc.remoteId != -1);
		// Deleting after upload leaves a deleted row on the cloud, which the restore must skip.
		app().deleteHRMSensorData(oldHrm);
		runFor(500);

		wipeDatabase();
		app().startRestoreBleSensorData();
		// The wait ends with one strap, the kept one, and one speed/cadence sensor.
		waitFor(() -> app().getHRMSensorDataList().size() == 1 && app().getCSCSensorDataList().size() == 1);
		// Half a second more, so a late extra row would still show before the checks.
		runFor(500);
		assertEquals("Chest strap", app().getHRMSensorDataList().get(0).name);
		SpdCadSensorData restored = app().getCSCSensorData("66:55:44:33:22:11");
		assertEquals("Rear wheel", restored.name);
		assertEquals(2096, restored.circum);
		assertEquals(7, restored.circumIndex);
	}

	private TripData recordRideAndCreate() throws Exception {
		final TripData trip = recordRide();
		// remoteId leaves -1 once the cloud has created the trip.
		waitFor(() -> trip.remoteId != -1);
		return trip;
	}

	@Test
	public void aTripIsCreatedWithItsRouteAndValuesThenRestoredOnANewDevice() throws Exception {
		signUp(uniqueEmail());
		ActivityMain main = startLaterMain();
		recordRideAndCreate();
		runFor(1000);
		// A ride's per-minute speeds are new local values, not yet synced, as its heart rates are.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath(App.DB_FILE_NAME).getPath(), null, 0);
		Cursor dirty = db.rawQuery("select isDirty from DBSpeed", null);
		assertTrue(dirty.moveToFirst());
		assertEquals(1, dirty.getInt(0));
		dirty.close();

		wipeDatabase();
		// Restoring on the wiped database pulls the trip, its route and its values from the cloud.
		app().startRestoreTripData();
		// The progress dialog stays until the route and the values of every trip are in.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, app().getTripHistoryList().size());
		TripData trip = app().getTripHistory(0);
		assertEquals(60, trip.runTime_sec);
		// The restored speed and heart rate values, looked up by the trip's new local _id.
		List<TripValueData> speeds = app().getTripValueList("DBSpeed", trip._id);
		assertEquals(21.5, speeds.get(0).doubleValue, 0.001);
		assertEquals(130, app().getTripValueList("DBHeartRate", trip._id).get(0).intValue);

		// The ride's detail shows the restored route, with its start and end markers.
		main.showRideDataDetail(0);
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("HISTORY_DETAIL") != null);
		runFor(500);
		Fragment detail = main.getSupportFragmentManager().findFragmentByTag("HISTORY_DETAIL")
				.getChildFragmentManager().findFragmentById(R.id.frame_history);
		GoogleMap map = ((SupportMapFragment) detail.getChildFragmentManager().findFragmentById(R.id.frameLayMapContainer)).getMap();
		List<LatLng> route = map.getPolylines().get(0).getPoints();
		assertEquals(3, route.size());
		// The third route point is two steps of 0.001 and 0.002 from 25.03, 121.56.
		assertEquals(new LatLng(25.03 + 2 * 0.001, 121.56 + 2 * 0.002), route.get(2));
		List<Marker> markers = map.getMarkers();
		// Marker 0 marks the start at the first route point and marker 1 the end at the last.
		assertEquals(main.getString(R.string.fragment_start_ride_map_route_start), markers.get(0).getTitle());
		assertEquals(route.get(0), markers.get(0).getPosition());
		assertEquals(main.getString(R.string.fragment_start_ride_map_route_end), markers.get(1).getTitle());
		assertEquals(route.get(2), markers.get(1).getPosition());
	}

	@Test
	public void renameAndDeleteReachTheServer() throws Exception {
		signUp(uniqueEmail());
		startLaterMain();
		TripData trip = recordRideAndCreate();
		runFor(1000);

		// Renames by local _id; the server's first trip row must take the new name.
		app().saveRideDataHistoryAfterRename(trip._id, "Evening loop");
		waitFor(() -> "Evening loop".equals(serverTrips().getJSONObject(0).getString("name")));

		app().saveRideDataHistoryAfterDeleteItems(0);
		// Deleting history position 0 keeps the server row but flags it is_Deleted 1.
		waitFor(() -> serverTrips().getJSONObject(0).getInt("is_Deleted") == 1);
	}
}
