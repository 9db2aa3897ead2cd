/*
 * Runs a periodic BLE scan loop driven by one Handler runnable that posts itself again every
 * SCAN_PERIOD while mWorking is set. Each tick first takes any pending scan request from mWaitScan
 * and picks one of four scanBleDevice strategies: a background reconnect search, or heart-rate,
 * speed/cadence or bike-computer pairing. It then opens one scan window per remaining round. When
 * the rounds run out, it calls the strategy's onFinish. Results from onLeScan go to the current
 * strategy, which fills mTargets under mObjScanList. sortTargets ranks that list before a connect
 * or a hand-off to BleWrapper.
 */
package com.belrenor.ble;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.belrenor.util.UtilDBG;
import com.talnovik.panobike.BleService;
import com.talnovik.panobike.data.BikeComData;
import com.talnovik.panobike.data.HeartRateSensorData;
import com.talnovik.panobike.data.SpdCadSensorData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class BleScan {

    /**
     * Lock for mTargets, which the strategies fill from scan results and read again on finish.
     */
    final Object mObjScanList = new Object();

    /**
     * Lock for mWorking, shared by stopWorking and the runnable's repost check.
     */
    final Object mObjWorking = new Object();

    /**
     * One tick of the loop. A pending request sets the round count and the strategy. A positive
     * counter opens one scan window, zero finishes the strategy, and a negative counter idles
     * until a background scan is queued again.
     */
    private Runnable mScanIfNecessary = new Runnable()
    {
        public void run()
        {
            // mWaitScan holds at most one pending request and is reset to UNKNOWN once taken, so a
            // request starts exactly one scan session.
            switch (mWaitScan)
            {
                case ScanBG:
                    // A background scan runs 5 rounds. If onStart finds no disconnected saved
                    // device, the counter is set to -1, so this tick opens no window and the idle
                    // countdown begins.
                    mRemainScanTimes = 5;
                    mCurrentScan = mBackground;
                    boolean b = mCurrentScan.onStart();
                    if (!b)
                    {
                        mRemainScanTimes = -1;
                        mCurrentScan = null;
                    }
                    mWaitScan = BleConst.ScanType.UNKNOWN;
                    break;
                case ScanHRMPair:
                    // Pairing runs 10 rounds. The pairing onStart methods always return true, so
                    // their result is not checked.
                    mRemainScanTimes = 10;
                    mCurrentScan = mPairHRM;
                    mCurrentScan.onStart();
                    mWaitScan = BleConst.ScanType.UNKNOWN;
                    break;
                case ScanCSCPair:
                    mRemainScanTimes = 10;
                    mCurrentScan = mPairCSC;
                    mCurrentScan.onStart();
                    mWaitScan = BleConst.ScanType.UNKNOWN;
                    break;
                case ScanBCPair:
                    mRemainScanTimes = 10;
                    mCurrentScan = mPairBC;
                    mCurrentScan.onStart();
                    mWaitScan = BleConst.ScanType.UNKNOWN;
                    break;
                default:
                    break;
            }
            // Opens one window: with no UUID filter the scan is unfiltered, otherwise only the
            // given service UUIDs are matched.
            if (mRemainScanTimes > 0)
            {
                if (mCurrentScan != null)
                {
                    UUID[] uuids = mCurrentScan.getUUIDs();
                    if (uuids == null)
                        mBleService.scan(true);
                    else
                        mBleService.scan(uuids);
                }
                // The stop is posted SCAN_WINDOW after the start, so each round scans for a window
                // inside the tick period.
                mHandler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        mBleService.scan(false);
                    }
                }, BleConst.SCAN_WINDOW);
            }
            else if (mRemainScanTimes == 0)
            {
                // Zero means every round has been used: the strategy acts on its collected targets
                // and is dropped, so later results are ignored.
                if (mCurrentScan != null)
                {
                    mCurrentScan.onFinish();
                    mCurrentScan = null;
                }
            }
            // The counter drops every tick. For a background scan it goes 5,4,3,2,1 (a window
            // each), then 0 (finish), then -1 down to -15 while idle.
            --mRemainScanTimes;

            synchronized(mObjWorking)
            {
                if (mWorking)
                {
                    // The tick that takes the counter from -15 to -16 queues a background scan,
                    // and the next tick starts it. The initial value of -15 therefore makes the
                    // second tick the first background scan.
                    if (mRemainScanTimes < -15)
                        waitScan(BleConst.ScanType.ScanBG);
                    // Reposting happens only while mWorking is true, so after stopWorking the loop
                    // ends with the current tick.
                    mHandler.postDelayed(this, BleConst.SCAN_PERIOD);
                }
            }
        }
    };

    /**
     * Positive: scan rounds left; zero: finish on this tick; negative: idle ticks counting toward
     * the next background scan.
     */
    private int mRemainScanTimes = -15;

    /**
     * The strategy that receives scan results; null between sessions and after an interrupt.
     */
    private scanBleDevice mCurrentScan = null;

    /**
     * Request set by waitScan and taken by the next tick.
     */
    private BleConst.ScanType mWaitScan = BleConst.ScanType.UNKNOWN;

    /**
     * Saved device lists set by onDBDevicesUpdate and read only by the background onStart; each
     * may be null.
     */
    List<HeartRateSensorData> mHRMList = null;

    List<SpdCadSensorData> mCSCList = null;

    List<BikeComData> mBCList = null;

    /**
     * Candidates for the running strategy: saved addresses for a background scan, or devices found
     * during pairing.
     */
    List<ScanDevice> mTargets = new ArrayList<ScanDevice>();

    /**
     * One scan mode: its UUID filter, how it seeds and fills mTargets, what it does when rounds
     * end, and whether heavyAction may cut it short.
     */
    private interface scanBleDevice
    {
        public boolean canBeStop();
        public BleConst.ScanType getScanType();
        public UUID[] getUUIDs();
        public boolean onStart();               //return true if scan was started successfully
        public boolean onFinish();              //called when the scan rounds are used up
        public boolean onInterrupt();           //stop before finished
        public void onScanResult(BluetoothDevice device, int rssi);
        public boolean isDeviceAccepted(BluetoothDevice device);
    }

    /**
     * Background mode: looks only for saved devices whose connection is down and connects the best
     * one found.
     */
    private scanBleDevice mBackground = new scanBleDevice()
    {

        @Override
        public boolean canBeStop()
        {
            return true;
        }

        @Override
        public BleConst.ScanType getScanType()
        {
            return BleConst.ScanType.ScanBG;
        }

        @Override
        public UUID[] getUUIDs()
        {
            return null;
        }

        @Override
        public boolean onStart()
        {
            UtilDBG.logMethod();
            synchronized(mObjScanList)
            {
                mTargets.clear();
                // Saved addresses are added as preferred and not yet found, and only for device
                // types that are currently disconnected.
                if (mBleWrapper.isDeviceHrmDisconnected() && mHRMList != null)
                {
                    for (HeartRateSensorData hrm : mHRMList)
                    {
                        mTargets.add(new ScanDevice("", hrm.macAddress, BleConst.DTYPE.HEART_RATE, true));
                    }
                }
                if (mBleWrapper.isDeviceCSCDisconnected() && mCSCList != null)
                {
                    for (SpdCadSensorData csc : mCSCList)
                    {
                        mTargets.add(new ScanDevice("", csc.macAddress, BleConst.DTYPE.CYCLE_SPEED_CADENCE, true));
                    }
                }
                if (mBleWrapper.isDeviceBCDisconnected() && mBCList != null)
                {
                    for (BikeComData bc : mBCList)
                    {
                        mTargets.add(new ScanDevice("", bc.macAddress, BleConst.DTYPE.BIKE_COMPUTER, true));
                    }
                }
                // Returning false stops the session before any window opens when there is nothing
                // to look for.
                return mTargets.size() > 0;
            }
        }

        @Override
        public boolean onFinish()
        {
            // After sorting, found targets come first, so the loop connects the best found device
            // and then stops.
            sortTargets();
            //connect the first found target
            synchronized(mObjScanList)
            {
                for (ScanDevice sd : mTargets)
                {
                    if (!sd.mFound)
                    {
                        continue;
                    }
                    // Each target type handled by the switch connects and ends the loop, so at
                    // most one connect is made per session.
                    boolean bStop = true;
                    switch(sd.mType)
                    {
                        case HEART_RATE:
                            mBleWrapper.connectDeviceHrm(sd.mAddress);
                            break;
                        case CYCLE_SPEED_CADENCE:
                            mBleWrapper.connectDeviceCSC(sd.mAddress);
                            break;
                        case BIKE_COMPUTER:
                            mBleWrapper.connectDeviceBC(sd.mAddress);
                            break;
                        default:
                            bStop = false;
                            break;
                    }
                    if (bStop)
                    {
                        break;
                    }
                }
                return true;
            }
        }

        @Override
        public boolean onInterrupt()
        {
            boolean result = true;

            if (!canBeStop())
            {
                UtilDBG.e(getScanType().toString() + " scanning, but interruptted");
                result = false;
            }
            return (result);
        }

        @Override
        public void onScanResult(BluetoothDevice device, int rssi)
        {
            // Results only update saved entries; unknown devices are ignored.
            onScanSearchPrefer(device, rssi);
        }

        @Override
        public boolean isDeviceAccepted(BluetoothDevice device)
        {
            return true;
        }
    };

    /**
     * Heart-rate pairing: collects every device advertising the heart-rate service and passes the
     * ranked list to BleWrapper.
     */
    private scanBleDevice mPairHRM = new scanBleDevice()
    {

        @Override
        public boolean canBeStop()
        {
            return false;
        }

        @Override
        public BleConst.ScanType getScanType()
        {
            return BleConst.ScanType.ScanHRMPair;
        }

        @Override
        public UUID[] getUUIDs()
        {
            UUID[] ret = {BleConst.UUID_S_HEART_RATE};
            return ret;
        }

        @Override
        public boolean onStart()
        {
            UtilDBG.logMethod();
            synchronized(mObjScanList)
            {
                // Starts from an empty list, so only devices seen in this session are offered.
                mTargets.clear();
                return true;
            }
        }

        @Override
        public boolean onFinish()
        {
            sortTargets();
            // The sorted list itself is handed over while scanning has ended for this session.
            mBleWrapper.onScanHRMFinish(mTargets);
            return true;
        }

        @Override
        public boolean onInterrupt()
        {
            boolean result = true;

            // canBeStop is false here, so this always logs an error and returns false; pairHRM,
            // pairCSC and pairBC ignore the result.
            if (!canBeStop())
            {
                UtilDBG.e(getScanType().toString() + " scanning, but interruptted");
                result = false;
            }
            return (result);
        }

        @Override
        public void onScanResult(BluetoothDevice device, int rssi)
        {
            onScanSearchNewDevice(device, BleConst.DTYPE.HEART_RATE, rssi, this);
        }

        @Override
        public boolean isDeviceAccepted(BluetoothDevice device)
        {
            return true;
        }
    };

    /**
     * Speed/cadence pairing: same flow as heart-rate pairing, filtered by the CSC service UUID.
     */
    private scanBleDevice mPairCSC = new scanBleDevice()
    {

        @Override
        public boolean canBeStop()
        {
            return false;
        }

        @Override
        public BleConst.ScanType getScanType()
        {
            return BleConst.ScanType.ScanCSCPair;
        }

        @Override
        public UUID[] getUUIDs()
        {
            UUID[] ret = {BleConst.UUID_S_CSC};
            return ret;
        }

        @Override
        public boolean onStart()
        {
            UtilDBG.logMethod();
            synchronized(mObjScanList)
            {
                mTargets.clear();
                return true;
            }
        }

        @Override
        public boolean onFinish()
        {
            sortTargets();
            mBleWrapper.onScanCSCFinish(mTargets);
            return true;
        }

        @Override
        public boolean onInterrupt()
        {
            boolean result = true;

            if (!canBeStop())
            {
                UtilDBG.e(getScanType().toString() + " scanning, but interruptted");
                result = false;
            }
            return (result);
        }

        @Override
        public void onScanResult(BluetoothDevice device, int rssi)
        {
            onScanSearchNewDevice(device, BleConst.DTYPE.CYCLE_SPEED_CADENCE, rssi, this);
        }

        @Override
        public boolean isDeviceAccepted(BluetoothDevice device)
        {
            return true;
        }
    };

    /**
     * Bike-computer pairing: scans with no UUID filter and accepts devices by advertised name
     * instead.
     */
    private scanBleDevice mPairBC = new scanBleDevice()
    {

        @Override
        public boolean canBeStop()
        {
            return false;
        }

        @Override
        public BleConst.ScanType getScanType()
        {
            return BleConst.ScanType.ScanBCPair;
        }

        @Override
        public UUID[] getUUIDs()
        {
            return null;
        }

        @Override
        public boolean onStart()
        {
            UtilDBG.logMethod();
            synchronized(mObjScanList)
            {
                mTargets.clear();
                return true;
            }
        }

        @Override
        public boolean onFinish()
        {
            UtilDBG.logMethod();
            sortTargets();
            mBleWrapper.onScanBCFinish(mTargets);
            return true;
        }

        @Override
        public boolean onInterrupt()
        {
            boolean result = true;

            if (!canBeStop())
            {
                UtilDBG.e(getScanType().toString() + " scanning, but interruptted");
                result = false;
            }
            return (result);
        }

        @Override
        public void onScanResult(BluetoothDevice device, int rssi)
        {
            onScanSearchNewDevice(device, BleConst.DTYPE.BIKE_COMPUTER, rssi, this);
        }

        @Override
        public boolean isDeviceAccepted(BluetoothDevice device)
        {
            // The name must match a fixed string, ignoring case; a device with no name is
            // rejected.
            return device != null && "Pano Computer".equalsIgnoreCase(device.getName());
        }
    };

    private final BleWrapper mBleWrapper = BleWrapper.getInstance();

    private final BleService mBleService;

    private final Handler mHandler;

    private boolean mWorking;

    //@param service: used to start scan
    public BleScan(BleService service)
    {
        mBleService = service;
        // The no-argument Handler binds to the calling thread's Looper, so the constructor needs a
        // thread that has one, and every tick runs there.
        mHandler = new Handler();
        // The first tick runs after SCAN_FIRST_DELAY.
        mHandler.postDelayed(mScanIfNecessary, BleConst.SCAN_FIRST_DELAY);
        synchronized(mObjWorking)
        {
            mWorking = true;
        }
    }

    public void stopWorking()
    {
        synchronized(mObjWorking)
        {
            mWorking = false;
        }
    }

    /**
     * Cuts short only a stoppable background scan. When no scan is then active, it sets the
     * counter to -1, which restarts the full idle countdown; a running pairing scan is left
     * untouched.
     */
    public void heavyAction()
    {
        //interrupt a stoppable scan and hold off the next round
        if (mCurrentScan != null)
        {
            if (mCurrentScan.canBeStop())
            {
                mCurrentScan.onInterrupt();
                mCurrentScan = null;
            }
        }
        if (mCurrentScan == null)
            mRemainScanTimes = -1;
    }

    /**
     * Scan callbacks are routed to the active strategy; results arriving between sessions are
     * dropped.
     */
    public void onLeScan(BluetoothDevice device, int rssi)
    {
        if (mCurrentScan != null)
        {
            mCurrentScan.onScanResult(device, rssi);
        }
    }

    /**
     * Drops any active scan without finishing it and queues heart-rate pairing, which starts on
     * the next tick.
     */
    public void pairHRM()
    {
        if (mCurrentScan != null)
        {
            mCurrentScan.onInterrupt();
            mCurrentScan = null;
        }
        waitScan(BleConst.ScanType.ScanHRMPair);
    }

    public void pairCSC()
    {
        if (mCurrentScan != null)
        {
            mCurrentScan.onInterrupt();
            mCurrentScan = null;
        }
        waitScan(BleConst.ScanType.ScanCSCPair);
    }

    public void pairBC()
    {
        if (mCurrentScan != null)
        {
            mCurrentScan.onInterrupt();
            mCurrentScan = null;
        }
        waitScan(BleConst.ScanType.ScanBCPair);
    }

    /**
     * A newer request overwrites one that has not yet been taken.
     */
    private void waitScan(BleConst.ScanType type)
    {
        mWaitScan = type;
    }

    /**
     * Only references are stored; the next background onStart reads whatever lists are set then.
     */
    public void onDBDevicesUpdate(List<HeartRateSensorData> hrms, List<SpdCadSensorData> cscs, List<BikeComData> bcs)
    {
        mHRMList = hrms;
        mCSCList = cscs;
        mBCList = bcs;
    }

    /**
     * Ranks found targets before unfound ones, then preferred before others, then stronger RSSI
     * first. For example, found at -80, found at -60 and unfound sort as the -60 one, the -80 one,
     * then the unfound one.
     */
    private void sortTargets()
    {
        synchronized(mObjScanList)
        {
            if (mTargets != null)
            {
                Collections.sort(mTargets, new Comparator<ScanDevice>()
                {
                    @Override
                    public int compare(ScanDevice lhs, ScanDevice rhs)
                    {
                        int result = 0;
                        if (lhs.mFound && !rhs.mFound)
                        {
                            result = -1;
                        }
                        else if (!lhs.mFound && rhs.mFound)
                        {
                            result = 1;
                        }
                        else if (lhs.mPrefer && !rhs.mPrefer)
                        {
                            result = -1;
                        }
                        else if (!lhs.mPrefer && rhs.mPrefer)
                        {
                            result = 1;
                        }
                        else if (lhs.mRssi > rhs.mRssi)
                        {
                            result = -1;
                        }
                        else if (lhs.mRssi < rhs.mRssi)
                        {
                            result = 1;
                        }
                        return result;
                    }
                });

                // Logs the ranked list with a 1-based position for each target.
                int i = 0;
                for (ScanDevice sd : mTargets)
                {
                    UtilDBG.d(Integer.toString(++i) + " target | " + sd.mAddress + " | " + sd.mName + " | " + sd.mType.toString() + " | prefer " + Boolean.toString(sd.mPrefer) + " | found " + Boolean.toString(sd.mFound) + " | rssi " + Integer.toString(sd.mRssi));
                }
            }
        }
    }

    /**
     * Marks a saved target as found when its address matches, ignoring case; the name is taken
     * only on the first match.
     */
    private void onScanSearchPrefer(BluetoothDevice device, int rssi)
    {
        if (device != null)
        {
            synchronized(mObjScanList)
            {
                for (ScanDevice sd : mTargets)
                {
                    if (sd.mAddress.compareToIgnoreCase(device.getAddress()) == 0)
                    {
                        if (!sd.mFound)
                        {
                            sd.mFound = true;
                            sd.mName = device.getName();
                        }
                        // The RSSI is overwritten with the latest reading here, unlike pairing,
                        // which keeps the strongest.
                        sd.mRssi = rssi;
                    }
                }
            }
        }
    }

    /**
     * Adds each accepted device once per session, found and not preferred; a repeat address only
     * raises the stored RSSI.
     */
    private void onScanSearchNewDevice(BluetoothDevice device, BleConst.DTYPE type, int rssi, scanBleDevice sbd)
    {
        if (device != null && sbd.isDeviceAccepted(device))
        {
            synchronized(mObjScanList)
            {
                if (mTargets != null)
                {
                    boolean bNew = true;
                    for (ScanDevice sd : mTargets)
                    {
                        if (sd.mAddress.compareToIgnoreCase(device.getAddress()) == 0)
                        {
                            bNew = false;
                            // Keeps the strongest RSSI seen: -70 then -55 stores -55, and a later
                            // -80 leaves -55.
                            if (sd.mRssi < rssi)   //strong signal has higher priority
                            {
                                sd.mRssi = rssi;
                            }
                            break;
                        }
                    }
                    if (bNew)
                    {
                        // A missing device name is stored as an empty string so that logging and
                        // display have a non-null value.
                        ScanDevice theDevice = new ScanDevice((device.getName() == null ? "" : device.getName()), device.getAddress(), type, false);
                        theDevice.mFound = true;
                        theDevice.mRssi = rssi;
                        mTargets.add(theDevice);
                    }
                }
            }
        }
    }
}
