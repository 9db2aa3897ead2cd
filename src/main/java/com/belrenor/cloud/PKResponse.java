/*
 * Describes the shape of a server reply: a status number, a result block and the app version
 * strings per platform. The result carries the fields a call may return, such as a new remote id
 * or user id, an auth token, a success flag and a message. Its rows array holds records returned
 * by restore calls.
 */
package com.belrenor.cloud;

public class PKResponse {

    public int status;
    public _result result;
    public _versions versions;

    public class _result {
        public int code;
        public long remoteId;
        public long userGuid;
        public String auth_token;
        public boolean success;
        public String message;
        public _rows[] rows;
    }

    public class _versions {
        public String android;
        public String ios;
    }

    /**
     * A single row class lists the columns of every table kind at once, named like the MXWDBUtils
     * column strings, so one type serves bike settings, trips, locations, samples, members and
     * sensors. Flags such as is24Hr, isMetric and is_Deleted are held as int, not boolean.
     */
    public class _rows {
        public float bike1Circum;
        public int artInSec;
        public long odoInMeter;
        public int cadenceZone;
        public int is24Hr;
        public int currentTripRecordIndex;
        public int isMetric;
        public String macAddress;
        public String uuid;
        public float bike2Circum;
        public int heartRateZone;

        public long remoteId;
        public long userGuid;
        public long timestampInserted;
        public long timestampModified;
        public int is_Deleted;
        public String version;

        public int circumIndex;

        public double distance;
        public int calories;
        public String name;
        public String deviceName;
        public int runTime;
        public long beginDate;
        public long endDate;
        public double averageSpeed;
        public double maxSpeed;
        public int averageCadence;
        public int maxCadence;
        public int averageHeartRate;
        public int maxHeartRate;
        public int averagePower;
        public int maxPower;
        public double minAltitude;
        public double maxAltitude;

        public double latitude;
        public double longitude;

        public long tripId;
        public long timeStamp;

        public int is_Dirty;
        public float height;
        public float weight;
        public int sex;
        public long birthday;
        public String password;
        public String email;
        public String photoUrl;
        public String firstname;
        public String lastname;

        public int index;
        public double value;

        public float circum;

    }
}
