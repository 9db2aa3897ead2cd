/*
 * Reads cycling speed and cadence notifications and turns them into wheel and crank rates.
 * Discovery resets the stored counters and queues a single notify-enable command, and the
 * descriptor-write callback then advances the queue. Each notification moves the current count and
 * event time into the Last fields and reads new ones. The difference over the elapsed 1/1024 s
 * ticks is reported to the wrapper, together with the wheel revolutions counted since the previous
 * sample.
 */
package com.belrenor.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.belrenor.util.UtilDBG;
import com.talnovik.panobike.BleService;

import java.util.UUID;

/**
 *
 * Cycle Speed and Cadence
 *
 */
public class BleDeviceCSC extends BleDevice {

    public static final int MSG_WHEEL_CRANK_TIMEOUT = 1000;

    /**
     * The Last fields hold the values from the previous notification, so each sample can be
     * compared with the one before it.
     */
    private long mWheelCumulativeLast = 0;
    private long mWheelCumulative = 0;
    private int mWheelEventTimeLast = 0;
    private int mWheelEventTime = 0;
    private int mCrankCumulativeLast = 0;
    private int mCrankCumulative = 0;
    private int mCrankEventTimeLast = 0;
    private int mCrankEventTime = 0;

    private final BleCharac mCharacCSC = new BleCharac(BleConst.UUID_S_CSC,
            BleConst.UUID_C_CSC_MEASUREMENT, BleConst.CHARAC_NOTIFY, true, "CSC");


    public BleDeviceCSC(BleService bleWrapper) {
        super(bleWrapper, BleConst.DTYPE.CYCLE_SPEED_CADENCE);
        addCharacteristics(mCharacCSC);
    }

    @Override
    void onDiscovered() {
        BleCmdList cmdListInit = new BleCmdList(BleConst.CmdListType.CLCSCInit);

        cmdListInit.clearList();
        cmdListInit.addBleCmd(new BleCmd(mCharacCSC, BleConst.CmdType.NOTIFY, null, true));
        // The zeroing matters because a previous count of zero is what marks the next sample as a
        // baseline in onChanged.
        mWheelCumulativeLast = 0;
        mWheelCumulative = 0;
        mWheelEventTimeLast = 0;
        mWheelEventTime = 0;
        mCrankCumulativeLast = 0;
        mCrankCumulative = 0;
        mCrankEventTimeLast = 0;
        mCrankEventTime = 0;

        mCmdListList.clearList();
        mCmdListList.addBleCmdList(cmdListInit);
        mCmdListList.nextCmd();
    }

    @Override
    void onWrite(UUID serviceUUID, UUID charUUID) {
        mCmdListList.nextCmd();
    }

    @Override
    void onRead(UUID serviceUUID, UUID charUUID, byte[] value) {
        mCmdListList.nextCmd();
    }

    @Override
    void onChanged(UUID serviceUUID, UUID charUUID, byte[] value) {
        BleCharac charac = findCharac(serviceUUID, charUUID);
        if (charac == mCharacCSC) {
            if (value == null || value.length < 1) {
                return;
            }
            byte flags = value[0];
            // Bit 0 flags wheel data (four-byte count, two-byte time) and bit 1 flags crank data
            // (two-byte count, two-byte time), as in the Bluetooth cycling speed and cadence
            // measurement. A frame too short for the flagged fields is dropped; for example, flags
            // 0x03 needs 11 bytes.
            boolean bWheel = ((flags & 0x01) == 0x01);
            boolean bCrank = ((flags & 0x02) == 0x02);
            if (value.length < 1 + (bWheel ? 6 : 0) + (bCrank ? 4 : 0)) {
                return;
            }
            int iCountOfWheel = 0;
            double dWheelPerSec = 0;
            double dCrankPerSec = 0;
            int iCountOfCrank = 0;
            int index = 1;


            if (bWheel) {
                mWheelCumulativeLast = mWheelCumulative;
                mWheelEventTimeLast = mWheelEventTime;

                // Values are read from the characteristic object at a running offset rather than
                // from value. The 32-bit count is masked so it stays unsigned in a long.
                mWheelCumulative = ((long)charac.mBleCharac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, index).intValue()) & 0x00FFFFFFFFL;
                index += 4;
                mWheelEventTime = charac.mBleCharac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index).intValue();
                index += 2;
                // The first sample after a reset is only the baseline: it counts no wheel turns.
                if (mWheelCumulativeLast != 0) {
                    iCountOfWheel = (int)(mWheelCumulative - mWheelCumulativeLast);
                }
                // Event times are in 1/1024 s, so the result is revolutions per minute: 3
                // revolutions over 1024 ticks gives 180. Equal times mean no new event and would
                // divide by zero.
                // The 16-bit event time wraps about every 64 s, so the span is taken modulo 65536.
                if ((mWheelCumulativeLast != 0) && (mWheelEventTime != mWheelEventTimeLast)){
                    dWheelPerSec = 1.0 * iCountOfWheel * 1024 * 60 / ((mWheelEventTime - mWheelEventTimeLast) & 0xFFFF);
                    dWheelPerSec = Math.abs(dWheelPerSec);
                }
            }
            if (bCrank) {
                mCrankCumulativeLast = mCrankCumulative;
                mCrankEventTimeLast = mCrankEventTime;

                mCrankCumulative = charac.mBleCharac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index).intValue();
                index += 2;
                mCrankEventTime = charac.mBleCharac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index).intValue();
                index += 2;
                // Unlike the wheel count, the crank difference is taken even on the baseline
                // sample, but the crank rate is still computed only when the previous count is
                // non-zero.
                iCountOfCrank = mCrankCumulative - mCrankCumulativeLast;
                if ((mCrankCumulativeLast != 0) && (mCrankEventTime != mCrankEventTimeLast)) {
                    dCrankPerSec = 1.0 * iCountOfCrank * 1024 * 60 / ((mCrankEventTime - mCrankEventTimeLast) & 0xFFFF);
                    dCrankPerSec = Math.abs(dCrankPerSec);
                }
            }

            // Each rate stays 0 when its data was absent, on the baseline sample, or when the
            // event time did not change.
            mBleWrapper.onCSCValueChanged(dWheelPerSec, dCrankPerSec, iCountOfWheel);
        }
    }

    @Override
    void onDesWrite(UUID serviceUUID, UUID charUUID, int status) {
        BleCharac charac = findCharac(serviceUUID, charUUID);
        if (charac != mCharacCSC) {
            UtilDBG.e("CSC, unexpected onDesWrite");
        }

        // The queue moves past the notify-enable command whichever characteristic the callback
        // names.
        mCmdListList.nextCmd();
    }

    @Override
    void onCmdListComplete(BleCmdList bleCmdList, boolean lastCmdList) {
        UtilDBG.logMethod();
        UtilDBG.d("bleCmdList type= " + bleCmdList.getType().toString() + " | lastCmdList = " + Boolean.toString(lastCmdList));
        if (lastCmdList) {
            mCmdListList.clearList();
        }
    }

}
