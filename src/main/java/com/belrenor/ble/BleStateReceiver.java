/*
 * Handles two Bluetooth broadcasts: bond-state changes are only logged, and adapter state changes
 * are logged and passed to the BleWrapper singleton as an on/off flag. Any other action is
 * ignored.
 */
package com.belrenor.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrenor.util.UtilDBG;

public class BleStateReceiver extends BroadcastReceiver {
    public BleWrapper mBleWrapper;

    public BleStateReceiver()
    {
        mBleWrapper = BleWrapper.getInstance();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();

        if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
        {
            // -1 is the default when an extra is missing; it is only passed to the string helper
            // for logging.
            int prevBond = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE , -1);
            int bond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE , -1);
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            UtilDBG.i("android.bluetooth.device.action.BOND_STATE_CHANGED | address: " + device.getAddress() + " | prev: " + BleConst.bondStateToString(prevBond) + " | new: " + BleConst.bondStateToString(bond));

        }
        else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
        {
            int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

            UtilDBG.i("android.bluetooth.adapter.action.STATE_CHANGED | prev: " + BleConst.btAdapterStateToString(prevState) + " | new: " + BleConst.btAdapterStateToString(state));

            //tell the wrapper whether the adapter is now on
            if(mBleWrapper != null)
            {
                // Only STATE_ON counts as enabled; TURNING_ON, TURNING_OFF, OFF or a missing extra
                // all pass false.
                mBleWrapper.onBtAdapterEnable(state == BluetoothAdapter.STATE_ON);
            }
        }
    }

}
