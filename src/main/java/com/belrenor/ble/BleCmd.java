/*
 * Holds one queued GATT operation for BleCmdList; mBytes is used only for WRITE, mNotifyEnable
 * only for NOTIFY.
 */
package com.belrenor.ble;

public class BleCmd {
    BleCharac mCharac;
    BleConst.CmdType mCmdType;
    byte[] mBytes;
    boolean mNotifyEnable;

    public BleCmd (BleCharac charac, BleConst.CmdType cmdType, byte[] bytes, boolean notifyEnable) {
        mCharac = charac;
        mCmdType = cmdType;
        mBytes = bytes;
        mNotifyEnable = notifyEnable;
    }
}
