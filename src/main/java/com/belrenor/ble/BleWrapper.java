/*
 * Manages the app's Bluetooth LE sensors through one process-wide instance whose state is all
 * static. initInstance binds to BleService and registers a receiver for adapter and bond changes.
 * When the service connects, mSC builds the three device objects and the BleScan, then moves the
 * state to INITED, which unlocks connects. Service callbacks arrive keyed by address and are
 * passed to each device with that address, and device state changes go out to the UI listeners.
 * releaseAll disconnects the devices and releases binding, receiver and instance once the last
 * device reports its gatt closed.
 */
package com.belrenor.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;

import com.belrenor.util.UtilCalendar;
import com.belrenor.util.UtilDBG;
import com.talnovik.panobike.ActivityMain;
import com.talnovik.panobike.App;
import com.talnovik.panobike.BleService;
import com.talnovik.panobike.RideDataCenter;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

public class BleWrapper {
	/**
	 * Set by initInstance and cleared by releaseResource, so getInstance returns null before
	 * initialisation and after a full release.
	 */
	private static BleWrapper mInstance = null;
	/**
	 * Counts what release still waits for: one for the releaseAll call itself plus one per device
	 * that was still connected.
	 */
	private static int mDisconnectingCount = 0;

	private static Context mContext = null;
	private static ActivityMain mActivity = null;
	private static App mApp = null;
	private static BluetoothAdapter mBtAdapter = null;
	/**
	 * Captured at initialisation and updated through onBtAdapterEnable; isBtReady requires it
	 * together with the INITED state.
	 */
	private static boolean mBtAdapterEnable = false;
	private static BleService mService = null;
	/**
	 * Holds the bindService result, so unbind is attempted only when a bind was actually made.
	 */
	private static boolean mServiceBound = false;
	private static BleStateReceiver mBleStateReceiver = null;
	private static List<BleDevice> mDevices = null;
	private static BleDeviceHrm mDeviceHrm = null;
	private static BleDeviceCSC mDeviceCSC = null;
	private static BleDeviceBC mDeviceBC = null;
	private static BleScan mBleScan = null;
	/**
	 * Created in onServiceConnected on the thread delivering that callback; it drives the bike
	 * computer display chain.
	 */
	private static Handler mHandler;

	/**
	 * Moves UNKNOWN, INITING, INITED on start-up and FINISHING, FINISHED on release.
	 */
	private static BleConst.BleWState mWState = BleConst.BleWState.UNKNOWN;

	private static OnBleWrapperStateListener mBleWrapperStateListener = null;

	public interface OnBleWrapperStateListener {
		void onBleWrapperStateChanged(BleConst.BleWState s);
	}

	// For update state on UI
	private static List<OnBleDeviceStateListener> mBleDeviceStateList = null;
	
	/**
	 * The address is an empty string when the device has no BluetoothDevice yet.
	 */
	public interface OnBleDeviceStateListener {
		void onBleDeviceStateChanged(BleConst.DTYPE type, String address, BleConst.BDevState devState);
	}

	/**
	 * On connect, the devices are built first, and their states are replayed with bOnlyCheck true
	 * so no scan work starts. BleScan is created before onDBDevicesUpdate, because that call
	 * forwards to it. INITED is set last, so connect requests are ignored until everything exists.
	 */
	private final ServiceConnection mSC = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			UtilDBG.logMethod();
			mService = ((BleService.LocalBinder) rawBinder).getService();
			mService.adapterCancelDiscovery();// make sure to stop it
			mDevices = new ArrayList<BleDevice>();
			BleDevice.resetDiscovering();
			mDeviceHrm = new BleDeviceHrm(mService);
			mDevices.add(mDeviceHrm);
			mDeviceCSC = new BleDeviceCSC(mService);
			mDevices.add(mDeviceCSC);
			mDeviceBC = new BleDeviceBC(mService);
			mDevices.add(mDeviceBC);
			UtilDBG.i("# of the BleDevice in mDevices: " + Integer.toString(mDevices.size()));
			for(BleDevice bleD : mDevices) {
				onDeviceStateChange(bleD, bleD.getDevState(), true); 
			}
			mBleScan = new BleScan(mService);
			
			onDBDevicesUpdate();// give the BleScan module its first view of the stored devices
			
