/*
 * Runs as a bound Android service that wraps the platform Bluetooth LE APIs, so a client can bind,
 * take the instance through LocalBinder, and then scan, connect, discover services and read, write
 * or subscribe to characteristics on a BluetoothGatt. Each request method returns only whether the
 * request was started. Results arrive later on the shared scan and GATT callbacks, which pass them
 * to the BleWrapper singleton keyed by device address and service and characteristic UUIDs. The
 * target UUID field links the scan methods to the scan callback and decides which advertisements
 * reach the wrapper. onCreate must have run first, because it resolves the Bluetooth manager and
 * adapter that the other methods use.
 */
package com.talnovik.panobike;

import android.app.Service;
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
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.belrenor.ble.BleConst;
import com.belrenor.ble.BleWrapper;
import com.belrenor.util.UtilDBG;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleService extends Service {
	private BleWrapper mBleWrapper;
	private BluetoothManager mBtManager = null;
	private BluetoothAdapter mBtAdapter = null;

	/**
	 * Null means no filtering, so every scanned device is forwarded; scan(UUID[]) sets it and
	 * scan(true) clears it.
	 */
	private UUID mUuidTargetDevice = null;	//if scanCallback returns device which contains this UUID in advertising, the scanCallback is called in App. For now, we don't care about any other UUIDs in BLE data

	private final IBinder binder = new LocalBinder();
	
	/**
	 * Hands a client that binds in the same process the service object itself, so it calls the
	 * methods below directly instead of through IPC.
	 */
	public class LocalBinder extends Binder{
		public BleService getService(){
			return BleService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	/**
	 * If the manager or adapter cannot be obtained, an error is logged and the field stays null;
	 * the null checks let a repeated onCreate keep values already set.
	 */
	@Override
	public void onCreate() {
		UtilDBG.logMethod();
		
		mBleWrapper = BleWrapper.getInstance();
		if(mBtManager==null){
			mBtManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		}
        if(mBtManager==null){
        	UtilDBG.e("Unable to initialize BluetoothManager");
        	return;
        }
        
        if(mBtAdapter==null){
        	mBtAdapter = mBtManager.getAdapter();
        }
        if(mBtAdapter==null){
        	UtilDBG.e("Unable to obtain a BluetoothAdapter");
        }
	}
	
	/**
	 * Only logs an error and a stack trace when the caller's thread id is not 1; the call that
	 * follows still runs.
	 */
	private void checkIfUIThread(){
		if(Thread.currentThread().getId()!=1){
			UtilDBG.e("BleService, it should be call in UI thread, check below");
			UtilDBG.logStackTrace();
		}
	}
	
	/**
	 * Starting a plain scan clears any UUID filter left from scan(UUID[]); stopping always reports
	 * true because stopLeScan gives no result.
	 */
	public boolean scan(boolean enable){
		boolean result = false;
		if(enable){
			mUuidTargetDevice = null;
			result = mBtAdapter.startLeScan(mLeScanCallback);
		}else{
			mBtAdapter.stopLeScan(mLeScanCallback);
			result = true;
		}
		return result;
	}
	
	/**
	 * The array needs at least one element, and only the first is used as the filter; both scan
	 * methods share one callback, so stopping with scan(false) ends this scan too.
	 */
	public boolean scan(UUID uuid[]){
		mUuidTargetDevice = uuid[0];
		return mBtAdapter.startLeScan(mLeScanCallback);
	}
	
	/**
	 * Returns the BluetoothGatt at once, or null when device is null; the connection state arrives
	 * later through mGattCallback.onConnectionStateChange.
	 */
	public BluetoothGatt connect(BluetoothDevice device, boolean autoconnect){
		//connection results arrive later through mGattCallback
		BluetoothGatt gatt = null;
		checkIfUIThread();
		if(device!=null){
			gatt = device.connectGatt(getApplicationContext(), autoconnect, mGattCallback);
		}
		return gatt;
	}
	
	public void disconnect(BluetoothGatt g){
		checkIfUIThread();
		if(g!=null){
			g.disconnect();
		}
	}
	
	public boolean discoverServices(BluetoothGatt g){
		checkIfUIThread();
		return g!=null? g.discoverServices():false;
	}
	
	/**
	 * The value is stored on the characteristic object before the write is queued; completion is
	 * reported through onCharacteristicWrite, and false means the request was not started.
	 */
	public boolean writeCharac(BluetoothGatt gatt, BluetoothGattCharacteristic chara, byte[] value){
		boolean result = false;
		if(gatt!=null && chara!=null && value!=null){
			checkIfUIThread();
			chara.setValue(value);
			result = gatt.writeCharacteristic(chara);
		}else{
			UtilDBG.e("BleService, writeCharac, param null");
		}
		return result;
	}
	
	public boolean readCharac(BluetoothGatt gatt, BluetoothGattCharacteristic chara){
		boolean result = false;
		if(gatt!=null && chara!=null  ){
			checkIfUIThread();
			result = gatt.readCharacteristic(chara);
		}else{
			UtilDBG.e("BleService, readCharac, param null");
		}
		return result;
	}
	
	/**
	 * Returns false without logging when the characteristic has no client configuration
	 * descriptor. The three steps run in order and each runs only if the one before succeeded:
	 * enable local delivery, set the descriptor value, then queue the descriptor write, whose
	 * result comes back in onDescriptorWrite.
	 */
	public boolean notifyCharac(BluetoothGatt gatt, BluetoothGattCharacteristic chara, boolean enable){
		boolean result = false;
		if(gatt!=null && chara!=null){
			BluetoothGattDescriptor gattdesc = chara.getDescriptor(BleConst.UUID_CCC);
			if(gattdesc!=null){
				result = gatt.setCharacteristicNotification(chara, enable);
				if(result){
					result = gattdesc.setValue(enable?BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE:BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
					if(result){
						result = gatt.writeDescriptor(gattdesc);
					}
				}
			}
		}else{
			UtilDBG.e("BleService, notifyCharac, param null");
		}
		return result;
	}
	
	/**
	 * Returns null when the gatt is null or the service or characteristic is not found, which
	 * includes the case where service discovery has not finished yet.
	 */
	public BluetoothGattCharacteristic findCharac(BluetoothGatt g, UUID uuidService, UUID uuidCharac){
		BluetoothGattCharacteristic chara = null;
		if(g!=null){
			BluetoothGattService service = g.getService(uuidService);
			if(service!=null){
				chara = service.getCharacteristic(uuidCharac);
			}
		}
		return chara;
	}
	
	/**
	 * Reports STATE_DISCONNECTED when the manager was never obtained or no device is given.
	 */
	public int getConnectionState(BluetoothDevice device){
		int result = BluetoothProfile.STATE_DISCONNECTED;
		if(mBtManager!=null && device!=null){
			result = mBtManager.getConnectionState(device, BluetoothProfile.GATT);
		}
		return result;
	}
	
	public BluetoothDevice getRemoteDevice(String address) {
		BluetoothDevice device = null;
		if(address!=null){
			device = mBtAdapter.getRemoteDevice(address);
		}
		return device;
	}

	public void adapterCancelDiscovery() {
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}
	}

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi,byte[] scanRecord) {
			// With a filter set, the device is dropped unless its advertised service UUIDs include
			// the target.
			if (mUuidTargetDevice != null) {
				boolean bIsTargetDevice = false;
				List<UUID> listUuid = parseServiceUuidFromBleScanRecord(scanRecord);
				for (UUID u : listUuid) {
					if (u.equals(mUuidTargetDevice)) {
						bIsTargetDevice = true;
						break;
					}
				}
				if (!bIsTargetDevice) {
					return;
				}
			}

			if (mBleWrapper != null) {
				mBleWrapper.onLeScan(device, rssi);
			}

		}
	};

	/**
	 * Walks the advertising data as a series of structures, each made of a length byte, a type
	 * byte and length minus one payload bytes, and collects the 16-bit and 128-bit service UUIDs
	 * it finds.
	 */
	private List<UUID> parseServiceUuidFromBleScanRecord(byte[] data) {
		List<UUID> UuidList = new ArrayList<UUID>();

		int index = 0;
		int length;
		int type;
		// Stops before the last two bytes, because a structure needs at least a length byte and a
		// type byte.
		while (index < (data.length - 2)) {
			length = data[index++] & 0xFF;
			if (length == 0x00)
				break;
			// The length counts the type byte plus the payload, so a structure that would run past
			// the end of the data ends the parse.
			if (length > data.length - index)
				break;

			type = data[index++] & 0xFF;
			switch (type) {
			case 0x02: // Partial list of 16-bit UUIDs
			case 0x03: // Complete list of 16-bit UUIDs

				// Each pair is read low byte first and placed into the Bluetooth base UUID; for
				// bytes 0x0F 0x18 the value is 0x180F, giving
				// 0000180f-0000-1000-8000-00805f9b34fb. A length of 3 yields one UUID and leaves
				// 1.
				while (length > 2) {
					UUID uu = UUID.fromString(String.format(
							"%08x-0000-1000-8000-00805f9b34fb",
							(data[index++] & 0xFF) + ((data[index++] & 0xFF) << 8)));
					UuidList.add(uu);
					length -= 2;
				}
				break;

			case 0x06: // Partial list of 128-bit UUIDs
			case 0x07: // Complete list of 128-bit UUIDs
				// Loop through the advertised 128-bit UUID's.
				while (length >= 16) {

					// index++ here plus the 15 added in finally moves past exactly 16 bytes; a
					// truncated entry throws, is ignored, and still advances, so the loop ends.
					try {
						// Wrap the advertised bits and order them.
						ByteBuffer buffer = ByteBuffer.wrap(data, index++, 16).order(ByteOrder.LITTLE_ENDIAN);
						// Both halves are read little-endian, and the first eight bytes become the
						// UUID's low half and the next eight its high half, whatever the local
						// names suggest.
						long mostSigBits = buffer.getLong();
						long leastSigBits = buffer.getLong();
						UUID uu = new UUID(leastSigBits, mostSigBits);
						UuidList.add(uu);

					} catch (IndexOutOfBoundsException e) {

					} finally {
						// Move the data pointer to the next AD structure.
						index += 15;
						length -= 16;
					}

				}
				break;

			default: // We don't care about other UUID types
				// The type byte is already consumed, so skipping length minus one bytes lands on
				// the next length byte.
				index += (length - 1);
				break;

			}
		}

		return UuidList;
	}

	/**
	 * Every callback resolves the device address, using an empty string when the gatt or its
	 * device is null, and forwards the event to the wrapper before calling the base
	 * implementation.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if(mBleWrapper!=null){
				String address = "";
				if(gatt!=null && gatt.getDevice()!=null){
					address = gatt.getDevice().getAddress();
				}
				mBleWrapper.onConnectionStateChange(address, status, newState);
			}
			super.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if(mBleWrapper!=null){
				String address = "";
				if(gatt!=null && gatt.getDevice()!=null){
					address = gatt.getDevice().getAddress();
				}
				mBleWrapper.onServicesDiscovered(address, status);
			}
			super.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if(mBleWrapper!=null){
				String address = "";
				if(gatt!=null && gatt.getDevice()!=null){
					address = gatt.getDevice().getAddress();
				}
				mBleWrapper.onCharacteristicWrite(address, status, characteristic.getService().getUuid(), characteristic.getUuid());
			}
			super.onCharacteristicWrite(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if(mBleWrapper!=null){
				String address = "";
				if(gatt!=null && gatt.getDevice()!=null){
					address = gatt.getDevice().getAddress();
				}
				mBleWrapper.onCharacteristicRead(address, status, characteristic.getService().getUuid(), characteristic.getUuid(), characteristic.getValue());
			}
			super.onCharacteristicRead(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if(mBleWrapper!=null){
				String address = "";
				if(gatt!=null && gatt.getDevice()!=null){
					address = gatt.getDevice().getAddress();
				}
				mBleWrapper.onCharacteristicChanged(address, characteristic.getService().getUuid(), characteristic.getUuid(), characteristic.getValue());
			}
			super.onCharacteristicChanged(gatt, characteristic);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if(mBleWrapper!=null){
				String address = "";
				// Begin as fresh random UUIDs and are replaced only when the descriptor has a
				// characteristic, so the wrapper always receives non-null UUIDs.
				UUID uuidService = UUID.randomUUID();
				UUID uuidCharac = UUID.randomUUID();
				if(gatt!=null && gatt.getDevice()!=null){
					address = gatt.getDevice().getAddress();
				}
				if(descriptor!=null){
					BluetoothGattCharacteristic chara = descriptor.getCharacteristic();
					if(chara!=null){
						uuidService = chara.getService().getUuid();
						uuidCharac = chara.getUuid();
					}
				}
				mBleWrapper.onDescriptorWrite(address, uuidService, uuidCharac, status);
			}
			super.onDescriptorWrite(gatt, descriptor, status);
		}
	};
}
