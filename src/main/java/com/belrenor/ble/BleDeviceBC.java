/*
 * Drives a bike computer over one read/write characteristic by queuing command lists on the shared
 * mCmdListList and reacting to the callbacks each command produces. Discovery queues readbacks of
 * the system and bike blocks into the two 20-byte read mirrors. setBCSetting fills the write
 * buffers and queues them with readbacks, and getBCSetting decodes the mirrors into an eight-slot
 * array. syncBCTrip starts a loop in which each trip reply queues the request for the next index,
 * until an all-zero reply triggers parsing of every buffered record into stored trips. display
 * queues a single write of live ride values, and onRead (and onWrite when a list is current)
 * advances the queue with nextCmd after handling a result.
 */
package com.belrenor.ble;

import com.belrenor.util.UtilCVT;
import com.belrenor.util.UtilCalendar;
import com.belrenor.util.UtilDBG;
import com.belrenor.util.UtilTZ;
import com.talnovik.panobike.BleService;
import com.talnovik.panobike.data.BikeComData;
import com.talnovik.panobike.data.TripData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 *
 * Bike computer
 *
 */
public class BleDeviceBC extends BleDevice {

    // indexes in BC setting
    public static final int INDEX_UNIT = 0;
    public static final int INDEX_TIME_FORMAT = 1;
    public static final int INDEX_BIKE1_WHEEL = 2;
    public static final int INDEX_BIKE2_WHEEL = 3;
    public static final int INDEX_ART = 4;
    public static final int INDEX_ODO = 5;
    public static final int INDEX_PZ_HR = 6;
    public static final int INDEX_PZ_CAD = 7;

    /**
     * Required length of the array passed to getBCSetting: one slot per INDEX_ constant, 0 through
     * 7.
     */
    public static final int COUNT_VALUES = 8;


    /**
     * Copies of the system and bike blocks, 20 bytes each as the characteristic carries them. The
     * read pair is filled from device replies and from completed writes, and getBCSetting and
     * display decode from it.
     */
    byte[] bytesSystemRead = new byte[20];
    byte[] bytesSystemWrite = new byte[20];
    byte[] bytesBikeRead = new byte[20];
    byte[] bytesBikeWrite = new byte[20];

    /**
     * Stored record for this device, found by syncBCTrip. Its currentTripRecordIndex gives the
     * first trip index to request and receives the next one when the sync ends. It stays null when
     * no record matches.
     */
    private BikeComData mBCData = null;
    /**
     * Index sent in the next trip request. It is -1 until syncBCTrip loads it, then goes up by one
     * for each non-empty reply.
     */
    private int mBCTripIndex = -1;

    private final BleCharac mCharacBC = new BleCharac(BleConst.UUID_S_BIKE_COMPUTER,
            BleConst.UUID_C_BIKE_COMPUTER, BleConst.CHARAC_READ | BleConst.CHARAC_WRITE,
            true, "BikeCom");

    /**
     * Raw trip replies buffered during a sync and parsed only once the all-zero terminator
     * arrives. Each syncBCTrip replaces it with a new list.
     */
    private List<byte[]> mRawDataTrips;


    public BleDeviceBC(BleService service) {
        super(service, BleConst.DTYPE.BIKE_COMPUTER);
        addCharacteristics(mCharacBC);
    }

    @Override
    void onDiscovered() {
        // Asks for the system block (3) and the bike block (5), each as a write followed by a
        // read, so onRead can route each reply into its mirror by its first byte.
        BleCmdList cmdListInit = new BleCmdList(BleConst.CmdListType.CLBCInit);

        cmdListInit.clearList();
        byte[] bytes1 = {3};
        cmdListInit.addBleCmd(new BleCmd(mCharacBC, BleConst.CmdType.WRITE, bytes1, false));
        cmdListInit.addBleCmd(new BleCmd(mCharacBC, BleConst.CmdType.READ, null, false));
        byte[] bytes2 = {5};
        cmdListInit.addBleCmd(new BleCmd(mCharacBC, BleConst.CmdType.WRITE, bytes2, false));
        cmdListInit.addBleCmd(new BleCmd(mCharacBC, BleConst.CmdType.READ, null, false));

        // Clearing drops any lists left from earlier work before the init list starts; nextCmd
        // sends its first command.
        mCmdListList.clearList();
        mCmdListList.addBleCmdList(cmdListInit);
        mCmdListList.nextCmd();
    }

