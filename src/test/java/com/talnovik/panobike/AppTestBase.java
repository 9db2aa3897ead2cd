package com.talnovik.panobike;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.belrenor.cloud.MXWCloudWrapper;
import com.google.android.gms.maps.model.LatLng;
import com.talnovik.panobike.data.TripData;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Test helpers: waiting on the main looper while the cloud answers, and resetting the app's
 * process-wide singletons, which Robolectric keeps from one test to the next.
 */
public abstract class AppTestBase {

	protected App app() {
		return (App) RuntimeEnvironment.getApplication();
	}

	// Runs the main looper until the condition holds, for at most 15 s.
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Lets posted work and animations of the given length run.
	protected static void runFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected static String uniqueEmail() {
		return "rider" + System.nanoTime() + "@example.com";
	}

	// Signs up a new account through the app and waits for its token.
	protected String signUp(String email) throws Exception {
		app().initDatabase();
		app().signupUser(email, "secret1");
		waitFor(() -> MXWCloudWrapper.getInstance(app()).getAuthToken() != null);
		return MXWCloudWrapper.getInstance(app()).getAuthToken();
	}

	// The last main screen started, to recreate it as the system does.
	protected ActivityController<ActivityMain> mMainController;

	// Starts the main screen on a host with Bluetooth LE, whose system binds the app's BleService.
	protected ActivityMain startMain(Intent intent) {
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BleService service = Robolectric.setupService(BleService.class);
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BleService.class), service.onBind(intent));
		mMainController = Robolectric.buildActivity(ActivityMain.class, intent).setup();
		ActivityMain main = mMainController.get();
		// The system creates a bound service after the app asks for it: BleService takes the
		// BleWrapper that the activity has made by then.
		service.onCreate();
		runFor(2000);
		return main;
	}

	// The main screen as a later start opens it.
	protected ActivityMain startLaterMain() {
		app().getSharedPreferences("com.talnovik.panobike.preferences.ActivityStart", 0).edit()
			.putBoolean("is_first_finish", true).commit();
		app().setFirstLaunchFinish(true);
		return startMain(new Intent(app(), ActivityMain.class));
	}

	// Records a ride of three points, 0.36 km and one minute of values, and saves it.
	protected TripData recordRide() {
		app().startRecording();
		app().setRecordingStatus(App.RIDE_RECORDING_STATUS.RECORDING);
		for (int i = 0; i < 3; i++) {
			app().saveTripLocation(new LatLng(25.03 + i * 0.001, 121.56 + i * 0.002));
		}
		app().setCurrentAltitude(120);
		app().setCurrentHeartRate(130);
		app().setSensorSpeedInKm(21.5);
		app().addSensorDistanceInKm(0.36);
		for (int i = 0; i < 60; i++) {
			app().addRideTime();
			app().checkAndSaveTripValueInMinute();
		}
		app().addRideDataToHistory();
		app().setRecordingStatus(App.RIDE_RECORDING_STATUS.STOP);
		return app().getTripHistory(0);
	}

	@After
	public void resetSingletons() throws Exception {
		String[][] fields = {
			{ "com.talnovik.panobike.RideDataCenter", "mRideCenter" },
			{ "com.talnovik.panobike.RideMapCenter", "mMapCenter" },
			{ "com.talnovik.panobike.SharedPrefWrapper", "mWrapper" },
			{ "com.talnovik.panobike.data.MXWCloudManager", "mCM" },
			{ "com.talnovik.panobike.data.PrimaryUser", "mUser" },
			{ "com.talnovik.panobike.FacebookLoginManager", "mManager" },
			{ "com.talnovik.panobike.WeiboLoginManager", "mManager" },
			{ "com.belrenor.cloud.MXWCloudWrapper", "mInstance" },
			{ "com.belrenor.ble.BleWrapper", "mInstance" },
			{ "com.belrenor.ble.BleWrapper", "mBtAdapter" },
			{ "com.facebook.Session", "sActiveSession" },
		};
		for (String[] f : fields) {
			Field field = Class.forName(f[0]).getDeclaredField(f[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		Field discovering = Class.forName("com.belrenor.ble.BleDevice").getDeclaredField("mDiscovering");
		discovering.setAccessible(true);
		discovering.setBoolean(null, false);
		// The Facebook stand-in's callbacks of the screens the test opened.
		Field callbacks = Class.forName("com.facebook.Session").getDeclaredField("sHelperCallbacks");
		callbacks.setAccessible(true);
		((java.util.List<?>) callbacks.get(null)).clear();
	}
}
