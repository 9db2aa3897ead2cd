/*
 * Tracks one heart-rate sensor through a shared command queue. The constructor registers a single
 * notify characteristic, and onDiscovered queues one command that enables its notifications. Every
 * write, read and descriptor-write callback calls nextCmd, so each queued command starts only
 * after the previous one has answered. Each notification on that characteristic is parsed into a
 * heart-rate number and passed to mBleWrapper. When the last command list completes, the queue is
 * emptied.
 */
package com.belrenor.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.belrenor.util.UtilDBG;
import com.talnovik.panobike.BleService;

import java.util.UUID;

public class BleDeviceHrm extends BleDevice {

    /**
     * The only characteristic this device registers; onChanged and onDesWrite test what findCharac
     * returns against it by reference.
     */
    private final BleCharac mCharacHrm;

    public BleDeviceHrm(final BleService service)
    {
        super(service, BleConst.DTYPE.HEART_RATE);
        mCharacHrm = new BleCharac(BleConst.UUID_S_HEART_RATE, BleConst.UUID_C_HEART_RATE, BleConst.CHARAC_NOTIFY, true, "HeartRate");
        addCharacteristics(mCharacHrm);
    }

    @Override
    void onDiscovered() {
        BleCmdList cl = new BleCmdList(BleConst.CmdListType.CLHrmInit);

        cl.clearList();
        cl.addBleCmd(new BleCmd(mCharacHrm, BleConst.CmdType.NOTIFY, null, true));

        // The queue is emptied first so that a list left over from an earlier discovery cannot run
        // ahead of the init list.
        mCmdListList.clearList();
        mCmdListList.addBleCmdList(cl);
        // Starts the first queued command; the GATT callbacks below keep the queue moving.
        mCmdListList.nextCmd();
    }

    @Override
    void onWrite(UUID service, UUID characteristic) {
        mCmdListList.nextCmd();
    }

    @Override
    void onRead(UUID service, UUID characteristic, byte[] value) {
        findCharac(service, characteristic);
        mCmdListList.nextCmd();
    }

    @Override
    void onChanged(UUID service, UUID characteristic, byte[] value) {
        BleCharac c = findCharac(service, characteristic);
        if (c == mCharacHrm)
        {
            // Heart rate value starts at the 2nd byte; the flags byte selects uint8 or uint16
            byte[] v = value;

            // The first byte is read unchecked, so value must hold at least one byte. A clear 0x01
            // bit reads a uint8 at offset 1, a set bit reads a uint16.
            boolean isUint8 = ((v[0] & 0x01) == 0);
            // The flags come from the value array, but the number is read from the stored
            // characteristic at offset 1, little-endian. Flags 0x00 with bytes 00 48 gives 72;
            // flags 0x01 with bytes 01 2C 01 gives 300.
            mBleWrapper.onHrmValueChanged(mCharacHrm.mBleCharac.getIntValue((isUint8?BluetoothGattCharacteristic.FORMAT_UINT8:BluetoothGattCharacteristic.FORMAT_UINT16), 1));
        }
    }

    @Override
    void onDesWrite(UUID service, UUID characteristic, int status) {
        BleCharac c = findCharac(service, characteristic);
        if (c != mCharacHrm)
        {
            UtilDBG.e("HRM, unexpected onDesWrite");
        }
        mCmdListList.nextCmd();
    }

    @Override
    void onCmdListComplete(BleCmdList bleCmdList, boolean lastCmdList) {
        UtilDBG.logMethod();
        UtilDBG.d("bleCmdList type= " + bleCmdList.getType().toString() + " | lastCmdList = " + Boolean.toString(lastCmdList));
        if(lastCmdList)
            mCmdListList.clearList();
    }
}