    @Override
    void onWrite(UUID serviceUUID, UUID charUUID) {
        // A completed write of a settings block (first byte 2 for system, 4 for bike) is copied
        // into the matching read mirror, so getBCSetting reflects it even before the readback
        // arrives. Request writes (3, 5) and the other list types change nothing here.
        BleCmdList currentCmdList = mCmdListList.currentCmdList();
        BleCmd currentCmd = mCmdListList.currentCmd();

        if (currentCmdList != null) {
            switch (currentCmdList.getType()) {
                case CLBCInit:
                    if (currentCmd.mCharac == mCharacBC &&
                            currentCmd.mCmdType == BleConst.CmdType.WRITE &&
                            currentCmd.mBytes != null) {
                        if (currentCmd.mBytes[0] == 2) {
                            System.arraycopy(bytesSystemWrite, 0, bytesSystemRead, 0, 20);
                        } else if (currentCmd.mBytes[0] == 4) {
                            System.arraycopy(bytesBikeWrite, 0, bytesBikeRead, 0, 20);
                        }
                    }
                    break;
                case CLBCUpdateSetting:
                    if (currentCmd.mCharac == mCharacBC &&
                            currentCmd.mCmdType == BleConst.CmdType.WRITE &&
                            currentCmd.mBytes != null) {
                        if (currentCmd.mBytes[0] == 2) {
                            System.arraycopy(bytesSystemWrite, 0, bytesSystemRead, 0, 20);
                        } else if (currentCmd.mBytes[0] == 4) {
                            System.arraycopy(bytesBikeWrite, 0, bytesBikeRead, 0, 20);
                        }
                    }
                    break;
                case CLBCSyncTrip:
                    break;
                case CLBCDisplay:
                    break;
                default:
                    UtilDBG.e("BleDeviceBC, onWrite, unexpected currentList.getType()");
                    break;
            }
            // The queue advances only when a list is current, so a write callback with no list
            // starts nothing.
            mCmdListList.nextCmd();

        }

    }

