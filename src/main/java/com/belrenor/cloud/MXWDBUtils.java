/*
 * Collects the table and column names of the local sync schema as string constants, grouped into
 * one nested class per record kind. The top-level constants name bookkeeping columns used across
 * tables: row id, timestamps, dirty and deleted flags, remote id and owner. Each nested class
 * holds its table name and its own columns. Every member is a compile-time constant, so callers
 * reach them without any instance, for example MXWDBUtils.PKTrip.TABLE_NAME.
 */
package com.belrenor.cloud;

public class MXWDBUtils {

    /**
     * These columns are shared by the record tables rather than tied to one. Several of them, such
     * as remoteId, timestampInserted and is_Deleted, reappear as field names in PKResponse._rows,
     * so server row keys and local column names match.
     */
    public static final String _ID = "_id";
    public static final String COLUMN_TIME_INSERTED = "timestampInserted";
    public static final String COLUMN_TIME_MODIFIED = "timestampModified";
    public static final String COLUMN_TIME_SERVER_MODIFIED = "timestampServerModified";
    public static final String COLUMN_IS_DIRTY = "isDirty";
    public static final String COLUMN_REMOTE_ID = "remoteId";
    /**
     * The stored name keeps its underscore (is_Deleted) while the dirty flag is spelled isDirty,
     * so code that builds queries or JSON keys should use the constants rather than retyping
     * either spelling.
     */
    public static final String COLUMN_IS_DELETED = "is_Deleted";
    public static final String COLUMN_USER_GUID = "userGuid";

    /**
     * Member profile table: names, email, photo link, birthday, sex and body size, plus a unit
     * flag stored under the same column name that PKBikeCom uses.
     */
    public class PKMember {

        public static final String TABLE_NAME = "DBMember";
        public static final String COLUMN_FIRSTNAME = "firstname";
        public static final String COLUMN_LASTNAME = "lastname";
        public static final String COLUMN_EMAIL = "email";
        public static final String COLUMN_PHOTO_URL = "photoUrl";
        public static final String COLUMN_BIRTHDAY = "birthday";
        public static final String COLUMN_SEX = "sex";
        public static final String COLUMN_HEIGHT = "height";
        public static final String COLUMN_WEIGHT = "weight";
        public static final String COLUMN_IS_METRIC = "isMetric";

    }

    /**
     * Trip summary table: each row holds totals, begin and end dates, and the average and maximum
     * of each measured channel. PKValue and PKLocation rows point back to a trip through their
     * tripId column.
     */
    public class PKTrip {

        public static final String TABLE_NAME = "DBTrip";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_DEVICE_NAME = "deviceName";
        public static final String COLUMN_RUNTIME = "runTime";
        public static final String COLUMN_CALORIES = "calories";
        public static final String COLUMN_DISTANCE = "distance";
        public static final String COLUMN_BEGIN_DATE = "beginDate";
        public static final String COLUMN_END_DATE = "endDate";
        public static final String COLUMN_AVG_SPEED = "averageSpeed";
        public static final String COLUMN_MAX_SPEED = "maxSpeed";
        public static final String COLUMN_AVG_CADENCE = "averageCadence";
        public static final String COLUMN_MAX_CADENCE = "maxCadence";
        public static final String COLUMN_AVG_HEARTRATE = "averageHeartRate";
        public static final String COLUMN_MAX_HEARTRATE = "maxHeartRate";
        public static final String COLUMN_AVG_POWER = "averagePower";
        public static final String COLUMN_MAX_POWER = "maxPower";
        public static final String COLUMN_MIN_ALTITUDE = "minAltitude";
        public static final String COLUMN_MAX_ALTITUDE = "maxAltitude";
    }

    /**
     * Column layout shared by seven one-value-per-row tables, one per measured series: speed,
     * cadence, heart rate, altitude, power, distance and grade. A row links to its trip by tripId
     * and orders its sample by index. Choosing a series therefore means choosing the table name,
     * not a column.
     */
    public class PKValue {

        public static final String COLUMN_TRIPID = "tripId";
        public static final String COLUMN_INDEX = "index";
        public static final String COLUMN_VALUE = "value";

        public static final String TABLE_DBSPEED = "DBSpeed";
        public static final String TABLE_DBCADENCE = "DBCadence";
        public static final String TABLE_DBHEARTRATE = "DBHeartRate";
        public static final String TABLE_DBALTITUDE = "DBAltitude";
        public static final String TABLE_DBPOWER = "DBPower";
        public static final String TABLE_DBDISTANCE = "DBDistance";
        public static final String TABLE_DBGRADE = "DBGrade";

    }

    /**
     * Route points of a trip, one row per timestamped latitude and longitude pair, linked to the
     * trip by tripId.
     */
    public class PKLocation {

        public static final String TABLE_NAME = "DBLocation";
        public static final String COLUMN_TRIPID = "tripId";
        public static final String COLUMN_TIMESTAMP = "timeStamp";
        public static final String COLUMN_LATITUDE = "latitude";
        public static final String COLUMN_LONGITUDE = "longitude";

    }

    /**
     * Bike computer settings table: cadence and heart-rate zones, odometer in meters, clock
     * format, unit flag, two wheel circumferences and the device identifiers.
     */
    public class PKBikeCom {
        public static final String TABLE_NAME = "DBBikeCom";
        public static final String COLUMN_CADENCE_ZONE = "cadenceZone";
        public static final String COLUMN_ODO_METER = "odoInMeter";
        public static final String COLUMN_IS_24HR = "is24Hr";
        public static final String COLUMN_CURRENT_TRIP_RECORD_INDEX = "currentTripRecordIndex";
        public static final String COLUMN_IS_METRIC = "isMetric";
        public static final String COLUMN_MAC_ADDRESS = "macAddress";
        public static final String COLUMN_UUID = "uuid";
        public static final String COLUMN_BIKE1_CIRCUM = "bike1Circum";
        public static final String COLUMN_BIKE2_CIRCUM = "bike2Circum";
        public static final String COLUMN_HEARTRATE_ZONE = "heartRateZone";
        public static final String COLUMN_ART_SEC = "artInSec";
    }

    /**
     * Paired heart-rate sensor, identified by name, MAC address and UUID; PKPowerSensor and
     * PKSpdCadSensor repeat the same three columns.
     */
    public class PKHeartRateSensor {

        public static final String TABLE_NAME = "DBHeartRateSensor";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_MAC_ADDRESS = "macAddress";
        public static final String COLUMN_UUID = "uuid";

    }

    public class PKPowerSensor {

        public static final String TABLE_NAME = "DBPowerSensor";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_MAC_ADDRESS = "macAddress";
        public static final String COLUMN_UUID = "uuid";

    }

    /**
     * Speed and cadence sensor; besides the common identity columns it stores a wheel
     * circumference and a circumference index.
     */
    public class PKSpdCadSensor {

        public static final String TABLE_NAME = "DBSpdCadSensor";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_MAC_ADDRESS = "macAddress";
        public static final String COLUMN_UUID = "uuid";
        public static final String COLUMN_CIRCUM = "circum";
        public static final String COLUMN_CIRCUM_INDEX = "circumIndex";

    }
}
