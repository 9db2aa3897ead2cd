/*
 * Plays a Bluetooth LE peripheral for tests, using Robolectric's Bluetooth shadows. The
 * constructor only registers a connection interceptor, so nothing happens until the app connects
 * to this device. At that point the peer keeps the app's BluetoothGatt and offers its service. It
 * also wraps the app's callback so writes can be answered, marks the device connected and posts
 * the connection report to the main looper. advertise, send and dropLink then push scan results,
 * notifications and a lost link into the app's callbacks; send and dropLink need gatt, so they
 * work only after the app has connected.
 */
package com.talnovik.panobike;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

/**
 * A Bluetooth LE device for the tests, played through Robolectric's Bluetooth shadows: it
 * advertises its service, takes the app's connection, offers its one characteristic, sends
 * notifications, and answers each write with the reply its read then gives (answer()).
 */
public class BlePeer {

	public final BluetoothDevice device;
	public final BluetoothGattCharacteristic charac;
	/**
	 * Set by the interceptor when the app connects; null before that.
	 */
	public BluetoothGatt gatt;
	private final BluetoothGattService mService;
	private final byte[] mAdvert;

	static BluetoothAdapter adapter() {
		// Taken from the application's BluetoothManager, which is the shadowed one the app also
		// reaches.
		return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	// advertised16: the 16-bit service UUID of the advertisement, or 0 for none.
	public BlePeer(String address, String name, UUID service, UUID characteristic, int properties, int advertised16) {
		device = adapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		mService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		charac = new BluetoothGattCharacteristic(characteristic, properties, 0);
		// The standard Client Characteristic Configuration descriptor, which a client writes to
		// turn notifications on; the app's onDescriptorWrite is forwarded below.
		charac.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
		mService.addCharacteristic(charac);
		// The flags entry alone, or followed by a 16-bit service UUID list with the UUID low byte
		// first: 0x1234 becomes 0x34, 0x12.
		mAdvert = advertised16 == 0 ? new byte[] { 2, 1, 6 }
				: new byte[] { 2, 1, 6, 3, 3, (byte) advertised16, (byte) (advertised16 >> 8) };
		shadowOf(device).setGattConnectionInterceptor(g -> {
			gatt = g;
			ShadowBluetoothGatt shadow = shadowOf(g);
			shadow.addDiscoverableService(mService);
			shadow.allowCharacteristicNotification(charac);
			// The app's own callback is kept and every event is forwarded to it, so the peer adds
			// behaviour only around writes.
			BluetoothGattCallback app = shadow.getGattCallback();
			shadow.setGattCallback(new BluetoothGattCallback() {
				@Override
				public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
					app.onConnectionStateChange(gatt, status, newState);
				}

				@Override
				public void onServicesDiscovered(BluetoothGatt gatt, int status) {
					app.onServicesDiscovered(gatt, status);
				}

				@Override
				public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
					// The reply is worked out from the written bytes first. The app is then told
					// the write finished, and only after that is the value replaced. This way the
					// app's write callback still sees what it wrote, and its next read gets the
					// reply.
					byte[] reply = answer(ch.getValue());
					app.onCharacteristicWrite(gatt, ch, status);
					if (reply != null) ch.setValue(reply);
				}

				@Override
				public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
					app.onCharacteristicRead(gatt, ch, status);
				}

				@Override
				public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
					app.onCharacteristicChanged(gatt, ch);
				}

				@Override
				public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
					app.onDescriptorWrite(gatt, descriptor, status);
				}
			});
			BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
			// Recording the device as connected lets code that asks BluetoothManager for connected
			// devices find it.
			shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
			// The report is posted rather than called directly, so it reaches the app after its
			// connect call has returned.
			new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
		});
	}

	// The reply that a write leaves for the next read; null leaves the value written.
	protected byte[] answer(byte[] written) {
		// Subclasses override this to give a command its reply.
		return null;
	}

	// Answers a running scan of the app.
	public void advertise() {
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter()).getLeScanCallbacks()) {
			// -60 is the signal strength reported with each scan result.
			callback.onLeScan(device, -60, mAdvert);
		}
	}

	public void send(byte[] value) {
		charac.setValue(value);
		// Calls the wrapping callback installed at connection, so the notification reaches the app
		// as if the device had sent it.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, charac);
	}

	// A lost link, which Android reports with the status GATT_CONN_TIMEOUT (8).
	public void dropLink() {
		BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
		// The manager is updated first, so it already reports the device disconnected while the
		// app handles the callback.
		shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_DISCONNECTED, device);
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
	}
}
