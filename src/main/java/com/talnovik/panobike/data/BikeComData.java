package com.talnovik.panobike.data;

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
     * Expects exactly 8 entries. A wrong size is only logged, and a shorter array then throws
     * ArrayIndexOutOfBoundsException.
     */
    public void fromValues(long[] values) {
        if (values.length != 8) UtilDBG.e("updateValues, the size should be 8");

        // Device flag 0 means metric, so the stored flag is inverted: 0 becomes isMetric 1.
        this.isMetric = values[0] == 0 ? 1 : 0;
        this.is24Hr = values[1] == 1 ? 1 : 0;
        // Circumference arrives scaled by 1000, e.g. 2096 becomes 2.096f.
        this.bike1Circum = (float) values[2] / 1000.0f;
        this.bike2Circum = (float) values[3] / 1000.0f;
        this.artInSec = (int) values[4];
        this.odoInMeter = (int) values[5];
        this.heartRateZone = (int) values[6];
        this.cadenceZone = (int) values[7];
    }

    public void toValues(long[] values) {
        if (values.length != 8) UtilDBG.e("updateValues, the size should be 8");

        values[0] = this.isMetric == 1 ? 0 : 1;
        values[1] = this.is24Hr != 0 ? 1 : 0;
        // Scales back by 1000, rounded to the nearest millimetre.
        values[2] = Math.round(this.bike1Circum * 1000.0f);
        values[3] = Math.round(this.bike2Circum * 1000.0f);
        values[4] = this.artInSec;
        values[5] = this.odoInMeter;
        values[6] = this.heartRateZone;
        values[7] = this.cadenceZone;
    }

    public void initCurrentTrip() {
        currentTripRecordIndex = 0;
    }
}