    @Override
    void onRead(UUID serviceUUID, UUID charUUID, byte[] value) {
        BleCmdList currentCmdList = mCmdListList.currentCmdList();
        mCmdListList.currentCmd();

        // The reply is routed by the type of list that issued the read, not by the characteristic
        // alone.
        switch (currentCmdList.getType()) {
            case CLBCInit:
                BleCharac charac = findCharac(serviceUUID, charUUID);
                // Replies shorter than 20 bytes, replies from another characteristic, or replies
                // whose first byte is not 3 or 5 leave both mirrors unchanged.
                if (charac == mCharacBC && value != null && value.length >= bytesSystemRead.length) {
                    if (value[0] == 3) {
                        System.arraycopy(value, 0, bytesSystemRead, 0, 20);
                    } else if (value[0] == 5) {
                        System.arraycopy(value, 0, bytesBikeRead, 0, 20);
                    }
                }
                break;
            case CLBCUpdateSetting:
                charac = findCharac(serviceUUID, charUUID);
                if (charac == mCharacBC && value != null && value.length >= bytesSystemRead.length) {
                    if (value[0] == 3) {
                        System.arraycopy(value, 0, bytesSystemRead, 0, 20);
                    } else if (value[0] == 5) {
                        System.arraycopy(value, 0, bytesBikeRead, 0, 20);
                    }
                }
                break;
            case CLBCSyncTrip:
                // An all-zero reply ends the sync; any other reply is one trip record.
                if (UtilCVT.bytesAllZero(value)) {
                    // sync trip finishes, do the real update
                    for (byte[] rawdata : mRawDataTrips) {
                        if (rawdata == null || rawdata.length < 20) {
                            // invalid data
                            continue;
                        }
                        byte bBike = 0;
                        byte bH = 0;
                        byte bMin = 0;
                        byte[] bytesTemp = new byte[4];
                        byte[] bytesDate = new byte[2];

                        // Bytes 0 and 1 pack the bike number (5 bits), the hour (5 bits) and the
                        // minute (6 bits). For 0x0A 0x9E: bike = 0x0A >> 3 = 1 (bike A), hour =
                        // ((0x0A & 7) << 2) = 8, OR'd with the top two bits of 0x9E (2) = 10, and
                        // minute = 0x9E & 0x3F = 30. The & 0x1f and & 0x03 masks drop the sign
                        // bits that >> copies in from a negative byte.
                        bBike = (byte) (rawdata[0] >> 3);
                        bBike = (byte) (bBike & 0x1f);
                        bH = (byte) (rawdata[0] & 0x07);
                        bH = (byte) (bH << 2);
                        bMin = (byte) (rawdata[1] >> 6);
                        bMin = (byte) (bMin & 0x03);
                        bH |= bMin;
                        bMin = (byte) (rawdata[1] & 0x3f);

                        String strBike;
                        // Records for any bike number other than 1 or 2 are skipped without being
                        // stored.
                        if (bBike == 1) {
                            strBike = "bike A";
                        } else if (bBike == 2) {
                            strBike = "bike B";
                        } else {
                            // invalid data
                            continue;
                        }

                        // Bytes 2-3 give the date. The start time then overrides the hour and
                        // minute, in the default time zone.
                        bytesDate[0] = rawdata[2];
                        bytesDate[1] = rawdata[3];
                        UtilCalendar calStart = new UtilCalendar(bytesDate, UtilTZ.getDefaultTZ());
                        calStart.set(UtilCalendar.HOUR_OF_DAY, bH);
                        calStart.set(UtilCalendar.MINUTE, bMin);

                        // bytesTemp is reused for every field with its unused leading bytes
                        // zeroed. Bytes 4-5 give a count of minutes that is added to the start
                        // time to get the stop time.
                        bytesTemp[0] = 0;
                        bytesTemp[1] = 0;
                        bytesTemp[2] = rawdata[4];
                        bytesTemp[3] = rawdata[5];
                        UtilCalendar calStop = (UtilCalendar) calStart.clone();
                        calStop.add(UtilCalendar.MINUTE, UtilCVT.bytesToInt(bytesTemp));

                        bytesTemp[2] = rawdata[6];
                        bytesTemp[3] = rawdata[7];
                        int iSpeedAvg10 = UtilCVT.bytesToInt(bytesTemp);   // 370 means 37.0
                        bytesTemp[2] = rawdata[8];
                        bytesTemp[3] = rawdata[9];
                        int iSpeedMax10 = UtilCVT.bytesToInt(bytesTemp);   // 370 means 37.0
                        // Bytes 10-13 are single-byte values, so byte 2 is cleared first. Bytes
                        // 14-16 and 17-19 are three-byte values, for distance in meters and riding
                        // time.
                        bytesTemp[2] = 0;
                        bytesTemp[3] = rawdata[10];
                        int iCadAvg = UtilCVT.bytesToInt(bytesTemp);
                        bytesTemp[3] = rawdata[11];
                        int iCadMax = UtilCVT.bytesToInt(bytesTemp);
                        bytesTemp[3] = rawdata[12];
                        int iHrmAvg = UtilCVT.bytesToInt(bytesTemp);
                        bytesTemp[3] = rawdata[13];
                        int iHrmMax = UtilCVT.bytesToInt(bytesTemp);
                        bytesTemp[1] = rawdata[14];
                        bytesTemp[2] = rawdata[15];
                        bytesTemp[3] = rawdata[16];
                        int iDistMeter = UtilCVT.bytesToInt(bytesTemp);
                        bytesTemp[1] = rawdata[17];
                        bytesTemp[2] = rawdata[18];
                        bytesTemp[3] = rawdata[19];
                        int iTimeRiding = UtilCVT.bytesToInt(bytesTemp);

                        UtilDBG.i(UtilCVT.bytesToHexString(rawdata) + " " + strBike + " [start] " + calStart.toString() + " [stop] " +
                                calStop.toString() + " speed " + Integer.toString(iSpeedAvg10) + " speed " + Integer.toString(iSpeedMax10) +
                                " cad " + Integer.toString(iCadAvg) + " cad " + Integer.toString(iCadMax) +
                                " hrm " + Integer.toString(iHrmAvg) + " hrm " + Integer.toString(iHrmMax) +
                                " Dist " + Integer.toString(iDistMeter) + " time " + Integer.toString(iTimeRiding));

                        // one trip comes, insert into db
                        TripData data = new TripData();

                        // Calories is written as 0, both altitudes as 9999 and both powers as -1,
                        // since the record supplies none of them.
                        data.name = "Acme Trip";
                        data.deviceName = strBike;
                        data.beginDate_unix = calStart.getUnixTime();
                        data.endDate_unix = calStop.getUnixTime();
                        // Units are scaled here: 12500 m becomes 12.5 km, and a stored speed of
                        // 253 becomes 25.3.
                        data.distance_km = iDistMeter / 1000.0;
                        data.runTime_sec = iTimeRiding;
                        data.calories = 0;
                        data.avgSpeed_kps = iSpeedAvg10 / 10.0;
                        data.maxSpeed_kps = iSpeedMax10 / 10.0;
                        data.minAltitude = 9999;
                        data.maxAltitude = 9999;
                        data.avgCadence = iCadAvg;
                        data.maxCadence = iCadMax;
                        data.avgHeartRate = iHrmAvg;
                        data.maxHeartRate = iHrmMax;
                        data.avgPower = -1;
                        data.maxPower = -1;
                        mBleWrapper.getApp().insertTripFromRawData(data);
                    }

                    // update BC setting
                    mBCData.currentTripRecordIndex = mBCTripIndex;
                    mBleWrapper.getApp().updateBCData(mBCData);
                    mBleWrapper.onBCSyncTripFinish();   // last step. sync trip finishes
                } else {
                    // one trip data returns
                    mRawDataTrips.add(value);
                    ++mBCTripIndex;
                    writeCharacSyncTrip();
                }
                break;
            case CLBCDisplay:
                break;
            default:
                UtilDBG.e("BleDeviceBC, onRead, unexpected currentList.getType()");
                break;
        }

        mCmdListList.nextCmd();
    }


