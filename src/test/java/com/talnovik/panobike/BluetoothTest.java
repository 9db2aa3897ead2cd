/*
 * Drives the app's Bluetooth screens and ride screen under Robolectric while BlePeer objects play
 * a bike computer, heart rate straps and a speed/cadence sensor. A test opens a screen, clicks
 * through it and calls advertise or advertiseUntilConnected, which answers the app's scans until
 * the app's connection sets the peer's gatt. It then sends notifications or reads what the app
 * wrote, and advances time with runFor before asserting on app state, views or the cloud.
 * BikeComputer keeps the frames the app writes and answers its reads. csc builds speed/cadence
 * packets from running totals that grow across calls within a test.
 */
package com.talnovik.panobike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.belrenor.ble.BleCmdListList;
import com.belrenor.ble.BleWrapper;
import com.talnovik.panobike.data.BikeComData;
import com.talnovik.panobike.data.HeartRateSensorData;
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

	/**
	 * The standard Bluetooth SIG heart rate and cycling speed/cadence services and their
	 * measurement characteristics, in full base-UUID form; the sensors' last constructor argument
	 * repeats the 16-bit numbers 0x180D and 0x1816.
	 */
	private static final UUID HRM_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
	private static final UUID HRM_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
	private static final UUID CSC_SERVICE = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
	private static final UUID CSC_MEASUREMENT = UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb");

	/**
	 * The bike computer's own service and the single characteristic through which the app both
	 * reads and writes its frames.
	 */
	private static final UUID BC_SERVICE = UUID.fromString("4D610611-7877-656C-6C00-477569646572");
	private static final UUID BC_CHARAC = UUID.fromString("4D61F601-7877-656C-6C00-477569646572");

	/**
	 * Running totals behind csc(): cumulative wheel turns, crank turns and the sensor clock in
	 * 1/1024 s. JUnit makes a new test object per test, so they start at zero in each test and
	 * grow across its packets.
	 */
	private int mWheel, mCrank, mTime;

	// The bike computer: it answers a request (03, 05, or a 16-bit trip index) with its system
	// frame, its bike frame or a trip record, keeps the frames written to it (02, 04), and shows
	// the live frame (01).
	private static class BikeComputer extends BlePeer {
		/**
		 * The 20-byte system frame. Byte 0 stays 3, the request code that reads it back, because
		 * writes copy only bytes 1 to 19.
		 */
		final byte[] system = new byte[20];
		/**
		 * The 20-byte bike frame, whose byte 0 stays 5 for the same reason.
		 */
		final byte[] bike = new byte[20];
		/**
		 * Trip records keyed by their 16-bit index; any index not put here is answered with 20
		 * zero bytes.
		 */
		final java.util.Map<Integer, byte[]> trips = new java.util.HashMap<>();
		/**
		 * The last live frame written, first byte 1, and a count of them, so a test can count
		 * frames over a span of time.
		 */
		byte[] display;
		int displays;

		BikeComputer() {
			// Readable and writable rather than notifying; the last argument is 0 where the
			// sensors pass their 16-bit service number.
			super("00:11:22:33:44:0C", "Pano Computer", BC_SERVICE, BC_CHARAC,
					BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
			system[0] = 3;
			// Besides the code byte, byte 6 is the only one set; the first test reads it back as
			// is24Hr 1.
			system[6] = 1;
			// bike A 2096 mm, bike B 2100 mm, ART 3600 s, ODO 123456 m, zones 150 and 90
			byte[] frame = { 5, 0x08, 0x30, 0x08, 0x34, 0, 0, 0x0E, 0x10, 0, 0x01, (byte) 0xE2, 0x40, (byte) 150, 90 };
			// Only the first 15 bytes are filled; the rest of the 20-byte frame stays zero.
			System.arraycopy(frame, 0, bike, 0, frame.length);
		}

		@Override
		protected byte[] answer(byte[] written) {
			// A two-byte write is a trip request, read big-endian: 300 arrives as 0x01, 0x2C and
			// gives (1 << 8) | 44 = 300. Masking with 0xFF keeps a byte above 127 from turning
			// negative.
			if (written.length == 2) {
				return trips.getOrDefault((written[0] & 0xFF) << 8 | written[1] & 0xFF, new byte[20]);
			}
			switch (written[0]) {
			// A live frame is kept as the array written, not copied, and gets no reply.
			case 1:
				display = written;
				displays++;
				return null;
			case 2:
			case 4:
				// Code 2 writes the system frame and 4 the bike frame; only bytes 1 to 19 are
				// copied, so the stored code byte never changes.
				System.arraycopy(written, 1, written[0] == 2 ? system : bike, 1, 19);
				return null;
			default:
				// Code 3 reads the system frame and any other code the bike frame; the clone means
				// the reply is a new array, not the stored frame.
				return (written[0] == 3 ? system : bike).clone();
			}
		}
	}

	// Sets the bike computer up from the Accessories screen.
	private BikeComputer setUpBikeComputer(ActivityMain main) throws Exception {
		BikeComputer bc = new BikeComputer();
		// Page 2 is the Accessories screen; half a second lets it lay out before its setup button
		// is clicked.
		main.changeFragment(2);
		runFor(500);
		main.findViewById(R.id.btn_bc_setup).performClick();
		advertiseUntilConnected(bc);
		return bc;
	}

	@Test
	public void theBikeComputersSetupIsReadKeptHereAndOnTheCloudAndForgotten() throws Exception {
		String token = signUp(uniqueEmail());
		ActivityMain main = startLaterMain();
		setUpBikeComputer(main);
		BikeComData record = app().getBCDataList().get(0);
		// bike1Circum is held in metres, so 2.096 times 1000 rounds to the 2096 mm the frame
		// carried.
		assertEquals(2096, Math.round(record.bike1Circum * 1000));
		assertEquals(123456, record.odoInMeter);
		assertEquals(150, record.heartRateZone);
		assertEquals(1, record.is24Hr);
		// Bike B's 2100 mm reaches the screen as text, followed by the unit string.
		assertEquals("2100 " + main.getString(R.string.acc_millimeter), text(main, R.id.text_bc_bikeb));
		long guid = app().getPrimaryUser().userGuid;
		// Reads this user's DBBikeCom rows straight from the cloud with the token sign-up
		// returned.
		String restore = "method=panobike.restore&table=DBBikeCom&auth_token=" + token + "&userGuid=" + guid;
		// The upload runs in the background, so the test polls until the single row is there.
		waitFor(() -> CloudServer.call(restore).getJSONArray("rows").length() == 1);
		assertEquals(123456, CloudServer.call(restore).getJSONArray("rows").getJSONObject(0).getLong("odoInMeter"));

		main.findViewById(R.id.btn_bc_forget).performClick();
		runFor(3000);
		assertEquals(0, app().getBCDataList().size());
		// Forgetting removes the local record at once, but on the cloud the row stays, flagged
		// is_Deleted 1.
		waitFor(() -> CloudServer.call(restore).getJSONArray("rows").getJSONObject(0).getInt("is_Deleted") == 1);
	}

	@Test
	public void editedBikeComputerSettingsGoBackToTheDevice() throws Exception {
		ActivityMain main = startLaterMain();
		BikeComputer bc = setUpBikeComputer(main);
		// Opens bike B's wheel size; entry 0 of the wheel picker leads on to the custom pickers,
		// set to 2 and 1.
		main.findViewById(R.id.text_bc_bikeb).performClick();
		((NumberPicker) main.findViewById(R.id.picker_wheel)).setValue(0);
		main.findViewById(R.id.btn_picker_ok).performClick();
		((NumberPicker) main.findViewById(R.id.picker_wheel_custom_integer)).setValue(2);
		((NumberPicker) main.findViewById(R.id.picker_wheel_custom_decimal)).setValue(1);
		main.findViewById(R.id.btn_picker_ok).performClick();
		runFor(1000);
		// Choosing imperial shows up after the save as byte 5 of the system frame being 1.
		main.findViewById(R.id.rb_unit_imperial).performClick();
		// Hours typed past the box's five digits are cut there.
		((EditText) main.findViewById(R.id.acc_bc_art_hr)).setText("99999999999");
		// Saving writes both frames back to the peer; three seconds lets both writes arrive.
		main.findViewById(R.id.btn_bc_save).performClick();
		runFor(3000);
		// ART sits big-endian in bytes 5 to 8, in seconds: the five kept digits give 99999 * 3600
		// = 359,996,400, inside int range.
		assertEquals(99999 * 3600, java.nio.ByteBuffer.wrap(bc.bike, 5, 4).getInt());
		// 2001 mm, not one short.
		assertEquals(0x07, bc.bike[3]);
		// Bike B is bytes 3 and 4, big-endian: 0x07 * 256 + 0xD1 = 2001. Bytes 1 and 2, bike A,
		// must still read 0x08 0x30 = 2096.
		assertEquals((byte) 0xD1, bc.bike[4]);
		assertEquals(0x08, bc.bike[1]);
		assertEquals((byte) 0x30, bc.bike[2]);
		assertEquals(1, bc.system[5]);
	}

	@Test
	public void theRideIsShownLiveOnTheBikeComputer() throws Exception {
		ActivityMain main = startLaterMain();
		BikeComputer bc = setUpBikeComputer(main);
		// Page 0 is the ride screen; its control button starts recording, and with it the live
		// frames.
		main.changeFragment(0);
		main.findViewById(R.id.imgBtnRideDataControl).performClick();
		app().setCurrentHeartRate(128);
		app().updateRideViewHeartRate();
		// A real sleep as well as runFor, so wall-clock time passes too before the frame is read.
		Thread.sleep(2500);
		runFor(2000);
		assertEquals(1, bc.display[0]);
		// Heart rate travels in byte 8 as one unsigned byte; 128 is -128 as a Java byte, hence the
		// cast.
		assertEquals((byte) 128, bc.display[8]);
		assertTrue(bc.display[14] > 0);

		// Handed the activity again, as a recreated main screen does, the wrapper keeps one
		// frame a second.
		BleWrapper.getInstance().setActivity(main);
		// Counts from here so only frames sent after the second setActivity are checked.
		int shown = bc.displays;
		runFor(10000);
		// Seven frames in these 10 s with a delta of 1, so 6 to 8 pass.
		assertEquals(7, bc.displays - shown, 1);
	}

	@Test
	public void theBikeComputersTripsSyncIntoHistory() throws Exception {
		ActivityMain main = startLaterMain();
		BikeComputer bc = setUpBikeComputer(main);
		// Bike A, 14:30 on 3 May 2026, 60 min, 21.5 and 40.0 km/h, cadence 85/110, heart rate
		// 140/170, 21,500 m in 3,600 s.
		// Record 300, past the 8 bits of the index's low byte, where the last sync stopped.
		bc.trips.put(300, new byte[] { 0x0B, (byte) 0x9E, 0x34, (byte) 0xA3, 0, 60, 0, (byte) 215, 1, (byte) 0x90,
				85, 110, (byte) 140, (byte) 170, 0, 0x53, (byte) 0xFC, 0, 0x0E, 0x10 });
		BikeComData record = app().getBCDataList().get(0);
		// Storing index 300 makes the sync start there, so its first request is the two bytes
		// 0x01, 0x2C and the high byte is used.
		record.currentTripRecordIndex = 300;
		app().updateBCData(record);
		main.changeFragment(1);
		runFor(500);
		// Page 1 holds the bike computer sync view and the ride history list.
		main.findViewById(R.id.view_sync_bike_com).performClick();
		runFor(3000);
		TripData trip = app().getTripHistory(0);
		// The record's 21,500 m comes back as 21.5 km.
		assertEquals(21.5, trip.distance_km, 1e-9);
		assertEquals(170, trip.maxHeartRate);
		// Record 301 was never put, so the peer answers 20 zero bytes and the stored index ends
		// one past the record read.
		assertEquals(301, app().getBCDataList().get(0).currentTripRecordIndex);
		assertEquals(2, ((android.widget.ListView) main.findViewById(R.id.listViewRideData)).getAdapter().getCount());
	}

	@Before
	public void bluetoothOn() {
		// Runs before every test: the app holds the Bluetooth connect and scan permissions and the
		// shadow adapter reports on.
		shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BlePeer.adapter()).setState(BluetoothAdapter.STATE_ON);
	}

	// Answers the app's scans for the given time.
	private void advertise(BlePeer peer, long millis) {
		// One advertisement per 100 ms of test time, so a span that is not a multiple of 100 is
		// rounded up: 150 ms gives two rounds.
		for (long t = 0; t < millis; t += 100) {
			runFor(100);
			peer.advertise();
		}
	}

	// Answers the app's scans until it connects to the peer.
	private void advertiseUntilConnected(BlePeer peer) throws Exception {
		// At most 300 rounds of 100 ms, 30 s in all; the app's connection sets peer.gatt, which
		// ends the loop early.
		for (int i = 0; i < 300 && peer.gatt == null; i++) {
			advertise(peer, 100);
		}
		assertNotNull(peer.gatt);
		// Three more seconds after the link comes up before the caller goes on.
		runFor(3000);
	}

	// A CSC measurement: wheel and crank turns and the time, in 1/1024 s, since the last one.
	private byte[] csc(int wheelTurns, int crankTurns, int ticks) {
		mWheel += wheelTurns;
		mCrank += crankTurns;
		mTime += ticks;
		// CSC measurement layout: flags 3 mark wheel and crank data present, then 32-bit
		// cumulative wheel turns, 16-bit last wheel event time, 16-bit cumulative crank turns and
		// 16-bit last crank event time, all little-endian. Both event times take mTime, and the
		// casts keep only its low 16 bits, so the clock wraps every 65,536 ticks, 64 s.
		return new byte[] { 3, (byte) mWheel, (byte) (mWheel >> 8), (byte) (mWheel >> 16), (byte) (mWheel >> 24),
				(byte) mTime, (byte) (mTime >> 8), (byte) mCrank, (byte) (mCrank >> 8), (byte) mTime, (byte) (mTime >> 8) };
	}

	// Pairs the speed/cadence sensor from the Accessories screen with a custom 2096 mm wheel,
	// and waits until it is connected.
	private BlePeer pairCsc(ActivityMain main) throws Exception {
		// A notifying speed/cadence sensor that advertises 0x1816.
		BlePeer sensor = new BlePeer("00:11:22:33:44:02", "CSC", CSC_SERVICE, CSC_MEASUREMENT,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0x1816);
		main.changeFragment(2);
		runFor(500);
		main.findViewById(R.id.btn_pair_csc).performClick();
		// Answers scans for the full 14 s, however soon pairing completes.
		advertise(sensor, 14000);
		main.findViewById(R.id.acc_csc_wheel_circum).performClick();
		((NumberPicker) main.findViewById(R.id.picker_wheel)).setValue(0);
		// Entry 0 of the wheel picker leads to the custom pickers, set to 2 and 96, which the
		// assertion below reads as 2096 mm.
		main.findViewById(R.id.btn_picker_ok).performClick();
		((NumberPicker) main.findViewById(R.id.picker_wheel_custom_integer)).setValue(2);
		((NumberPicker) main.findViewById(R.id.picker_wheel_custom_decimal)).setValue(96);
		main.findViewById(R.id.btn_picker_ok).performClick();
		runFor(1000);
		main.findViewById(R.id.btn_csc_save).performClick();
		assertEquals(2096, app().getCSCSensorData(sensor.device.getAddress()).circum);
		// The save comes before the connection, so the custom circumference is stored before any
		// measurement arrives.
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
			// Each packet adds 2048 ticks, 2 s, matching the 2 s of test time run after it.
			sensor.send(csc(8, 3, 2048));
			runFor(2000);
		}
		// 240 turns a minute of 2.096 m is 503.04 m/min; times 0.06 gives 30.18 km/h, checked
		// within 0.5.
		assertEquals(240 * 2.096 * 0.06, app().getSensorSpeedInKm(), 0.5);
		// 3 crank turns in 2048 ticks of 1/1024 s is 3 turns in 2 s, 90 a minute.
		assertEquals(90, app().getCurrentRideViewData().cadence);
		// The first packet sets the baseline; five more add 40 turns of 2.096 m.
		assertEquals(40 * 2.096 / 1000, app().getSensorDistanceInKm(), 0.001);

		main.findViewById(R.id.imgBtnRideDataControl).performClick();
		// Stopping and saving puts the ride at the head of the history, position 0.
		main.findViewById(R.id.btnRideDataControlStopRecordingAndSave).performClick();
		runFor(500);
		TripData trip = app().getTripHistory(0);
		assertEquals(40 * 2.096 / 1000, trip.distance_km, 0.001);
		assertEquals(90, trip.maxCadence);

		// Three packets of coasting, then pedalling on across the wrap of the sensor's 16-bit
		// clock, which the last crank event was timed before.
		mTime = 65536 - 3 * 2048 - 1024;
		// mTime starts at 65536 - 6144 - 1024 = 58368; the coasting packets bring it to 60416,
		// 62464 and 64512, and the fourth wraps to 66560 - 65536 = 1024. From 64512 to 1024 is
		// 2048 ticks when taken modulo 65536, so 3 turns still give 90.
		for (int i = 0; i < 4; i++) {
			sensor.send(csc(8, i < 3 ? 0 : 3, 2048));
			runFor(2000);
		}
		assertEquals(90, app().getCurrentRideViewData().cadence);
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
		// Clearing gatt makes advertiseUntilConnected wait for the new connection instead of
		// stopping at once on the old one.
		sensor.gatt = null;
		advertiseUntilConnected(sensor);
		// A jump of 100,000 turns in the first packet after reconnecting; the assertion shows it
		// adds nothing, and only the next 8 turns, 8 * 2.096 / 1000 = 0.016768 km, count.
		sensor.send(csc(100000, 3, 2048));
		runFor(2000);
		sensor.send(csc(8, 3, 2048));
		runFor(2000);
		assertEquals(before + 8 * 2.096 / 1000, app().getSensorDistanceInKm(), 0.001);
	}

	private String text(ActivityMain main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void theSensorOptionsConnectSwitchRenameDisconnectAndDeleteAndTheAlertThresholdsAreKept() throws Exception {
		// Two heart rate straps at different addresses, entered straight into the app's list
		// instead of being paired by scanning.
		BlePeer strapA = new BlePeer("00:11:22:33:44:0A", "A", HRM_SERVICE, HRM_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0x180D);
		BlePeer strapB = new BlePeer("00:11:22:33:44:0B", "B", HRM_SERVICE, HRM_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0x180D);
		ActivityMain main = startLaterMain();
		for (BlePeer strap : new BlePeer[] { strapA, strapB }) {
			HeartRateSensorData sensor = new HeartRateSensorData();
			sensor.macAddress = strap.device.getAddress();
			sensor.name = "Strap " + strap.device.getName();
			app().insertHRMSensorData(sensor);
		}
		// The list and the view are refreshed by hand after the direct inserts.
		app().updateHRMList();
		app().updateViewHRM();
		main.changeFragment(2);
		runFor(500);
		String connected = main.getString(R.string.connected);

		// Clicking a strap's row opens its options; the straps never advertise in this test.
		main.findViewById(R.id.hrm_1).performClick();
		main.findViewById(R.id.btn_options_connect).performClick();
		runFor(3000);
		assertEquals(connected, text(main, R.id.text_hrm1_state));
		// Connecting the other strap switches to it.
		main.findViewById(R.id.hrm_2).performClick();
		main.findViewById(R.id.btn_options_connect).performClick();
		runFor(5000);
		assertEquals(connected, text(main, R.id.text_hrm2_state));
		assertNotEquals(connected, text(main, R.id.text_hrm1_state));

		main.findViewById(R.id.hrm_2).performClick();
		main.findViewById(R.id.btn_options_edit_name).performClick();
		Dialog name = ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.edit_input)).setText("Race strap");
		name.findViewById(R.id.btn_ok).performClick();
		assertEquals("Race strap", text(main, R.id.text_hrm2_name));
		main.findViewById(R.id.hrm_2).performClick();
		main.findViewById(R.id.btn_options_disconnect).performClick();
		runFor(3000);
		assertNotEquals(connected, text(main, R.id.text_hrm2_state));
		main.findViewById(R.id.hrm_1).performClick();
		// Deleting the first strap leaves one, and the renamed strap then fills the first row.
		main.findViewById(R.id.btn_options_delete).performClick();
		assertEquals(1, app().getHRMSensorDataList().size());
		assertEquals("Race strap", text(main, R.id.text_hrm1_name));

		// Both alert thresholds are set through the shared number picker and read back from the
		// app.
		main.findViewById(R.id.powerzone_hrm).performClick();
		((NumberPicker) main.findViewById(R.id.picker_number)).setValue(165);
		main.findViewById(R.id.btn_picker_ok).performClick();
		main.findViewById(R.id.powerzone_cadence).performClick();
		((NumberPicker) main.findViewById(R.id.picker_number)).setValue(95);
		main.findViewById(R.id.btn_picker_ok).performClick();
		assertEquals(165, app().getHeartRateAlertThreshold());
		assertEquals(95, app().getCadenceAlertThreshold());
	}

	@Test
	public void aCommandQueueWithNothingLeftRunsNothing() {
		// A queue built with null and holding no commands: nextCmd reports false and leaves no
		// current command.
		BleCmdListList queue = new BleCmdListList(null);
		assertFalse(queue.nextCmd());
		assertNull(queue.currentCmd());
	}

	@Test
	public void wheelSizesComeBackToTheMillimetre() {
		BikeComData bc = new BikeComData();
		long[] values = new long[8];
		// Each size from 1,000 to 3,500 mm, 2,501 in all, goes through slots 2 and 3 into the
		// record and back, and must return unchanged.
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
		// Answers scans for 14 s; the naming dialog that pairing opens is then the latest dialog.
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
			// Heart rate measurement with flags 0, an 8-bit value; 130 needs the cast, as it is
			// above Java's signed byte range.
			hrm.send(new byte[] { 0, (byte) 130 });
			runFor(1000);
		}
		assertEquals(130, app().getCurrentRideViewData().heartRate);
		// The ride page is found by the tag FragmentPagerAdapter gives its pages,
		// "android:switcher:" plus the pager id and the position, here 3.
		android.support.v4.app.Fragment ride = main.getSupportFragmentManager().findFragmentByTag(ActivityMain.TAG_FRAGMENT_START_RIDE);
		android.view.View page = ride.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3").getView();
		assertEquals("130", ((TextView) page.findViewById(R.id.txtRideDataHeartRate)).getText().toString());
	}
}
