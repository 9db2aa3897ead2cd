/*
 * Gathers the shared values of the BLE layer: timing numbers, state and type enums, message codes,
 * intent extra keys, characteristic property bits and the service and characteristic UUIDs. It
 * also provides static helpers that turn Android Bluetooth integer codes into readable text for
 * logging. Nothing here holds state; every member is a constant, an enum or a pure function of its
 * argument.
 */
package com.belrenor.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.UUID;

public class BleConst {

    // constant ints
    // generic delays/timeout
    public static final int     DELAY_CONNECT = 1000;
    /**
     * In every DELAY_/TIMEOUT_ pair here the timeout is larger than the delay: connect 1000/5000,
     * disconnect 200/2000, discover 1000/5000 and characteristic 10/2000.
     */
    public static final int     TIMEOUT_CONNECT = 5000;
    public static final int     DELAY_UNEXPECTED_DISCONNECTION = 500;
    public static final int     DELAY_DISCONNECT = 200;
    public static final int     TIMEOUT_DISCONNECT = 2000;
    public static final int     DELAY_DISCOVER = 1000;
    public static final int     TIMEOUT_DISCOVER = 5000;
    public static final int     DELAY_CHARAC = 10;  // short, immediately next
    public static final int     TIMEOUT_CHARAC = 2000;

    // pre-defined device scan time out
    public static final int     SCAN_BACKGROUND_IDLE = 9000;
    public static final int     SCAN_BLE_BACKGROUND = 3000;
    public static final int     SCAN_FIRST_DELAY = 6000;
    /**
     * All pairing and sync scans share the value 6000, the same as SCAN_FIRST_DELAY.
     */
    public static final int     SCAN_BLE_PAIR_HRM = 6000;
    public static final int     SCAN_BLE_PAIR_CSC = 6000;
    public static final int     SCAN_BLE_PAIR_BC = 6000;
    public static final int     SCAN_BLE_PAIR_EC = 6000;
    public static final int     SCAN_BLE_SYNC_EC = 6000;

    public static final int     SCAN_PERIOD = 600;     // 600 ms
    /**
     * The window is 400 of the 600 period, so it covers two thirds of each period.
     */
    public static final int     SCAN_WINDOW = 400;     // 400 ms

    public static final int     REQUEST_ENABLE_BT = 10000;

    // activity request result
    public static final int     REQUEST_RESULT_UNKNOWN = 0;
    public static final int     REQUEST_RESULT_USER_CANCEL = 1;
    public static final int     REQUEST_RESULT_USER_OK = 2;

    // BLE device states
    public enum BDevState {
        CONNECTING(100),
        CONNECTED(200),
        DISCONNECTING(300),
        DISCONNECTED(0),
        DISCOVERING(400),
        DISCOVERED(500),
        CharacWriting(510),
        CharacReading(520),
        CharacDesWriting(530);

        /**
         * Assigned only in the constructor, so each constant's value never changes after class
         * load.
         */
        private int value;

        BDevState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    // types of devices, managed by our app
    public enum DTYPE {
        UNKNOWN(0),
        ENERGY_CAPSULE(1),
        HEART_RATE(2),
        CYCLE_SPEED_CADENCE(3),
        BIKE_COMPUTER(4),
        CYCLE_POWER(5);

        private int value;

        DTYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    // scan progress types
    public enum ScanType {
        UNKNOWN(0),
        ScanBG(1),
        ScanHRMPair(2),
        ScanCSCPair(3),
        ScanBCPair(4),
        ScanECPair(5),
        ScanECSync(6);

        private int value;

        ScanType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Has no numeric value, so only name and ordinal identify each state.
     */
    public enum BleWState {
        UNKNOWN,
        INITING,
        INITED,
        FINISHING,
        FINISHED
    }

    /**
     * BleCmdList stores one of these, and BleCmdListList.getCmdListProgress matches on it; values
     * equal ordinals, from 0 to 8.
     */
    public enum CmdListType {
        UNKNOWN(0),
        CLHrmInit(1),
        CLCSCInit(2),
        CLBCInit(3),
        CLBCUpdateSetting(4),
        CLBCSyncTrip(5),
        CLBCDisplay(6),
        CLECPair(7),
        CLECSync(8);

        private int value;

