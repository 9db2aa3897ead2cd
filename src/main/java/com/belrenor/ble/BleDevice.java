/*
 * Runs one BLE peripheral's connection life cycle as a state machine kept in mDevState. The public
 * GATT callback methods pack their arguments into a Bundle and post it to mHandler, so every
 * private onBle* handler runs one at a time on that handler's thread, advances the state under
 * mObjWaitCB and then calls the abstract hooks a subclass implements. Each step that waits for a
 * callback goes through setStateChange with a timeout; postTimeoutCB counts the wait in mNumWaitCB
 * and disconnects or closes if no callback clears it in time. The normal order is connectIt,
 * CONNECTING, CONNECTED, DISCOVERING, DISCOVERED and onDiscovered, after which reads, writes and
 * notify toggles move between the Charac* states and DISCOVERED. The static mDiscovering flag lets
 * only one instance discover services at a time.
 */
package com.belrenor.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belrenor.util.UtilDBG;
import com.belrenor.util.UtilTimeElapse;
import com.talnovik.panobike.BleService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class BleDevice {
	
	/**
	 * Used only in log lines and in the name of the reconnect timer.
	 */
	BleConst.DTYPE mType = BleConst.DTYPE.UNKNOWN;
	protected BleWrapper mBleWrapper = null;
	private BleService mService = null;
	private String mAddress = "";
	private BluetoothDevice mDevice = null;
	private BluetoothGatt mBtGatt = null;
	
	/**
	 * Written only by setStateChange, so every change goes through its notify and timeout logic.
	 */
	private BleConst.BDevState mDevState = BleConst.BDevState.DISCONNECTED;
	private List<BleCharac> mCharacteristics = null;
	protected BleCmdListList mCmdListList = null;
	
	/**
	 * Index over mCharacteristics keyed by getHashKey; addCharacteristics fills both, so the two
	 * stay in step.
	 */
	private Map<String, BleCharac> mCharacsFinder = new HashMap<String, BleCharac>();
	
	/**
	 * Start time of the most recently posted timeout; an older timeout whose captured time no
	 * longer matches does nothing.
	 */
	private long mLastNanoTimeCB;
	
	/**
	 * Waits still expecting a callback; postTimeoutCB adds one, and a matching callback or the
	 * timeout itself removes it.
	 */
	private int mNumWaitCB;
	/**
	 * State captured when the latest timeout was posted; it selects the recovery step if that
	 * timeout fires.
	 */
	private BleConst.BDevState mLastWaitDevState;
	/**
	 * Guards state changes and the wait bookkeeping between the posted runnables and callback
	 * handlers.
	 */
	private final Object mObjWaitCB = new Object();
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object, so
	 * subclass hooks run on that thread.
	 */
	private final Handler mHandler = new Handler()
	{
		@Override    
		public void handleMessage(Message msg)
		{   
			Bundle bundle = msg.getData();
			
		    switch (msg.what) {
		        case BleConst.MSG_CONNECT_CHANGE:
		        {
					final int iStatus = bundle.getInt(BleConst.EXTRA_STATUS);
					final int iNewState = bundle.getInt(BleConst.EXTRA_CONNECT_STATE);
		        	onBleConnectionStateChange(iStatus, iNewState);
					break;
		        }
		        case BleConst.MSG_SERVICES_DISCOVERED:
		    	{
					final int status = bundle.getInt(BleConst.EXTRA_STATUS);
					onBleServicesDiscovered(status);
					break;
				}
		        case BleConst.MSG_CHARAC_ONWRITE:
		    	{
					final int status = bundle.getInt(BleConst.EXTRA_STATUS);
					final String uuidS = bundle.getString(BleConst.EXTRA_CHARAC_UUIDS);
					final String uuidC = bundle.getString(BleConst.EXTRA_CHARAC_UUIDC);
					onBleCharacteristicWrite(status, uuidS, uuidC);
					break;
				}
		        case BleConst.MSG_CHARAC_ONREAD:
		    	{
					final int status = bundle.getInt(BleConst.EXTRA_STATUS);
					final String uuidS = bundle.getString(BleConst.EXTRA_CHARAC_UUIDS);
					final String uuidC = bundle.getString(BleConst.EXTRA_CHARAC_UUIDC);
					final byte[] value = bundle.getByteArray(BleConst.EXTRA_CHARAC_VALUE);
					onBleCharacteristicRead(status, uuidS, uuidC, value);
					break;
		    	}
		        case BleConst.MSG_CHARAC_ONCHANGED:
		    	{
					final String uuidS = bundle.getString(BleConst.EXTRA_CHARAC_UUIDS);
					final String uuidC = bundle.getString(BleConst.EXTRA_CHARAC_UUIDC);
					final byte[] value = bundle.getByteArray(BleConst.EXTRA_CHARAC_VALUE);
					onBleCharacteristicChanged(uuidS, uuidC, value);
					break;
		    	}
		        case BleConst.MSG_DES_WRITE:
		    	{
					final String uuidS = bundle.getString(BleConst.EXTRA_CHARAC_UUIDS);
					final String uuidC = bundle.getString(BleConst.EXTRA_CHARAC_UUIDC);
					final int status = bundle.getInt(BleConst.EXTRA_STATUS);
					onBleDescriptorWrite(uuidS, uuidC, status);
					break;
				}
		        default:
		        	break;
		    }
		    super.handleMessage(msg);
		}
	};

	public BleDevice(BleService service, BleConst.DTYPE type) {
		mType = type;
		mBleWrapper = BleWrapper.getInstance();
		mService = service;
		mDisconnectElapse = new UtilTimeElapse("canBleConnect-" + type.toString());
		mCharacteristics = new ArrayList<BleCharac>();
		mCmdListList = new BleCmdListList(this);
	}

	public BluetoothDevice getBluetoothDevice() {
		return mDevice;
	}

	public int getConnectionState() {
		return mService.getConnectionState(mDevice);
	}
	
	/**
	 * Rejects null or malformed addresses and keeps the old one; checkBluetoothAddress wants
	 * upper-case hex with colons, so a lower-case address returns false.
	 */
	boolean setAddress(String strAddress) {
		boolean bReturn = false;
		synchronized (mAddress) {
			if ((null != strAddress) && 
					BluetoothAdapter.checkBluetoothAddress(strAddress)) {
				mAddress = strAddress;
				bReturn = true;
			}
			return bReturn;
		}
	}
	
	public String getAddress() {
		String address = "";
		synchronized (mAddress) {
			if (null != mAddress) {
				address = mAddress;
			}
			return address;
		}
	}
	
	/**
	 * Compares without regard to case, so "aa:bb:..." matches a stored "AA:BB:..."; false when
	 * either side is null.
	 */
	boolean isAddress(final String strAddress) {
		boolean bReturn = false;
		synchronized (mAddress) {
			if ((null != strAddress) && (null != mAddress)) {
				if (0 == mAddress.compareToIgnoreCase(strAddress)) {
					bReturn = true;
				} else {
					bReturn = false;
				}
			}
			return bReturn;
		}
	}
	
	protected void addCharacteristics(BleCharac ch) {
		mCharacteristics.add(ch);
		mCharacsFinder.put(getHashKey(ch.mUuidService, ch.mUuidCharacteristic), ch);
	}
	
	/**
	 * Both UUIDs upper-cased and joined by one space, e.g. "0000180D-0000-1000-8000-00805F9B34FB
	 * 00002A37-0000-1000-8000-00805F9B34FB"; a null UUID throws.
	 */
	public static String getHashKey(final UUID uuidService, final UUID uuidCharacteristic) {
		return uuidService.toString().toUpperCase() + " " + uuidCharacteristic.toString().toUpperCase();
	}
	
	/**
	 * Returns null for a pair that was never registered through addCharacteristics.
	 */
	protected BleCharac findCharac(final UUID uuidService, final UUID uuidCharacteristic) {
		final String strKey = getHashKey(uuidService, uuidCharacteristic);
		if (mCharacsFinder.containsKey(strKey)) {
			return mCharacsFinder.get(strKey);
		}
		return null;
	}
	
	private UtilTimeElapse mDisconnectElapse;
	public boolean isReadyToConnect() {
		// at least 500 ms since the last gatt close
		return mDisconnectElapse.check(false, false) > (500*1000*1000);
	}
	
	public void connectIt() {
		// A new connection begins with no pending waits, so leftovers from a failed attempt cannot
		// skew the count.
		mNumWaitCB = 0; // reset
		mHandler.postDelayed(mRealConnecting, BleConst.DELAY_CONNECT);
	}
	
	public void disconnectIt() {
		mHandler.postDelayed(mRealDisconnecting, BleConst.DELAY_DISCONNECT);
	}
	
	/**
	 * May be called from any thread; only mHandler touches the state.
	 */
	public void onConnectionStateChange(final int status, final int newState) {
    	Bundle bundle = new Bundle();
    	Message msg = Message.obtain(mHandler, BleConst.MSG_CONNECT_CHANGE);
    	bundle.putInt(BleConst.EXTRA_STATUS, status);
    	bundle.putInt(BleConst.EXTRA_CONNECT_STATE, newState);
    	msg.setData(bundle);
    	msg.sendToTarget();
	}
	
	private void onBleConnectionStateChange(final int status, final int newState) {
		UtilDBG.i(mAddress + " | " + mType.toString() + " | onBleConnectionStateChange | " + 
				BleConst.gattStatusToString(status) + " | " + 
				BleConst.connectStateToString(newState));
		
		// A non-success status is only logged, apart from a disconnect in DISCOVERED, where no
		// timeout is pending. Otherwise the pending CONNECTING or DISCONNECTING timeout is what
		// recovers from it.
		if (BluetoothGatt.GATT_SUCCESS == status) {
			// CONNECTED counts only while CONNECTING; the decrement makes the connect timeout a
			// no-op, since it finds zero waits if it fires before discovery posts its own.
			if (BluetoothProfile.STATE_CONNECTED == newState) {
				synchronized (mObjWaitCB) {
					if (BleConst.BDevState.CONNECTING == mDevState) {
						setStateChange(BleConst.BDevState.CONNECTED, false, 0);
						decrementNumWaitCB();
						discoverServices();
					}
				}
			} else if (BluetoothProfile.STATE_DISCONNECTED == newState) {
				synchronized (mObjWaitCB) {
					if (BleConst.BDevState.DISCONNECTING == mDevState) {
			        	decrementNumWaitCB();
	        			gattClose();
					} else {
						mHandler.postDelayed(mUnexpectedDisconnection, BleConst.DELAY_UNEXPECTED_DISCONNECTION);
					}
				}
			}
		} else if (BluetoothProfile.STATE_DISCONNECTED == newState && BleConst.BDevState.DISCOVERED == mDevState) {
			// A lost link reports its disconnect with a failure status.
			mHandler.postDelayed(mUnexpectedDisconnection, BleConst.DELAY_UNEXPECTED_DISCONNECTION);
		} else {
			UtilDBG.e("unexpected in MSG_CONNECT_CHANGE");
		}
	}
	
	/**
	 * Reports DISCONNECTED to the wrapper before releasing the GATT, clears every characteristic's
	 * binding, and restarts the timer that isReadyToConnect reads.
	 */
	private void gattClose() {
		UtilDBG.i(mAddress + " | " + mType.toString() + " | gattClose");
		setStateChange(BleConst.BDevState.DISCONNECTED, false, 0);
		if (null != mBtGatt) {
			mBtGatt.close();
			mBtGatt = null;
		}
		if (null != mCharacteristics) {
			for (BleCharac charac : mCharacteristics) {
				charac.resetBleCharac();
			}
		}
		mDisconnectElapse.check(false, true);
		mBleWrapper.onDeviceGattClose(this);
	}
	
	/**
	 * Shared by all instances; set when a discovery is issued and cleared on success, on a
	 * discovery timeout or by resetDiscovering.
	 */
	private static boolean mDiscovering = false;
	public static void resetDiscovering() {
		mDiscovering = false;
	}
	
	private void discoverServices() {
		mHandler.postDelayed(mRealDiscovering, BleConst.DELAY_DISCOVER);
	}
	
	public void onServicesDiscovered(final int status) {
    	Bundle bundle = new Bundle();
    	Message msg = Message.obtain(mHandler, BleConst.MSG_SERVICES_DISCOVERED);
    	bundle.putInt(BleConst.EXTRA_STATUS, status);
    	msg.setData(bundle);
    	msg.sendToTarget();
	}
	
	private void onBleServicesDiscovered(final int status) {
		UtilDBG.i(mAddress + " | " + mType.toString() + " | onBleServicesDiscovered | " + 
				BleConst.gattStatusToString(status));
		// Failed or late results are dropped; a failed discovery is left to the DISCOVERING
		// timeout, which disconnects.
		if (BluetoothGatt.GATT_SUCCESS == status) {
			synchronized (mObjWaitCB) {
				if (BleConst.BDevState.DISCOVERING != mDevState) {
					return;
				}
				setStateChange(BleConst.BDevState.DISCOVERED, false, 0);
	        	decrementNumWaitCB();
				mDiscovering = false;

				boolean bError = false;
				// Binds each registered characteristic to the matching one in the freshly
				// discovered GATT.
				for (BleCharac ch : mCharacteristics) {
					ch.setBleCharac(mService.findCharac(mBtGatt, ch.mUuidService, ch.mUuidCharacteristic));
					ch.checkAccess();
				}

				// Compares references, so only the same BleCharac object registered twice counts
				// as a duplicate; the state stays DISCOVERED but onDiscovered is not called.
				final int iSize = mCharacteristics.size();
				for (int i = 0; i < iSize; i++) {
					for (int j = i + 1; j < iSize; j++) {
						if (mCharacteristics.get(i) == mCharacteristics.get(j)) {
							UtilDBG.e(mAddress + " | " + mType.toString() + " | mCharacteristics duplicated | " + mCharacteristics.get(i).mReadme);
							bError = true;
						}
					}
				}
				if (false == bError) {
					onDiscovered();
				}
			}
		}
	}
	

	
	/**
	 * The write runs after DELAY_CHARAC and is skipped if the GATT has been closed meanwhile.
	 */
	public void writeCharac(final BluetoothGattCharacteristic charac, final byte[] bytes) {
		mHandler.postDelayed(createWriteRunnable(charac, bytes), BleConst.DELAY_CHARAC);
	}
	
	private Runnable createWriteRunnable(final BluetoothGattCharacteristic charac, final byte[] bytes) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				synchronized (mObjWaitCB) {
					if (null != mBtGatt) {
						// The state is set and the timeout armed before the write is issued, so
						// the write callback finds CharacWriting; a missing callback ends in a
						// disconnect.
						setStateChange(BleConst.BDevState.CharacWriting, true, BleConst.TIMEOUT_CHARAC);
						mService.writeCharac(mBtGatt, charac, bytes);
					}
				}
			}
		};
		return r;
	}
	
	public void readCharac(final BluetoothGattCharacteristic charac) {
		mHandler.postDelayed(createReadRunnable(charac), BleConst.DELAY_CHARAC);
	}
	
	private Runnable createReadRunnable(final BluetoothGattCharacteristic charac) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				synchronized (mObjWaitCB) {
					if (null != mBtGatt) {
						setStateChange(BleConst.BDevState.CharacReading, true, BleConst.TIMEOUT_CHARAC);
						mService.readCharac(mBtGatt, charac);
					}
				}
			}
		};
		return r;
	}
	
	public void notifyCharac(final BluetoothGattCharacteristic charac, final boolean enable) {
		mHandler.postDelayed(createNotifyRunnable(charac, enable), BleConst.DELAY_CHARAC);
	}
	
	private Runnable createNotifyRunnable(final BluetoothGattCharacteristic charac, final boolean enable) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				synchronized (mObjWaitCB) {
					if (null != mBtGatt) {
						setStateChange(BleConst.BDevState.CharacDesWriting, true, BleConst.TIMEOUT_CHARAC);
						mService.notifyCharac(mBtGatt, charac, enable);
					}
				}
			}
		};
		return r;
	}

	abstract void onDiscovered();
	abstract void onWrite(final UUID uuidService, final UUID uuidCharacteristic);
	abstract void onRead(final UUID uuidService, final UUID uuidCharacteristic, final byte[] value);
	abstract void onChanged(final UUID uuidService, final UUID uuidCharacteristic, final byte[] value);
	abstract void onDesWrite(final UUID uuidService, final UUID uuidCharacteristic, final int status);
	abstract void onCmdListComplete(BleCmdList bleCmdList, boolean success);
	
	public void onCharacteristicWrite(final int status, final UUID uuidS, final UUID uuidC) {
    	Bundle bundle = new Bundle();
    	Message msg = Message.obtain(mHandler, BleConst.MSG_CHARAC_ONWRITE);
    	bundle.putInt(BleConst.EXTRA_STATUS, status);
    	bundle.putString(BleConst.EXTRA_CHARAC_UUIDS, uuidS.toString());
    	bundle.putString(BleConst.EXTRA_CHARAC_UUIDC, uuidC.toString());
    	msg.setData(bundle);
    	msg.sendToTarget();
	}
	
	/**
	 * Only a successful callback in CharacWriting is passed to onWrite; a failed one leaves the
	 * wait armed, so the timeout disconnects.
	 */
	private void onBleCharacteristicWrite(final int status, final String uuidS, final String uuidC) {
		synchronized (mObjWaitCB) {
			if (BluetoothGatt.GATT_SUCCESS == status) {
				if (BleConst.BDevState.CharacWriting == mDevState) {
					setStateChange(BleConst.BDevState.DISCOVERED, false, 0);
		        	decrementNumWaitCB();
				} else {
					return;
				}
			} else {
				return;
			}
			onWrite(UUID.fromString(uuidS), UUID.fromString(uuidC));
		}
	}
	
	public void onCharacteristicRead(final int status, final UUID uuidS, final UUID uuidC, final byte[] value) {
    	Bundle bundle = new Bundle();
    	Message msg = Message.obtain(mHandler, BleConst.MSG_CHARAC_ONREAD);
    	bundle.putInt(BleConst.EXTRA_STATUS, status);
    	bundle.putString(BleConst.EXTRA_CHARAC_UUIDS, uuidS.toString());
    	bundle.putString(BleConst.EXTRA_CHARAC_UUIDC, uuidC.toString());
    	bundle.putByteArray(BleConst.EXTRA_CHARAC_VALUE, value);
    	msg.setData(bundle);
    	msg.sendToTarget();
	}
	
	/**
	 * Same rule as writes: success in CharacReading returns to DISCOVERED and hands the value to
	 * onRead.
	 */
	private void onBleCharacteristicRead(final int status, final String uuidS, final String uuidC, final byte[] value) {
		synchronized (mObjWaitCB) {
			if (BluetoothGatt.GATT_SUCCESS == status) {
				if (BleConst.BDevState.CharacReading == mDevState) {
					setStateChange(BleConst.BDevState.DISCOVERED, false, 0);
		        	decrementNumWaitCB();
				} else {
					return;
				}
			} else {
				return;
			}
			onRead(UUID.fromString(uuidS), UUID.fromString(uuidC), value);
		}
	}
	
	public void onCharacteristicChanged(final UUID uuidS, final UUID uuidC, final byte[] value) {
    	Bundle bundle = new Bundle();
    	Message msg = Message.obtain(mHandler, BleConst.MSG_CHARAC_ONCHANGED);
    	bundle.putString(BleConst.EXTRA_CHARAC_UUIDS, uuidS.toString());
    	bundle.putString(BleConst.EXTRA_CHARAC_UUIDC, uuidC.toString());
    	bundle.putByteArray(BleConst.EXTRA_CHARAC_VALUE, value);
    	msg.setData(bundle);
    	msg.sendToTarget();
	}
	
	/**
	 * Not locked and not tied to a pending wait; notifications reach onChanged in every state
	 * except DISCONNECTING and DISCONNECTED.
	 */
	private void onBleCharacteristicChanged(final String uuidS, final String uuidC, final byte[] value) {
		if (BleConst.BDevState.DISCONNECTING != mDevState) {
			if (BleConst.BDevState.DISCONNECTED != mDevState) {
				onChanged(UUID.fromString(uuidS), UUID.fromString(uuidC), value);
			}
		}
	}
	
	public void onDescriptorWrite(final UUID uuidS, final UUID uuidC, final int status) {
    	Bundle bundle = new Bundle();
    	Message msg = Message.obtain(mHandler, BleConst.MSG_DES_WRITE);
    	bundle.putString(BleConst.EXTRA_CHARAC_UUIDS, uuidS.toString());
    	bundle.putString(BleConst.EXTRA_CHARAC_UUIDC, uuidC.toString());
    	bundle.putInt(BleConst.EXTRA_STATUS, status);
    	msg.setData(bundle);
    	msg.sendToTarget();
	}
	
	/**
	 * A successful descriptor write in CharacDesWriting completes a notify toggle; onDesWrite
	 * always receives GATT_SUCCESS here.
	 */
	private void onBleDescriptorWrite(final String uuidS, final String uuidC, final int status) {
		synchronized (mObjWaitCB) {
			if (BluetoothGatt.GATT_SUCCESS == status) {
				if (BleConst.BDevState.CharacDesWriting == mDevState) {
					setStateChange(BleConst.BDevState.DISCOVERED, false, 0);
		        	decrementNumWaitCB();
				} else {
					return;
				}
			} else {
				return;
			}
			onDesWrite(UUID.fromString(uuidS), UUID.fromString(uuidC), status);
		}
	}
	
	// the timeout only acts if no newer wait has been posted in the meantime
	private void postTimeoutCB(final long delay) {
		// Example: a write posts a timeout at t1, then a read posts one at t2; when the t1
		// runnable fires, t1 != t2, so only the read's timeout can act.
		final long nano = UtilTimeElapse.getSystemNanoTime();
		mLastNanoTimeCB = nano;
		mLastWaitDevState = mDevState;
		incrementNumWaitCB();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				synchronized (mObjWaitCB) {
					if (nano == mLastNanoTimeCB) {
			        	// A count above zero means the awaited callback never arrived.
			        	if (mNumWaitCB > 0) {
			            	decrementNumWaitCB();
			            	UtilDBG.i(mAddress + " | " + mType.toString() + " | Timeout | mLastWaitDevState = " + mLastWaitDevState.toString());
			            	// A stalled discovery releases the shared flag so other devices can
			            	// discover again.
			            	if (BleConst.BDevState.DISCOVERING == mLastWaitDevState) {
			            		mDiscovering = false;
			            		mService.adapterCancelDiscovery();
			            	}
			            	// A stalled operation disconnects; a stalled disconnect forces the
			            	// close without waiting for the callback.
			            	switch (mLastWaitDevState) {
				    			case CONNECTING:
				    			case DISCOVERING:
				    			case CharacWriting:
				    			case CharacReading:
				    			case CharacDesWriting:
				    				disconnectIt();
				    				break;
				    			case DISCONNECTING:
				    				gattClose();
				    				break;
				    			default:
				    				UtilDBG.e("WaitCB timeout, unexpected type | mLastWaitDevState " + mLastWaitDevState.toString());
				    				break;
			            	}
			        	}
					}
				}
			}
		};
		mHandler.postDelayed(r, delay);
	}
		  		
  	private void incrementNumWaitCB() {
  		mNumWaitCB++;
  	}
  	
 	/**
 	 * A negative count means a callback was counted twice; it is logged with a stack trace, not
 	 * corrected.
 	 */
 	private void decrementNumWaitCB() {
  		mNumWaitCB--;
  		if (mNumWaitCB < 0) {
        	UtilDBG.e("decrementNumWaitCB -, " + Integer.toString(mNumWaitCB));
        	UtilDBG.logStackTrace();
  		}
  	}

	/**
	 * Charac* states and the return from them to DISCOVERED are not reported, so the wrapper sees
	 * DISCOVERED once per connection while operations come and go.
	 */
	private void setStateChange(BleConst.BDevState devState, boolean needToPostTimeCB, final long MSEC) {
		if (mDevState != devState) {
			boolean bNotify = false;
			switch (devState) {
				case CONNECTING:
				case DISCOVERING:
				case DISCONNECTING:
				case CONNECTED:
				case DISCONNECTED:
					bNotify = true;
					break;
				case CharacWriting:
				case CharacReading:
				case CharacDesWriting:
					bNotify = false;
					break;
				case DISCOVERED:
					if ((BleConst.BDevState.CharacWriting != mDevState) && 
							(BleConst.BDevState.CharacReading != mDevState) && 
							(BleConst.BDevState.CharacDesWriting != mDevState)) {
						bNotify = true;
					}
					break;
				default:
					UtilDBG.e("setStateChange, state, unexpected value: " + devState.toString());
					break;
			}
			mDevState = devState;
			if (bNotify) {
				mBleWrapper.onDeviceStateChange(getBleDevice(), devState, false);
			}
		}
		// Armed even when the state is unchanged, e.g. a second write while still CharacWriting
		// posts a new timeout that supersedes the first.
		if (needToPostTimeCB) {
			postTimeoutCB(MSEC);
		}
	}

    private Runnable mUnexpectedDisconnection = new Runnable() {
        @Override
        public void run() {
        	// After the delay the actual link state decides; still connected means a clean
        	// disconnect, else the GATT is closed; with no device yet, nothing happens.
        	synchronized (mObjWaitCB) {
	        	if (null != mDevice) {
		        	if (BluetoothProfile.STATE_CONNECTED == mService.getConnectionState(mDevice)) {
		        		disconnectIt();
					} else {
						gattClose();
					}
				}
        	}
        }
    };

    private Runnable mRealConnecting = new Runnable()
	{
		@Override
		public void run()
		{
			synchronized (mObjWaitCB) {
				// Connect timeout is armed before the connect call; a callback is posted to this
				// handler, so it runs only after this runnable finishes.
				setStateChange(BleConst.BDevState.CONNECTING, true, BleConst.TIMEOUT_CONNECT);
				mDevice = mService.getRemoteDevice(mAddress);
	    		mBtGatt = mService.connect(mDevice, false);
			}
		}
	};

	private Runnable mRealDisconnecting = new Runnable()
	{
		@Override
		public void run()
		{
			synchronized (mObjWaitCB) {
				// Fixed 5000 ms; if no disconnect callback arrives by then, the timeout calls
				// gattClose.
				setStateChange(BleConst.BDevState.DISCONNECTING, true, 5000);
	    		mService.disconnect(mBtGatt);
			}
		}
	};

	private Runnable mRealDiscovering = new Runnable()
	{
		@Override
		public void run()
		{
			synchronized (mObjWaitCB) {
				// only one device discovers at a time, others retry later
				if (false == mDiscovering) {
					if (BluetoothProfile.STATE_CONNECTED == mService.getConnectionState(mDevice)) {
						setStateChange(BleConst.BDevState.DISCOVERING, true, BleConst.TIMEOUT_DISCOVER);
						mService.discoverServices(mBtGatt);
						mDiscovering = true;
					} else {
						disconnectIt();
					}
				} else {
					mHandler.postDelayed(mRealDiscovering, BleConst.DELAY_DISCOVER);
				}
			}
		}
	};
	
	private BleDevice getBleDevice() {
		return this;
	}
	
	public BleConst.BDevState getDevState() {
		return mDevState;
	}
	
	/**
	 * True in DISCOVERED and while an operation is pending, so callers may queue more operations
	 * before the current one completes.
	 */
	public boolean isReady() {
		if (BleConst.BDevState.DISCOVERED == mDevState) {
			return true;
		}
		if (BleConst.BDevState.CharacWriting == mDevState) {
			return true;
		}
		if (BleConst.BDevState.CharacReading == mDevState) {
			return true;
		}
		if (BleConst.BDevState.CharacDesWriting == mDevState) {
			return true;
		}
		return false;
	}
	
	public boolean isDisconnected() {
		return (BleConst.BDevState.DISCONNECTED == mDevState);
	}
	
	
}
