/*
 * Holds an ordered queue of BleCmd of one CmdListType and issues them one at a time through its
 * owning BleCmdListList. setListList must run before nextCmd, because every issued command is
 * forwarded through mListList.
 */
package com.belrenor.ble;

import java.util.ArrayList;
import java.util.List;

public class BleCmdList {
    private List<BleCmd> mCmdList = null;
    /**
     * Is -1 before the first nextCmd; once nextCmd has run past the end it is at least the list
     * size.
     */
    private int mIndex = -1;
    BleCmdListList mListList = null;
    private BleConst.CmdListType mType;

    public BleCmdList(BleConst.CmdListType type) {
         mCmdList = new ArrayList<>();
         mType = type;
    }

    public void setListList(BleCmdListList listList) {
        mListList = listList;
    }

    public void clearList() {
        mCmdList.clear();
        mIndex = -1;
    }

    public BleConst.CmdListType getType() { return mType; }

    // add cmd only if its charac exist
    public boolean addBleCmd(BleCmd cmd) {
        // Commands whose characteristic was not found are dropped and false is returned, so the
        // list holds only runnable commands.
        return cmd.mCharac.isFound() ? mCmdList.add(cmd) : false;
    }

    // return isExecute
    //  -> false: no more cmd in list
    public boolean nextCmd() {
        mIndex++;
        if (mIndex >= mCmdList.size()) {
            return false;
        }
        BleCmd cmd = mCmdList.get(mIndex);
        // An UNKNOWN command issues nothing here, yet nextCmd still returns true as if a command
        // ran.
        switch (cmd.mCmdType) {
            case WRITE:
                mListList.writeCharac(cmd.mCharac.mBleCharac, cmd.mBytes);
                break;
            case READ:
                mListList.readCharac(cmd.mCharac.mBleCharac);
                break;
            case NOTIFY:
                mListList.notifyCharac(cmd.mCharac.mBleCharac, cmd.mNotifyEnable);
                break;
        }
        return true;
    }

    public BleCmd currentCmd() {
        if ((mIndex < 0) || (mIndex >= mCmdList.size())) {
            return null;
        } else {
            return mCmdList.get(mIndex);
        }
    }

    /**
     * With 4 commands, mIndex 1 gives 0.25 and the last command gives 0.75; 1.0 appears only after
     * nextCmd has run past the end.
     */
    public double getProgress() {
        if ((0 == mCmdList.size() || mIndex < 0)) {
            return 0.0;
        } else if (mIndex >= mCmdList.size()) {
            return 1.0;
        } else {
            return (double)mIndex/(double)mCmdList.size();
        }
    }
}