        CmdListType(int value) {
            this.value =value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * BleCmdList.nextCmd handles READ, WRITE and NOTIFY; UNKNOWN reaches no branch there.
     */
    public enum CmdType {
        UNKNOWN,
        READ,
        WRITE,
        NOTIFY
    }

    // message codes
    public static final int     MSG_CONNECT_CHANGE = 201;
    public static final int     MSG_SERVICES_DISCOVERED = 203; // did discover mGatt service and characteristics
    public static final int     MSG_CHARAC_ONWRITE = 204;
    public static final int     MSG_CHARAC_ONREAD = 205;
    public static final int     MSG_CHARAC_ONCHANGED = 206;
    public static final int     MSG_DES_WRITE = 207;

    // extra keys
    public static final String EXTRA_CONNECT_STATE = "CONNECT_STATE";
    public static final String EXTRA_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String EXTRA_CHARAC_VALUE = "CHARAC_VALUE";
    public static final String EXTRA_CHARAC_UUIDS = "CHARAC_UUIDS";
    public static final String EXTRA_CHARAC_UUIDC = "CHARAC_UUIDC";
    public static final String EXTRA_STATUS = "STATUS";

    // properties of BluetoothGattCharacteristic,
    //   check BluetoothGattCharacteristic.getProperties()
    public static final int     CHARAC_READ = 0x02;
    public static final int     CHARAC_WRITE = 0x08;
    public static final int     CHARAC_NOTIFY = 0x10;

    // Client Characteristic Configuration
    // The Client Characteristic Configuration descriptor defines how the
    // characteristic **may** be configured by a specific client. This descriptor
    // allows a client to enable and disable the notification or indication of a value.
    public static final UUID      UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // For services like Device Information Service,
    // the UUID of services usually start with 0000180x
    // While characteristic usually start with 00002a in this service.

    // Battery Service (org.bluetooth.service.battery_service)
    public static final UUID      UUID_S_BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID      UUID_C_BATTERY = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    // Device Information Service
    public static final UUID      UUID_S_DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID      UUID_C_MODEL_NUMBER = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID      UUID_C_SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID      UUID_C_FW_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID      UUID_C_HW_REVISION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID      UUID_C_SW_REVISION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public static final UUID      UUID_C_MANU_NAME = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");

    // Heart Rate Service (Heart Rate, org.bluetooth.service.heart_rate)
    public static final UUID      UUID_S_HEART_RATE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public static final UUID      UUID_C_HEART_RATE = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    // Cycling Speed and Cadence Service (org.bluetooth.service.cycling_speed_and_cadence)
    public static final UUID      UUID_S_CSC = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
    // CSC Measurement (org.bluetooth.characteristic.csc_measurement)
    public static final UUID      UUID_C_CSC_MEASUREMENT = UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb");

    // Bike Computer Service
    public static final UUID      UUID_S_BIKE_COMPUTER = UUID.fromString("4D610611-7877-656C-6C00-477569646572");
    public static final UUID      UUID_C_BIKE_COMPUTER = UUID.fromString("4D61F601-7877-656C-6C00-477569646572");

    // Energy Capsule First Pair
    public static final UUID      UUID_EC_FIRST_PAIR = UUID.fromString("00004c2d-0000-1000-8000-00805f9b34fb");

    // Energy Capsule Time Sync
    public static final UUID      UUID_S_EC_TIMESYNC = UUID.fromString("d30f18a0-c5a4-4487-97e1-96685add0c6f");
    public static final UUID      UUID_C_EC_TIMESYNC = UUID.fromString("4D61F000-7877-656C-6C00-477569646572");

    // Energy Capsule Earliest Session
    public static final UUID      UUID_S_EC_EARLIEST = UUID.fromString("d30f18a1-c5a4-4487-97e1-96685add0c6f");
    public static final UUID      UUID_C_EC_EARLIEST = UUID.fromString("4D61F010-7877-656C-6C00-477569646572");

    // Energy Capsule ADT service
    public static final UUID      UUID_S_EC_ADT = UUID.fromString("d30f18a2-c5a4-4487-97e1-96685add0c6f");
    public static final UUID      UUID_C_EC_DAY_PRE = UUID.fromString("4D61F020-7877-656C-6C00-477569646572");
    public static final UUID      UUID_C_EC_DAY = UUID.fromString("4D61F021-7877-656C-6C00-477569646572");
    public static final UUID      UUID_C_EC_RECORD_PRE = UUID.fromString("4D61F022-7877-656C-6C00-477569646572");
    public static final UUID      UUID_C_EC_RECORD = UUID.fromString("4D61F023-7877-656C-6C00-477569646572");
    public static final UUID      UUID_C_EC_ENERGY_GOAL = UUID.fromString("4D61F024-7877-656C-6C00-477569646572");
    public static final UUID      UUID_C_EC_BACKDOOR = UUID.fromString("4D61F025-7877-656C-6C00-477569646572");
    public static final UUID      UUID_C_EC_MOVE_PRE = UUID.fromString("4D61F026-7877-656C-6C00-477569646572");
    public static final UUID      UUID_C_EC_MOVE = UUID.fromString("4D61F027-7877-656C-6C00-477569646572");

    // readable names of Bluetooth state values
    public static String connectStateToString(int value) {
        String strReadme;
        switch (value) {
            case BluetoothProfile.STATE_DISCONNECTED:
                strReadme = "STATE_DISCONNECTED";
                break;
            case BluetoothProfile.STATE_CONNECTING:
                strReadme = "STATE_CONNECTING";
                break;
            case BluetoothProfile.STATE_CONNECTED:
                strReadme = "STATE_CONNECTED";
                break;
            case BluetoothProfile.STATE_DISCONNECTING:
                strReadme = "STATE_DISCONNECTING";
                break;
            default:
                strReadme = "UNKNOWN";
                break;
        }

        return strReadme;
    }

    /**
     * Only the primary and secondary service types are named; everything else gives "UNKNOWN".
     */
    public static String serviceTypeToString(int value) {
        String strReadme;
        switch (value) {
            case BluetoothGattService.SERVICE_TYPE_PRIMARY:
                strReadme = "SERVICE_TYPE_PRIMARY";
                break;
            case BluetoothGattService.SERVICE_TYPE_SECONDARY:
                strReadme = "SERVICE_TYPE_SECONDARY";
                break;
            default:
                strReadme = "UNKNOWN";
                break;
        }
        return strReadme;
    }

    /**
     * Lists every property flag set in the mask, in array order, joined by " | ". For example,
     * 0x12 gives "PROPERTY_NOTIFY | PROPERTY_READ", and 0 gives an empty string.
     */
    public static String characPropertiesToString(int Properties) {
        int arrProp[] = {BluetoothGattCharacteristic.PROPERTY_BROADCAST,
                BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS,
                BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE};
        // Must stay parallel to arrProp: the name at each index labels the flag at the same index.
        String arrProps[] = {"PROPERTY_BROADCAST",
                "PROPERTY_EXTENDED_PROPS",
                "PROPERTY_INDICATE",
                "PROPERTY_NOTIFY",
                "PROPERTY_READ",
                "PROPERTY_SIGNED_WRITE",
                "PROPERTY_WRITE",
                "PROPERTY_WRITE_NO_RESPONSE"};
        String strReadme = "";
        // Records only whether a name was already appended, so the separator goes between names
        // and never before the first.
        Boolean bFind = false;

        for(int i=0; i<arrProp.length; i++) {
            // For these single-bit flags, this subset test is the same as checking that the bit is
            // set.
            if ( (arrProp[i] & Properties) == arrProp[i]) { // be subset
                if (bFind) {
                    strReadme = strReadme + " | ";
                }
                bFind = true;
                strReadme = strReadme + arrProps[i];
            }
        }
        return strReadme;
    }

    /**
     * Maps the three bond states to their names; other values give "UNKNOWN".
     */
    public static String bondStateToString(int value) {
        String strReadme;
        switch (value) {
            case BluetoothDevice.BOND_BONDED:
                strReadme = "BOND_BONDED";
                break;
            case BluetoothDevice.BOND_BONDING:
                strReadme = "BOND_BONDING";
                break;
            case BluetoothDevice.BOND_NONE:
                strReadme = "BOND_NONE";
                break;
            default:
                strReadme = "UNKNOWN";
                break;
        }

        return strReadme;
    }

    /**
     * Covers the four adapter power states; other values give "UNKNOWN".
     */
    public static String btAdapterStateToString(int value) {
        String strReadme;
        switch (value) {
            case BluetoothAdapter.STATE_OFF:
                strReadme = "STATE_OFF";
                break;
            case BluetoothAdapter.STATE_ON:
                strReadme = "STATE_ON";
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                strReadme = "STATE_TURNING_OFF";
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                strReadme = "STATE_TURNING_ON";
                break;
            default:
                strReadme = "UNKNOWN";
                break;
        }

        return strReadme;
    }

    /**
     * Names the listed GATT statuses and keeps any other code readable as hex.
     */
    public static String gattStatusToString(int gattStatus) {
        String strReadme;
        switch (gattStatus) {
            case BluetoothGatt.GATT_SUCCESS:
                strReadme = "GATT_SUCCESS";
                break;
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                strReadme = "GATT_INSUFFICIENT_AUTHENTICATION";
                break;
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                strReadme = "GATT_READ_NOT_PERMITTED";
                break;
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                strReadme = "GATT_REQUEST_NOT_SUPPORTED";
                break;
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                strReadme = "GATT_WRITE_NOT_PERMITTED";
                break;
            case BluetoothGatt.GATT_FAILURE:
                strReadme = "GATT_FAILURE";
                break;
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                strReadme = "GATT_INSUFFICIENT_ENCRYPTION";
                break;
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                strReadme = "GATT_INVALID_ATTRIBUTE_LENGTH";
                break;
            case BluetoothGatt.GATT_INVALID_OFFSET:
                strReadme = "GATT_INVALID_OFFSET";
                break;
            default:
                // Integer.toHexString gives lowercase digits and treats negatives as unsigned: 255
                // gives "0xff", and -1 gives "0xffffffff".
                strReadme = "GATT STATUS UNKNOWN 0x" + Integer.toHexString(gattStatus);
                break;
        }

        return strReadme;
    }
}