    @Override
    void onChanged(UUID serviceUUID, UUID charUUID, byte[] value) {
    }

    @Override
    void onDesWrite(UUID serviceUUID, UUID charUUID, int status) {
    }

    @Override
    void onCmdListComplete(BleCmdList bleCmdList, boolean lastCmdList) {
        switch (bleCmdList.getType()) {
            case CLBCInit:
                // Reports that the initial system and bike readbacks have finished.
                mBleWrapper.onBCFirstReadFinished();
                break;
            case CLBCUpdateSetting:
                break;
            case CLBCSyncTrip:
                break;
            case CLBCDisplay:
                break;
            default:
                UtilDBG.e("BleDeviceBC, onCmdListComplete, unexpected currentList.getType()");
                break;
        }

        // The queue is emptied only after its last list completes.
        if (lastCmdList) {
            mCmdListList.clearList();
        }
    }


    /**
     * Decodes the read mirrors at the offsets setBCSetting writes: unit and time format from
     * system bytes 5 and 6, the two wheel values from bike bytes 1-2 and 3-4, ART from 5-8, ODO
     * from 9-12, and the two PZ values from bytes 13 and 14. An array whose length is not
     * COUNT_VALUES is left untouched.
     */
    public void getBCSetting(long[] values) {
        if (values.length != COUNT_VALUES) {
            UtilDBG.e("getBCSetting, the array size, not expected");
        } else {
            byte[] oneByte = new byte[1];
            byte[] twoBytes = new byte[2];
            byte[] fourBytes = new byte[4];

            // INDEX_UNIT
            values[INDEX_UNIT] = bytesSystemRead[5];

            // INDEX_TIME_FORMAT
            values[INDEX_TIME_FORMAT] = bytesSystemRead[6];

            // INDEX_BIKE1_WHEEL
            twoBytes[0] = bytesBikeRead[1];
            twoBytes[1] = bytesBikeRead[2];
            values[INDEX_BIKE1_WHEEL] = UtilCVT.bytesToLong(twoBytes);

            // INDEX_BIKE2_WHEEL
            twoBytes[0] = bytesBikeRead[3];
            twoBytes[1] = bytesBikeRead[4];
            values[INDEX_BIKE2_WHEEL] = UtilCVT.bytesToLong(twoBytes);

            // INDEX_ART
            fourBytes[0] = bytesBikeRead[5];
            fourBytes[1] = bytesBikeRead[6];
            fourBytes[2] = bytesBikeRead[7];
            fourBytes[3] = bytesBikeRead[8];
            values[INDEX_ART] = UtilCVT.bytesToLong(fourBytes);

            // INDEX_ODO
            fourBytes[0] = bytesBikeRead[9];
            fourBytes[1] = bytesBikeRead[10];
            fourBytes[2] = bytesBikeRead[11];
            fourBytes[3] = bytesBikeRead[12];
            values[INDEX_ODO] = UtilCVT.bytesToLong(fourBytes);

            // INDEX_PZ_HR
            oneByte[0] = bytesBikeRead[13];
            values[INDEX_PZ_HR] = UtilCVT.bytesToLong(oneByte);

            // INDEX_PZ_CAD
            oneByte[0] = bytesBikeRead[14];
            values[INDEX_PZ_CAD] = UtilCVT.bytesToLong(oneByte);
        }
    }

