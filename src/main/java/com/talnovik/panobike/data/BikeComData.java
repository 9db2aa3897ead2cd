/*
 * Holds one bike computer's settings and counters, and converts them to and from a long array
 * indexed by the BleDeviceBC constants. DBBikeCom stores and loads the same fields.
 */
package com.talnovik.panobike.data;

import com.belrenor.ble.BleDeviceBC;
import com.belrenor.cloud.BaseData;
import com.belrenor.util.UtilDBG;

public class BikeComData extends BaseData {

    public long _id;

    public String uuid = "";

    public String  macAddress = "";
    public int     currentTripRecordIndex;
    public long    odoInMeter;
    public int     artInSec;

    public float   bike1Circum;
    public float   bike2Circum;

    public int     isMetric;
    public int     is24Hr;

    public int     heartRateZone;
    public int     cadenceZone;

    /**
     * A length mismatch is only logged, and the reads still run. The unit flag is inverted, so a
     * raw 0 gives isMetric 1. Wheel sizes are divided by 1000, so a raw 2096 becomes 2.096.
     */
    public void fromValues(long[] values) {
        if (values.length != BleDeviceBC.COUNT_VALUES) UtilDBG.e("updateValues, the size should be 8");

        this.isMetric = values[BleDeviceBC.INDEX_UNIT] == 0 ? 1 : 0;
        this.is24Hr = values[BleDeviceBC.INDEX_TIME_FORMAT] == 1 ? 1 : 0;
        this.bike1Circum = values[BleDeviceBC.INDEX_BIKE1_WHEEL] / 1000.0f;
        this.bike2Circum = values[BleDeviceBC.INDEX_BIKE2_WHEEL] / 1000.0f;
        this.artInSec = (int) values[BleDeviceBC.INDEX_ART];
        this.odoInMeter = (int) values[BleDeviceBC.INDEX_ODO];
        this.heartRateZone = (int) values[BleDeviceBC.INDEX_PZ_HR];
        this.cadenceZone = (int) values[BleDeviceBC.INDEX_PZ_CAD];
    }

    /**
     * Inverse of fromValues: isMetric 1 writes 0 and any other value writes 1. Any nonzero is24Hr
     * writes 1.
     */
    public void toValues(long[] values) {
        if (values.length != BleDeviceBC.COUNT_VALUES) UtilDBG.e("updateValues, the size should be 8");

        values[BleDeviceBC.INDEX_UNIT] = this.isMetric == 1 ? 0 : 1;
        values[BleDeviceBC.INDEX_TIME_FORMAT] = this.is24Hr != 0 ? 1 : 0;
        // Scales back by 1000, rounded to the nearest millimetre.
        values[BleDeviceBC.INDEX_BIKE1_WHEEL] = Math.round(this.bike1Circum * 1000.0f);
        values[BleDeviceBC.INDEX_BIKE2_WHEEL] = Math.round(this.bike2Circum * 1000.0f);
        values[BleDeviceBC.INDEX_ART] = this.artInSec;
        values[BleDeviceBC.INDEX_ODO] = this.odoInMeter;
        values[BleDeviceBC.INDEX_PZ_HR] = this.heartRateZone;
        values[BleDeviceBC.INDEX_PZ_CAD] = this.cadenceZone;
    }

    /**
     * Resets only the trip index and leaves the other counters untouched.
     */
    public void initCurrentTrip() {
        currentTripRecordIndex = 0;
    }
}
