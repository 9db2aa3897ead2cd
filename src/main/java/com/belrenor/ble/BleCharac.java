/*
 * Describes one characteristic the app expects on a connected device: its service and
 * characteristic UUIDs, the property bits it needs, and whether its absence is an error. The live
 * BluetoothGattCharacteristic is attached with setBleCharac once found. isFound then lets
 * BleCmdList accept commands for it, and checkAccess logs any mismatch.
 */
package com.belrenor.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.belrenor.util.UtilDBG;

import java.util.UUID;

//  local memo of BluetoothGattCharacteristic characteristic of a BLE device,
//  with its property (READ | NOTIFY | WRITE)
//  also its read/write constraint, whether mBleCharac must exist (found in slave)
class BleCharac {
    final UUID mUuidService;
    final UUID mUuidCharacteristic;
    final int mProperty;
    final boolean mMustExist;
    final String mReadme;

    /**
     * Null until a found characteristic is set; resetBleCharac puts it back to null, so isFound
     * reports false again.
     */
    BluetoothGattCharacteristic mBleCharac;

    public BleCharac(UUID uuidService, UUID uuidCharac, int property, boolean mustExist, String readme) {
        mUuidService = uuidService;
        mUuidCharacteristic = uuidCharac;
        mProperty = property;
        mMustExist = mustExist;
        mReadme = readme;

        resetBleCharac();
    }

    public void setBleCharac(BluetoothGattCharacteristic bleCharac) {
        mBleCharac = bleCharac;
    }

    public void resetBleCharac() {
        setBleCharac(null);
    }

    /**
     * Only logs problems; it returns nothing and throws nothing, so callers cannot branch on the
     * outcome.
     */
    public void checkAccess() {
        String strError = "";
        if (mMustExist && (null == mBleCharac)) {
            strError = strError + " | mMustExist = true, but can not find mBleCharac";
        }

        // Every required bit must be present, and extra bits on the device are allowed: required
        // 0x12 against device 0x1A passes, against 0x02 fails.
        if ((null != mBleCharac)
                && ((mProperty & mBleCharac.getProperties()) != mProperty)) {
            strError = strError + " | property not expected, mBleCharac.getProperties()=" + Integer.toHexString(mBleCharac.getProperties());
        }

        if (strError.length() > 0) {
            UtilDBG.e("BleCharac.checkAccess() error" + strError);
            UtilDBG.e(characToString());
        }
    }

    public boolean isFound() {
        return (null != mBleCharac);
    }

    /**
     * An overload, not Object.equals: true only when both the service UUID and the characteristic
     * UUID match.
     */
    public boolean equals(UUID uuidS, UUID uuidC) {
        return mUuidService.equals(uuidS)
                && mUuidCharacteristic.equals(uuidC);
    }

    private String characToString() {
        return mUuidService.toString() + "|" + mUuidCharacteristic.toString()
                + "|" + mReadme;
    }
}