    /**
     * Builds the system block (0x02, four time bytes from cal, then unit and time format) and the
     * bike block (0x04, then the remaining values). Each block is queued as a write, a request
     * write and a read, so the mirrors are refreshed from the device.
     */
    public void setBCSetting(final long[] values, UtilCalendar cal) {
        Arrays.fill(bytesSystemWrite, (byte) 0);
        bytesSystemWrite[0] = 0x02;
        byte[] time = cal.getBSTime(4);
        System.arraycopy(time, 0, bytesSystemWrite, 1, 4);
        // Only a value of exactly 1 sets the flag; 0, 2 or -1 all send 0.
        bytesSystemWrite[5] = (values[INDEX_UNIT] == 1) ? (byte) 0x01 : (byte) 0x00;
        bytesSystemWrite[6] = (values[INDEX_TIME_FORMAT] == 1) ? (byte) 0x01 : (byte) 0x00;

        Arrays.fill(bytesBikeWrite, (byte) 0);
        bytesBikeWrite[0] = 0x04;
        // Each value is written big-endian and cut to its field width. A wheel value of 2096
        // (0x0830) becomes 08 30, and anything above 65535 loses its high bits. ART and ODO keep
        // four bytes and the PZ values keep one.
        byte[] bytesTemp = ByteBuffer.allocate(8).putLong(values[INDEX_BIKE1_WHEEL]).array();
        bytesBikeWrite[1] = bytesTemp[6];
        bytesBikeWrite[2] = bytesTemp[7];
        bytesTemp = ByteBuffer.allocate(8).putLong(values[INDEX_BIKE2_WHEEL]).array();
        bytesBikeWrite[3] = bytesTemp[6];
        bytesBikeWrite[4] = bytesTemp[7];
        bytesTemp = ByteBuffer.allocate(8).putLong(values[INDEX_ART]).array();
        bytesBikeWrite[5] = bytesTemp[4];
        bytesBikeWrite[6] = bytesTemp[5];
        bytesBikeWrite[7] = bytesTemp[6];
        bytesBikeWrite[8] = bytesTemp[7];
        bytesTemp = ByteBuffer.allocate(8).putLong(values[INDEX_ODO]).array();
        bytesBikeWrite[9] = bytesTemp[4];
        bytesBikeWrite[10] = bytesTemp[5];
        bytesBikeWrite[11] = bytesTemp[6];
        bytesBikeWrite[12] = bytesTemp[7];
        bytesTemp = ByteBuffer.allocate(8).putLong(values[INDEX_PZ_HR]).array();
        bytesBikeWrite[13] = bytesTemp[7];
        bytesTemp = ByteBuffer.allocate(8).putLong(values[INDEX_PZ_CAD]).array();
        bytesBikeWrite[14] = bytesTemp[7];

        // debug
        UtilDBG.i(UtilCVT.bytesToHexString(bytesSystemWrite));
        UtilDBG.i(UtilCVT.bytesToHexString(bytesBikeWrite));

        byte[] bytes03 = {0x03};
        byte[] bytes05 = {0x05};
        BleCmdList cmdListUpdateSetting = new BleCmdList(BleConst.CmdListType.CLBCUpdateSetting);

        cmdListUpdateSetting.clearList();
        // system data (02), then request it back (03)
        cmdListUpdateSetting.addBleCmd(new BleCmd(mCharacBC, BleConst.CmdType.WRITE, bytesSystemWrite, false));
        cmdListUpdateSetting.addBleCmd(new BleCmd(mCharacBC, BleConst.CmdType.WRITE, bytes03, false));
        cmdListUpdateSetting.addBleCmd(new BleCmd(mCharacBC, BleConst.CmdType.READ, null, false));

        // bike data (04), then request it back (05)
        cmdListUpdateSetting.addBleCmd(new BleCmd(mCharacBC, BleConst.CmdType.WRITE, bytesBikeWrite, false));
        cmdListUpdateSetting.addBleCmd(new BleCmd(mCharacBC, BleConst.CmdType.WRITE, bytes05, false));
        cmdListUpdateSetting.addBleCmd(new BleCmd(mCharacBC, BleConst.CmdType.READ, null, false));

        // The list is appended behind any queued list. nextCmd is called only when no command is
        // current, so a running list is not interrupted.
        mCmdListList.addBleCmdList(cmdListUpdateSetting);
        if (mCmdListList.currentCmd() == null) {
            mCmdListList.nextCmd();
        }
    }

