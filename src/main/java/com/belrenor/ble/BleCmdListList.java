/*
 * Runs a sequence of BleCmdLists for one BleDevice. Each nextCmd asks the current list to issue
 * its next command. When a list is exhausted, it reports onCmdListComplete to the device and moves
 * to the following list within the same call. Lists reach the device through the three forwarding
 * methods, and addBleCmdList links each list back to this object.
 */
package com.belrenor.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.belrenor.util.UtilDBG;

import java.util.ArrayList;
import java.util.List;

public class BleCmdListList {
    private List<BleCmdList> mCmdListList = null;
    private int mIndex = -1;
    BleDevice mBleDevice;

    public BleCmdListList(BleDevice bleDevice) {
        mBleDevice = bleDevice;
        mCmdListList = new ArrayList<>();
    }

    public void clearList() {
        mCmdListList.clear();
        mIndex = -1;
    }

    public boolean addBleCmdList(BleCmdList cmdList) {
        if (null != cmdList){
            cmdList.setListList(this);
            return mCmdListList.add(cmdList);
        } else {
            return false;
        }
    }

    // return isExecute
    //  -> false: no more cmd in list
    public boolean nextCmd() {
        boolean bContinue = true;
        boolean bExecute = false;
        // Keeps looping so that exhausted or empty lists are passed over until a command is issued
        // or the last list finishes.
        while (bContinue) {
            if (mIndex == -1) {
                mIndex++;
            }
            // Reached when there are no lists at all, or after the last list has already
            // completed.
            if (mIndex >= mCmdListList.size()) {
                UtilDBG.e("unexpected, try to trigger too many nextCmd()");
                return false;
            }
            bExecute = mCmdListList.get(mIndex).nextCmd();

            if (bExecute) {
                bContinue = false;
            } else {
                // finish current BleCmdList
                boolean bCmdListLast = (mIndex > mCmdListList.size() - 2);
                mBleDevice.onCmdListComplete(mCmdListList.get(mIndex), bCmdListLast);
                // Advances even past the last list, so afterwards currentCmd and currentCmdList
                // return null.
                mIndex++;
                if (bCmdListLast) {
                    bContinue = false;
                }
            }
        }

        return bExecute;
    }

    public BleCmd currentCmd() {
        return ((null != mCmdListList) && (mIndex >= 0) && (mIndex < mCmdListList.size()))
                    ? mCmdListList.get(mIndex).currentCmd()
                    : null;
    }

    public BleCmdList currentCmdList() {
        return ((null != mCmdListList) && (mIndex >= 0) && (mIndex < mCmdListList.size()))
                ? mCmdListList.get(mIndex)
                : null;
    }

    /**
     * Uses the first list of the given type and ignores any later list of the same type; returns
     * 0.0 when none matches.
     */
    public double getCmdListProgress(BleConst.CmdListType listType) {
        for (BleCmdList list : mCmdListList) {
            if (list.getType() == listType) {
                return list.getProgress();
            }
        }
        return 0.0;
    }

    public void writeCharac(BluetoothGattCharacteristic charac, byte[] bytes) {
        mBleDevice.writeCharac(charac, bytes);
    }

    public void readCharac(BluetoothGattCharacteristic charac) {
        mBleDevice.readCharac(charac);
    }

    public void notifyCharac(BluetoothGattCharacteristic charac, boolean enable) {
        mBleDevice.notifyCharac(charac, enable);
    }
}