			mHandler = new Handler();
			setBleWState(BleConst.BleWState.INITED);  
		}
		@Override public void onServiceDisconnected(ComponentName classname) {
			UtilDBG.logMethod();
			// Only the service reference is dropped; the device list and scanner stay as they
			// were.
			mService = null;
		}
	};

	private BleWrapper() {}

	public static BleWrapper getInstance() {
		return mInstance;
	}

	/**
	 * Resets the state and the wrapper listener on every call, even when the instance already
	 * exists. Binding, the device listener list and receiver registration happen only when a
	 * default adapter is found; otherwise the state stays UNKNOWN.
	 */
	public static void initInstance(Context context) {
		if (mInstance == null) mInstance = new BleWrapper();
		
		mWState = BleConst.BleWState.UNKNOWN;
		mBleWrapperStateListener = null;
		
		mContext = context;
		
		if(mBtAdapter == null) mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBtAdapter == null) {
			UtilDBG.e("UNEXPECTED, can not find default adapter");
		} else {
			setBleWState(BleConst.BleWState.INITING);
			
			mBleDeviceStateList = new ArrayList<OnBleDeviceStateListener>();
			
			mBtAdapterEnable = mBtAdapter.isEnabled();
			
			mInstance.initBleService(mContext);

			IntentFilter itFilter = new IntentFilter();
			itFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			itFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			mBleStateReceiver = new BleStateReceiver();         
			mContext.registerReceiver(mBleStateReceiver, itFilter);
		}
	}

	/**
	 * Binding completes asynchronously in mSC; nothing is bound when the system lacks the BLE
	 * feature or no adapter was found.
	 */
	void initBleService(Context context) {
		UtilDBG.logMethod();
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			UtilDBG.e("FEATURE_BLUETOOTH_LE, no capability");
		} else if(mBtAdapter != null){
			Intent intent = new Intent(context, BleService.class);
			// Both b and mServiceBound take the bind result.
			boolean b = mServiceBound = context.bindService(intent, mSC, Context.BIND_AUTO_CREATE);
			UtilDBG.i("bindService() result: " + Boolean.toString(b));
		} else {
			UtilDBG.e("no mBtAdapter, thus did not try to bindService");
		}
	}

	/**
	 * For example, with two devices still connected the count goes 1, 2, 3, then down to 2, so
	 * release waits for two onDeviceGattClose calls. With none connected it goes 1 to 0 and
	 * releases at once.
	 */
	public void releaseAll() {
		setBleWState(BleConst.BleWState.FINISHING);
		
		if(mBleScan != null) mBleScan.stopWorking();
		
		// Starting at one means a close reported while the loop is still running cannot bring the
		// count to zero before every device has been counted.
		mDisconnectingCount = 1;
		if(mDevices != null && mDevices.size() > 0) {
			for(BleDevice bleD : mDevices) {
				if(bleD != null) {
					if(bleD.getConnectionState() != BluetoothProfile.STATE_DISCONNECTED) {
						mDisconnectingCount ++;
						bleD.disconnectIt();// resources are released once the last of them reports its gatt closed
					}
				}
			}
		}
		mDisconnectingCount --;
		if(mDisconnectingCount == 0) {
			releaseResource();
		}
	}

	/**
	 * FINISHED is reported only after the binding, receiver, device list and instance are gone.
	 */
	private void releaseResource() {
		mBtAdapter = null;
		
		// Unbinds whenever the bind was made, connected yet or not.
		if (mServiceBound) mContext.unbindService(mSC);
		mServiceBound = false;
		
		if(mBleStateReceiver != null) mContext.unregisterReceiver(mBleStateReceiver);
		
		mDevices = null;
		
		mInstance = null;
		
		setBleWState(BleConst.BleWState.FINISHED);
	}
	
	/**
	 * Closes outside FINISHING do not touch the count.
	 */
	public void onDeviceGattClose(BleDevice bleD) {
		if(mWState == BleConst.BleWState.FINISHING) {
			mDisconnectingCount --;
			if(mDisconnectingCount == 0) {
				releaseResource();
			}
		}
	}

	/**
	 * Replays each device's current state to the registered listeners so a new activity sees it
	 * without waiting for a change.
	 */
	public void setActivity(ActivityMain parent) {
		mActivity = parent;
		mApp = (App) parent.getApplication();
		if(mDevices != null) {
			for(BleDevice bleD : mDevices) {
				onDeviceStateChange(bleD, bleD.getDevState(), true); 
			}
		}
	}
	public App getApp() {
		return mApp;
	}

	/**
	 * The listener is called synchronously on every call, even when the state is unchanged.
	 */
	private static void setBleWState(BleConst.BleWState s) {
		mWState = s;
		if (mBleWrapperStateListener != null) {
			mBleWrapperStateListener.onBleWrapperStateChanged(mWState);
		}
	}

	public void setBleWrapperStateListener(OnBleWrapperStateListener    wsl) {
		mBleWrapperStateListener = wsl;
	}

	/**
	 * bOnlyCheck marks a replay that only notifies listeners. A real change to any state other
	 * than DISCONNECTED also asks BleScan for its heavy action.
	 */
	public void onDeviceStateChange(BleDevice bleD, BleConst.BDevState devState, boolean bOnlyCheck) {
		for(OnBleDeviceStateListener bdsl : mBleDeviceStateList) {
			String strAddress = "";
			if(bleD.getBluetoothDevice() != null) strAddress = bleD.getBluetoothDevice().getAddress();
			bdsl.onBleDeviceStateChanged(bleD.mType, strAddress, devState);
		}
		if(!bOnlyCheck && devState != BleConst.BDevState.DISCONNECTED) {
			mBleScan.heavyAction();
		}
		
		if(bleD.mType == BleConst.DTYPE.BIKE_COMPUTER && devState == BleConst.BDevState.DISCOVERED) {
			// The first update runs 3000 ms after discovery, and each update reposts itself every
			// 1000 ms while the bike computer stays ready. Once it is no longer ready, the chain
			// stops until the next DISCOVERED.
			// A chain already running is dropped first, so a replay does not start a second one.
			mHandler.removeCallbacks(mBCUpdate);
			mHandler.postDelayed(mBCUpdate, 3000);// start periodic display updates on the bike computer
		}
	}
	public void addBleDeviceStateListener(OnBleDeviceStateListener bdsl) {
		mBleDeviceStateList.add(bdsl);
	}
	/**
	 * Removes only the first entry identical to bdsl; a listener added twice keeps one
	 * registration.
	 */
	public void removeBleDeviceStateListener(OnBleDeviceStateListener bdsl) {
		ListIterator<OnBleDeviceStateListener> iter = mBleDeviceStateList.listIterator();
		while(iter.hasNext()) {
			if(iter.next() == bdsl) {
				iter.remove();
				break;
			}
		}
	}

	/**
	 * Needs setActivity to have been called first.
	 */
	public void onHrmValueChanged(int nHR) {
		mActivity.onHrDataReceived(nHR);
	}
	
	public void onCSCValueChanged(double dWheelPerSec, double dCrankPerSec, int countOfWheel) {
		mActivity.onCSCDataReceived(dWheelPerSec, dCrankPerSec, countOfWheel);
	}

	// To Activity Life
	public void onActivityResume() {
		// The user's answer returns through the activity and is interpreted by onActivityResult.
		if (mBtAdapter != null && !mBtAdapter.isEnabled()) {
			// if our ble adapter is currently off, give user a chance to turn on BLE back
			Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			mActivity.startActivityForResult(btIntent, BleConst.REQUEST_ENABLE_BT);
		}
	}

	/**
	 * Returns REQUEST_RESULT_UNKNOWN for other request codes or other results,
	 * REQUEST_RESULT_USER_CANCEL when the user refused, and REQUEST_RESULT_USER_OK when
	 * Bluetooth was turned on.
	 */
	public int onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == BleConst.REQUEST_ENABLE_BT) {
			if (resultCode == Activity.RESULT_CANCELED) {
				return BleConst.REQUEST_RESULT_USER_CANCEL;// user refused to turn BLE on
			} else if (resultCode == Activity.RESULT_OK) {
				return BleConst.REQUEST_RESULT_USER_OK;
			}
		}
		return BleConst.REQUEST_RESULT_UNKNOWN;
	}

	public void onBtAdapterEnable(boolean b) {
		mBtAdapterEnable = b;
	}
	
	/**
	 * True only after the service connected and while the adapter is reported enabled.
	 */
	private boolean isBtReady() {
		return mWState == BleConst.BleWState.INITED && mBtAdapterEnable;
	}
	
	// To BleScan
	public void pairHRM() {
		mBleScan.pairHRM();
	}
	public void pairCSC() {
		mBleScan.pairCSC();
	}
	public void pairBC() {
		mBleScan.pairBC();
	}
	public void onDBDevicesUpdate() {
		mBleScan.onDBDevicesUpdate(mApp.getHRMSensorDataList(), mApp.getCSCSensorDataList(), mApp.getBCDataList());
	}

	// To Ble
	// ========== HRM
	public void connectDeviceHrm(String address) {
		// When not ready the request is dropped without any callback.
		if(isBtReady()) {
			UtilDBG.i("connectDeviceHrm | try connecting to " + address);
			mDeviceHrm.setAddress(address);
			mDeviceHrm.connectIt();
		} 
	}
	public void disconnectDeviceHrm() {
		mDeviceHrm.disconnectIt();
	}
	public boolean isDeviceHrmReady() {
		// Before the service connects there is no device, so it counts as not ready.
		return mDeviceHrm == null? false : mDeviceHrm.isReady();
	}
	public boolean isDeviceHrmDisconnected() {
		// Before the service connects there is no device, so it counts as disconnected.
		return mDeviceHrm == null? true : mDeviceHrm.isDisconnected();
	}
	public String getDeviceHrmAddress() {
		return mDeviceHrm.getAddress();
	}
	
	// ========== CSC
	public void connectDeviceCSC(String address) {
		if(isBtReady()) {
			UtilDBG.i("connectDeviceCSC | try connecting to " + address);
			mDeviceCSC.setAddress(address);
			mDeviceCSC.connectIt();
		}
	}
	public void disconnectDeviceCSC() {
		mDeviceCSC.disconnectIt();
	}
	public boolean isDeviceCSCReady() {
		return mDeviceCSC == null ? false : mDeviceCSC.isReady();
	}
	public boolean isDeviceCSCDisconnected() {
		return mDeviceCSC == null? true : mDeviceCSC.isDisconnected();
	}
	public String getDeviceCSCAddress() {
		return mDeviceCSC.getAddress();
	}
	
	// ========== BC
	public void connectDeviceBC(String address) {
		if(isBtReady()) {
			UtilDBG.i("connectDeviceBC | try connecting to " + address);
			mDeviceBC.setAddress(address);
			mDeviceBC.connectIt();
		} 
	}
	public void disconnectDeviceBC() {
		mDeviceBC.disconnectIt();
	}
	public boolean isDeviceBCReady() {
		return mDeviceBC == null? false : mDeviceBC.isReady();
	}
	public boolean isDeviceBCDisconnected() {
		return mDeviceBC == null? true : mDeviceBC.isDisconnected();
	}
	public String getDeviceBCAddress() {
		return mDeviceBC.getAddress();
	}
	/**
	 * With isMetric false, a speed of 20 is sent as 20 × 1.609344 = 32.19; cadence, heart rate and
	 * run time are never scaled.
	 */
	private Runnable mBCUpdate = new Runnable() {
		@Override public void run() {
			RideDataCenter.CurrentRideViewData currentData = mApp.getCurrentRideViewData();
			double multiplier = mApp.isMetric()? 1.0 : 1.609344;// miles to kilometres
			if(isDeviceBCReady()) {
				mDeviceBC.display(currentData.speed * multiplier, currentData.avgSpeed * multiplier, currentData.maxSpeed * multiplier,
						currentData.cadence, currentData.heartRate, 
						currentData.rideDistance * multiplier, currentData.runTime);
				// Reposting only while ready ends the chain as soon as the bike computer is no
				// longer ready.
				mHandler.postDelayed(BleWrapper.this.mBCUpdate, 1000);
			}
		}
	};
	/**
	 * Does nothing unless the bike computer is ready, so infoSetting is left untouched.
	 */
	public void getBCSetting(long[] infoSetting) {
		if(mDeviceBC.isReady()) mDeviceBC.getBCSetting(infoSetting);
	}
	public void setBCSetting(long[] infoSetting, UtilCalendar ucNow) {
		if(mDeviceBC.isReady()) mDeviceBC.setBCSetting(infoSetting, ucNow);
	}
	public void syncBCTrip() {
		if(mDeviceBC.isReady()) mDeviceBC.syncBCTrip();
	}

	/**
	 * Scan results arriving before the service connects are discarded.
	 */
	public void onLeScan(BluetoothDevice bleD, int rssi) {
		if(mBleScan != null) mBleScan.onLeScan(bleD, rssi);
	}

	// dispatch, to each individual ble device
	public void onConnectionStateChange(String address, int status, int newState) {
		// Every device whose address matches receives the callback, not just the first.
		for(BleDevice bleD : mDevices) {
			if(bleD.isAddress(address)) {
				bleD.onConnectionStateChange(status, newState);
			}
		}
	}
	public void onServicesDiscovered(String address, int status) {
		for(BleDevice bleD : mDevices) {
			if(bleD.isAddress(address)) {
				bleD.onServicesDiscovered(status);
			}
		}
	}
	public void onCharacteristicWrite(String address, int status, UUID uuidS, UUID uuidC) {
		for(BleDevice bleD : mDevices) {
			if(bleD.isAddress(address)) {
				bleD.onCharacteristicWrite(status, uuidS, uuidC);
			}
		}
	}
	public void onCharacteristicRead(String address, int status, UUID uuidS, UUID uuidC, byte[] val) {
		for(BleDevice bleD : mDevices) {
			if(bleD.isAddress(address)) {
				bleD.onCharacteristicRead(status, uuidS, uuidC, val);
			}
		}
	}
	public void onCharacteristicChanged(String address, UUID uuidS, UUID uuidC, byte[] val) {
		for(BleDevice bleD : mDevices) {
			if(bleD.isAddress(address)) {
				bleD.onCharacteristicChanged(uuidS, uuidC, val);
			}
		}
	}
	public void onDescriptorWrite(String address, UUID uuidS, UUID uuidC, int status) {
		for(BleDevice bleD : mDevices) {
			if(bleD.isAddress(address)) {
				bleD.onDescriptorWrite(uuidS, uuidC, status);
			}
		}
	}

	// Scan results: HRM
	public interface OnScanHRMListener {
		void onScanHRM(List<ScanDevice> result);
	}
	/**
	 * Only one listener is held; each set call replaces the previous one, and null stops delivery.
	 */
	private static OnScanHRMListener mScanHRMListener = null;

	public void setScanHRMListener(OnScanHRMListener l) {
		mScanHRMListener = l;
	}

	/**
	 * Without a listener the result is dropped.
	 */
	public void onScanHRMFinish(List<ScanDevice> result) {
		if (mScanHRMListener != null) mScanHRMListener.onScanHRM(result);
	}

	// Scan results: CSC
	public interface OnScanCSCListener {
		void onScanCSC(List<ScanDevice> result);
	}
	private static OnScanCSCListener mScanCSCListener = null;

	public void setScanCSCListener(OnScanCSCListener l) {
		mScanCSCListener = l;
	}

	public void onScanCSCFinish(List<ScanDevice> result) {
		if (mScanCSCListener != null) mScanCSCListener.onScanCSC(result);
	}
	
	// Scan results: BC
	public interface OnScanBCListener {
		void onScanBC(List<ScanDevice> result);
	}
	private static OnScanBCListener mScanBCListener = null;

	public void setScanBCListener(OnScanBCListener l) {
		mScanBCListener = l;
	}

	public void onScanBCFinish(List<ScanDevice> result) {
		if (mScanBCListener != null) mScanBCListener.onScanBC(result);
	}

	// Bike computer commands
	public interface OnBCCommandListener {
		void onBCFirstReadFinished();
		void onBCSyncTripFinish();
	}
	private static OnBCCommandListener mBCCommandListener = null;
	
	public void setBCCommandListener(OnBCCommandListener l) {
		mBCCommandListener = l;
	}
	
	/**
	 * Each bike computer event is dropped when no command listener is set.
	 */
	public void onBCFirstReadFinished() {
		if(mBCCommandListener != null) mBCCommandListener.onBCFirstReadFinished();
	}
	public void onBCSyncTripFinish() {
		if(mBCCommandListener != null) mBCCommandListener.onBCSyncTripFinish();
	}
}