    /**
     * Finds the stored record whose macAddress isAddress accepts and starts the request loop from
     * its saved index. Without a match, only an error is logged and no request is sent.
     */
    public void syncBCTrip() {
        List<BikeComData> list = mBleWrapper.getApp().getBCDataList();

        // find last time recorded
        mBCData = null;
        mBCTripIndex = -1;
        for (BikeComData data : list) {
            if (isAddress(data.macAddress)) {
                mBCData = data;
                mBCTripIndex = mBCData.currentTripRecordIndex;
                break;
            }
        }

        if (mBCData == null) {
            UtilDBG.e("syncBCTrip, can not find BC data in database");
        } else {
            // A new buffer keeps records from an earlier sync from being parsed again.
            mRawDataTrips = new ArrayList<>();
            writeCharacSyncTrip();
        }
    }

    private void writeCharacSyncTrip() {
        // The low 16 bits of the index go out high byte first: 300 (0x012C) is sent as 01 2C.
        byte[] bytesTemp = ByteBuffer.allocate(4).putInt(mBCTripIndex).array();

        // we send this index in 16 bit format
        byte[] bytes = {bytesTemp[2], bytesTemp[3]};

        // Each request is its own list of a write and a read, and the read's reply reaches onRead
        // under CLBCSyncTrip.
        BleCmdList cmdListSyncTrip = new BleCmdList(BleConst.CmdListType.CLBCSyncTrip);
        cmdListSyncTrip.addBleCmd(new BleCmd(mCharacBC, BleConst.CmdType.WRITE, bytes, false));
        cmdListSyncTrip.addBleCmd(new BleCmd(mCharacBC, BleConst.CmdType.READ, null, false));
        mCmdListList.addBleCmdList(cmdListSyncTrip);

        if (mCmdListList.currentCmd() == null) {
            mCmdListList.nextCmd();
        }
    }


    /**
     * Packs live ride values into one 20-byte frame. Speeds are sent ×10 in two bytes (25.37 → 253
     * → 00 FD), cadence and heart rate in one byte each, and distance in km ×1000 and run time in
     * three bytes each (12.5 → 12500 → 00 30 D4). The int casts truncate, and taking only the low
     * bytes drops anything larger.
     */
    public void display(double dSpeed, double dAvgSpeed, double dMaxSpeed, int cadence, int heartRate, double dDistance, int runTime) {
        byte[] bytesWrite = new byte[20];

        bytesWrite[0] = 0x01;    // cmd to write data

        byte[] bytes = ByteBuffer.allocate(4).putInt((int)(dSpeed * 10)).array();
        bytesWrite[1] = bytes[2];
        bytesWrite[2] = bytes[3];
        bytes = ByteBuffer.allocate(4).putInt((int)(dAvgSpeed * 10)).array();
        bytesWrite[3] = bytes[2];
        bytesWrite[4] = bytes[3];
        bytes = ByteBuffer.allocate(4).putInt((int)(dMaxSpeed * 10)).array();
        bytesWrite[5] = bytes[2];
        bytesWrite[6] = bytes[3];

        bytes = ByteBuffer.allocate(4).putInt(cadence).array();
        bytesWrite[7] = bytes[3];

        bytes = ByteBuffer.allocate(4).putInt(heartRate).array();
        bytesWrite[8] = bytes[3];

        bytes = ByteBuffer.allocate(4).putInt((int)(dDistance * 1000)).array();
        bytesWrite[9] = bytes[1];
        bytesWrite[10] = bytes[2];
        bytesWrite[11] = bytes[3];

        bytes = ByteBuffer.allocate(4).putInt(runTime).array();
        bytesWrite[12] = bytes[1];
        bytesWrite[13] = bytes[2];
        bytesWrite[14] = bytes[3];

        // Bytes 15-18 repeat the ODO field of the bike read mirror, so they carry whatever the
        // last readback or completed bike write left there.
        bytesWrite[15] = bytesBikeRead[9];
        bytesWrite[16] = bytesBikeRead[10];
        bytesWrite[17] = bytesBikeRead[11];
        bytesWrite[18] = bytesBikeRead[12];

        bytesWrite[19] = 0;

        BleCmdList cmdListDisplay = new BleCmdList(BleConst.CmdListType.CLBCDisplay);

        cmdListDisplay.addBleCmd(new BleCmd(mCharacBC, BleConst.CmdType.WRITE, bytesWrite, false));
        mCmdListList.addBleCmdList(cmdListDisplay);
        if (mCmdListList.currentCmd() == null) {
            mCmdListList.nextCmd();
        }
    }
}
