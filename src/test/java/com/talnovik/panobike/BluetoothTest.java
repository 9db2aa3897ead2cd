package com.talnovik.panobike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.talnovik.panobike.data.BikeComData;
import com.talnovik.panobike.data.TripData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

/**
 * The Bluetooth sensors and the bike computer, with the devices played by BlePeer.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest extends AppTestBase {

	private static final UUID HRM_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
	private static final UUID HRM_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
	private static final UUID CSC_SERVICE = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
	private static final UUID CSC_MEASUREMENT = UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb");

	private int mWheel, mCrank, mTime;

	@Before
	public void bluetoothOn() {
		shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BlePeer.adapter()).setState(BluetoothAdapter.STATE_ON);
	}

	// Answers the app's scans for the given time.
	private void advertise(BlePeer peer, long millis) {
		for (long t = 0; t < millis; t += 100) {
			runFor(100);
			peer.advertise();
		}
	}

	// Answers the app's scans until it connects to the peer.
	private void advertiseUntilConnected(BlePeer peer) throws Exception {
		for (int i = 0; i < 300 && peer.gatt == null; i++) {
			advertise(peer, 100);
		}
		assertNotNull(peer.gatt);
		runFor(3000);
	}

	// A CSC measurement: wheel and crank turns and the time, in 1/1024 s, since the last one.
	private byte[] csc(int wheelTurns, int crankTurns, int ticks) {
		mWheel += wheelTurns;
		mCrank += crankTurns;
		mTime += ticks;
		return new byte[] { 3, (byte) mWheel, (byte) (mWheel >> 8), (byte) (mWheel >> 16), (byte) (mWheel >> 24),
				(byte) mTime, (byte) (mTime >> 8), (byte) mCrank, (byte) (mCrank >> 8), (byte) mTime, (byte) (mTime >> 8) };
	}

	// Pairs the speed/cadence sensor from the Accessories screen with a custom 2096 mm wheel,
	// and waits until it is connected.
	private BlePeer pairCsc(ActivityMain main) throws Exception {
		BlePeer sensor = new BlePeer("00:11:22:33:44:02", "CSC", CSC_SERVICE, CSC_MEASUREMENT,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0x1816);
		main.changeFragment(2);
		runFor(500);
		main.findViewById(R.id.btn_pair_csc).performClick();
		advertise(sensor, 14000);
		main.findViewById(R.id.acc_csc_wheel_circum).performClick();
		((NumberPicker) main.findViewById(R.id.picker_wheel)).setValue(0);
		main.findViewById(R.id.btn_picker_ok).performClick();
		((NumberPicker) main.findViewById(R.id.picker_wheel_custom_integer)).setValue(2);
		((NumberPicker) main.findViewById(R.id.picker_wheel_custom_decimal)).setValue(96);
		main.findViewById(R.id.btn_picker_ok).performClick();
		runFor(1000);
		main.findViewById(R.id.btn_csc_save).performClick();
		assertEquals(2096, app().getCSCSensorData(sensor.device.getAddress()).circum);
		advertiseUntilConnected(sensor);
		main.changeFragment(0);
		return sensor;
	}

	@Test
	public void theSpeedCadenceSensorsFiguresReachTheRideAndTheSavedTrip() throws Exception {
		ActivityMain main = startLaterMain();
		BlePeer sensor = pairCsc(main);
		main.enableAutoPause(false);
		main.findViewById(R.id.imgBtnRideDataControl).performClick();
		// 8 wheel turns and 3 crank turns every 2 s: 240 and 90 a minute.
		for (int i = 0; i < 6; i++) {
			sensor.send(csc(8, 3, 2048));
			runFor(2000);
		}
		assertEquals(240 * 2.096 * 0.06, app().getSensorSpeedInKm(), 0.5);
		assertEquals(90, app().getCurrentRideViewData().cadence);
		// The first packet sets the baseline; five more add 40 turns of 2.096 m.
		assertEquals(40 * 2.096 / 1000, app().getSensorDistanceInKm(), 0.001);

		main.findViewById(R.id.imgBtnRideDataControl).performClick();
		main.findViewById(R.id.btnRideDataControlStopRecordingAndSave).performClick();
		runFor(500);
		TripData trip = app().getTripHistroy(0);
		assertEquals(40 * 2.096 / 1000, trip.distance_km, 0.001);
		assertEquals(90, trip.maxCadence);
	}

	@Test
	public void aReconnectedSensorsFirstSampleAddsNoDistance() throws Exception {
		ActivityMain main = startLaterMain();
		BlePeer sensor = pairCsc(main);
		main.enableAutoPause(false);
		main.findViewById(R.id.imgBtnRideDataControl).performClick();
		for (int i = 0; i < 3; i++) {
			sensor.send(csc(8, 3, 2048));
			runFor(2000);
		}
		double before = app().getSensorDistanceInKm();

		// The link drops and comes back; the sensor has turned 100,000 times in its life.
		sensor.dropLink();
		sensor.gatt = null;
		advertiseUntilConnected(sensor);
		sensor.send(csc(100000, 3, 2048));
		runFor(2000);
		sensor.send(csc(8, 3, 2048));
		runFor(2000);
		assertEquals(before + 8 * 2.096 / 1000, app().getSensorDistanceInKm(), 0.001);
	}

	@Test
	public void wheelSizesComeBackToTheMillimetre() {
		BikeComData bc = new BikeComData();
		long[] values = new long[8];
		for (int mm = 1000; mm <= 3500; mm++) {
			values[2] = mm;
			values[3] = mm;
			bc.fromValues(values);
			bc.toValues(values);
			assertEquals(mm, values[2]);
			assertEquals(mm, values[3]);
		}
	}

	@Test
	public void aPairedHeartRateMonitorConnectsAndItsHeartRateReachesTheRide() throws Exception {
		BlePeer hrm = new BlePeer("00:11:22:33:44:01", "HRM", HRM_SERVICE, HRM_MEASUREMENT,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0x180D);
		ActivityMain main = startLaterMain();
		main.changeFragment(2);
		runFor(500);
		main.findViewById(R.id.btn_pair_hrm).performClick();
		advertise(hrm, 14000);
		Dialog name = ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.edit_input)).setText("Chest strap");
		name.findViewById(R.id.btn_ok).performClick();
		assertEquals("Chest strap", ((TextView) main.findViewById(R.id.text_hrm1_name)).getText().toString());

		advertiseUntilConnected(hrm);
		assertEquals(main.getString(R.string.connected), ((TextView) main.findViewById(R.id.text_hrm1_state)).getText().toString());

		main.changeFragment(0);
		main.findViewById(R.id.imgBtnRideDataControl).performClick();
		for (int i = 0; i < 3; i++) {
			hrm.send(new byte[] { 0, (byte) 130 });
			runFor(1000);
		}
		assertEquals(130, app().getCurrentRideViewData().heartRate);
	}
}
