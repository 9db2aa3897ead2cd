/*
 * Maps trip summaries between TripData objects and one SQLite table that holds one row per trip,
 * keyed by a SQLite-assigned _id and an optional unique remoteId. All three insert paths
 * (createNewTrip, restoreTrip and backupOldTripData) end in insertNewTrip and differ only in the
 * isDirty flag they write. updateTripData and renameTrip stamp timestampModified, and
 * syncCloudCompleted records the remote id and clears isDirty. Every public method checks
 * db.isOpen() before touching the database and returns null, 0 or nothing when it is closed. Reads
 * share one cursor-to-TripData mapper and order rows by beginDate, newest first.
 */
package com.talnovik.panobike.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrenor.util.UtilCalendar;
import com.belrenor.util.UtilDBG;
import com.belrenor.util.UtilTime;

import java.util.ArrayList;

public class DBTrip {

	private static final String TABLE_DBTRIP = "DBTrip";

	private static final String COLPO_ID = "_id";
	private static final String COLPO_NAME = "name";
	private static final String COLPO_DEVICE_NAME = "deviceName";
	private static final String COLPO_BEGIN_DATE = "beginDate";
	private static final String COLPO_END_DATE = "endDate";
	private static final String COLPO_DISTANCE = "distance";
	private static final String COLPO_RUN_TIME = "runTime";
	private static final String COLPO_AVERAGE_SPEED = "averageSpeed";
	private static final String COLPO_MAX_SPEED = "maxSpeed";
	private static final String COLPO_AVERAGE_CADENCE = "averageCadence";
	private static final String COLPO_MAX_CADENCE = "maxCadence";
	private static final String COLPO_AVERAGE_POWER = "averagePower";
	private static final String COLPO_MAX_POWER = "maxPower";
	private static final String COLPO_AVERAGE_HEARTRATE = "averageHeartRate";
	private static final String COLPO_MAX_HEARTRATE = "maxHeartRate";
	private static final String COLPO_MIN_ALTITUDE = "minAltitude";
	private static final String COLPO_MAX_ALTITUDE = "maxAltitude";
	private static final String COLPO_CALORIES = "calories";
	private static final String COLPO_REMOTE_ID = "remoteId";
	private static final String COLPO_USER_GUID = "userGuid";
	private static final String COLPO_TIMESTAMP_INSERTED = "timestampInserted";
	private static final String COLPO_TIMESTAMP_MODIFIED = "timestampModified";
	private static final String COLPO_IS_DELETED = "is_Deleted";
	private static final String COLPO_IS_DIRTY = "isDirty";

	/**
	 * The leading space matters: the constant is appended straight to a column name, so the result
	 * is "beginDate DESC".
	 */
	private static final String SORT_DESC = " DESC";

	/**
	 * Rows are read by column name through getColumnIndex, so the order here does not matter.
	 */
	private static final String[] PROJECTION = { COLPO_ID, COLPO_NAME,
			COLPO_DEVICE_NAME, COLPO_BEGIN_DATE, COLPO_END_DATE, COLPO_DISTANCE,
			COLPO_RUN_TIME, COLPO_AVERAGE_SPEED, COLPO_MAX_SPEED,
			COLPO_AVERAGE_CADENCE, COLPO_MAX_CADENCE, COLPO_AVERAGE_POWER,
			COLPO_MAX_POWER, COLPO_AVERAGE_HEARTRATE, COLPO_MAX_HEARTRATE,
			COLPO_MIN_ALTITUDE, COLPO_MAX_ALTITUDE, COLPO_CALORIES,
			COLPO_REMOTE_ID, COLPO_USER_GUID, COLPO_TIMESTAMP_INSERTED,
			COLPO_TIMESTAMP_MODIFIED, COLPO_IS_DELETED, COLPO_IS_DIRTY };

	/**
	 * The statement has no "if not exists", so running it on a database that already has the table
	 * makes execSQL throw; it does nothing when the database is closed.
	 */
	public static void createTable(SQLiteDatabase db) {
		if (db.isOpen()) {
			// remoteId is UNIQUE, but SQLite lets any number of rows hold NULL there, so several
			// trips without a remote id can coexist while two rows can never share the same
			// non-null id.
			db.execSQL("create table " + TABLE_DBTRIP
					+ " (" + COLPO_ID
					+ " INTEGER PRIMARY KEY NOT NULL, " + COLPO_NAME + " TEXT,"
					+ COLPO_DEVICE_NAME + " TEXT," + COLPO_BEGIN_DATE
					+ " INTEGER," + COLPO_END_DATE + " INTEGER,"
					+ COLPO_DISTANCE + " INTEGER," + COLPO_RUN_TIME
					+ " INTEGER," + COLPO_AVERAGE_SPEED + " INTEGER,"
					+ COLPO_MAX_SPEED + " INTEGER," + COLPO_AVERAGE_CADENCE
					+ " INTEGER," + COLPO_MAX_CADENCE + " INTEGER,"
					+ COLPO_AVERAGE_POWER + " INTEGER," + COLPO_MAX_POWER
					+ " INTEGER," + COLPO_AVERAGE_HEARTRATE + " INTEGER,"
					+ COLPO_MAX_HEARTRATE + " INTEGER," + COLPO_MIN_ALTITUDE
					+ " INTEGER," + COLPO_MAX_ALTITUDE + " INTEGER,"
					+ COLPO_CALORIES + " INTEGER," + COLPO_REMOTE_ID
					+ " INTEGER UNIQUE," + COLPO_USER_GUID + " INTEGER,"
					+ COLPO_TIMESTAMP_INSERTED + " INTEGER,"
					+ COLPO_TIMESTAMP_MODIFIED + " INTEGER," + COLPO_IS_DELETED
					+ " INTEGER," + COLPO_IS_DIRTY + " INTEGER)");
		}
	}

	/**
	 * Reads whatever row the cursor is currently on, so the caller must have moved it with
	 * moveToFirst or moveToNext. Each column is looked up by name, so the column order in
	 * PROJECTION does not matter.
	 */
	private static TripData getTripData(Cursor cr) {

		TripData trip = new TripData();

		trip._id = cr.getLong(cr.getColumnIndex(DBTrip.COLPO_ID));
		trip.name = cr.getString(cr.getColumnIndex(DBTrip.COLPO_NAME));
		trip.deviceName = cr.getString(cr
				.getColumnIndex(DBTrip.COLPO_DEVICE_NAME));

		trip.beginDate_unix = cr.getLong(cr
				.getColumnIndex(DBTrip.COLPO_BEGIN_DATE));
		trip.endDate_unix = cr.getLong(cr.getColumnIndex(DBTrip.COLPO_END_DATE));

		// The column is declared INTEGER, but SQLite keeps a non-integral value such as 12.5 as
		// REAL, so getDouble returns 12.5; a value like 12.0 is stored as 12 and reads back as
		// 12.0.
		trip.distance_km = cr.getDouble(cr.getColumnIndex(DBTrip.COLPO_DISTANCE));
		trip.runTime_sec = cr.getInt(cr.getColumnIndex(DBTrip.COLPO_RUN_TIME));
		trip.calories = cr.getInt(cr.getColumnIndex(DBTrip.COLPO_CALORIES));

		trip.avgSpeed_kps = cr.getDouble(cr
				.getColumnIndex(DBTrip.COLPO_AVERAGE_SPEED));
		trip.maxSpeed_kps = cr.getDouble(cr.getColumnIndex(DBTrip.COLPO_MAX_SPEED));

		trip.minAltitude = cr.getDouble(cr.getColumnIndex(DBTrip.COLPO_MIN_ALTITUDE));
		trip.maxAltitude = cr.getDouble(cr.getColumnIndex(DBTrip.COLPO_MAX_ALTITUDE));

		trip.avgCadence = cr
				.getInt(cr.getColumnIndex(DBTrip.COLPO_AVERAGE_CADENCE));
		trip.maxCadence = cr.getInt(cr.getColumnIndex(DBTrip.COLPO_MAX_CADENCE));

		trip.avgHeartRate = cr.getInt(cr.getColumnIndex(DBTrip.COLPO_AVERAGE_HEARTRATE));
		trip.maxHeartRate = cr.getInt(cr.getColumnIndex(DBTrip.COLPO_MAX_HEARTRATE));

		trip.avgPower = cr.getInt(cr.getColumnIndex(DBTrip.COLPO_AVERAGE_POWER));
		trip.maxPower = cr.getInt(cr.getColumnIndex(DBTrip.COLPO_MAX_POWER));

		// A trip inserted without a remote id has NULL here, and getLong returns 0 for NULL, so it
		// reads back as 0 and not -1.
		trip.remoteId = cr.getLong(cr.getColumnIndex(DBTrip.COLPO_REMOTE_ID));
		trip.userGuid = cr.getLong(cr.getColumnIndex(DBTrip.COLPO_USER_GUID));
		trip.timeStampInserted = cr.getLong(cr.getColumnIndex(DBTrip.COLPO_TIMESTAMP_INSERTED));
		trip.timeStampModified = cr.getLong(cr.getColumnIndex(DBTrip.COLPO_TIMESTAMP_MODIFIED));
		trip.isDeleted = cr.getInt(cr.getColumnIndex(DBTrip.COLPO_IS_DELETED));
		trip.isDirty = cr.getInt(cr.getColumnIndex(DBTrip.COLPO_IS_DIRTY));

		return trip;
	}

	/**
	 * _id is the primary key, so at most one row can match.
	 */
	public static TripData getTripByLocalId(SQLiteDatabase db, long _id) {

		String selection = DBTrip.COLPO_ID + "=" + _id;
		return getTripData(db, selection);
	}

	/**
	 * remoteId is UNIQUE, so at most one row matches; a trip whose remote id is NULL can never be
	 * found this way.
	 */
	public static TripData getTripByRemoteId(SQLiteDatabase db, long remoteId) {

		String selection = DBTrip.COLPO_REMOTE_ID + "=" + remoteId;
		return getTripData(db, selection);
	}

	/**
	 * Returns null in three cases: the database is closed, no row matches, or reading the row
	 * throws (the exception is only logged). Otherwise it returns the first matching row in
	 * beginDate-descending order.
	 */
	private static TripData getTripData(SQLiteDatabase db, String selection) {

		TripData trip = null;

		if (!db.isOpen()) {
			return trip;
		}

		String sortOrder = DBTrip.COLPO_BEGIN_DATE + DBTrip.SORT_DESC;
		Cursor cr = db.query(TABLE_DBTRIP, PROJECTION, selection,
				null, null, null, sortOrder);

		try {
			if (cr.moveToFirst()) {
				trip = getTripData(cr);
			}
		} catch (Exception ex) {
			UtilDBG.e("Exception : " + ex.toString());
		} finally {
			if (cr != null) {
				cr.close();
			}
		}

		return trip;
	}

	/**
	 * Returns null only when the database is closed and an empty list when the table has no rows.
	 * If reading throws partway, the exception is logged and the trips read so far are returned.
	 */
	public static ArrayList<TripData> getTripDataList(SQLiteDatabase db) {

		ArrayList<TripData> tripList = null;

		if (!db.isOpen())
			return tripList;

		tripList = new ArrayList<TripData>();

		String sortOrder = DBTrip.COLPO_BEGIN_DATE + DBTrip.SORT_DESC;
		Cursor cr = db.query(TABLE_DBTRIP, PROJECTION, null,
				null, null, null, sortOrder);

		try {
			if (cr.moveToFirst()) {
				do {
					TripData trip = getTripData(cr);
					tripList.add(trip);
				} while (cr.moveToNext());
			}
		} catch (Exception ex) {
			UtilDBG.e("Exception : " + ex.toString());
		} finally {
			if (cr != null) {
				cr.close();
			}
		}

		return tripList;
	}

	/**
	 * Inserts a new trip that still has to be synced to the cloud.
	 */
	public static long createNewTrip(SQLiteDatabase db, TripData trip) {

		// A closed database gives 0, while a failed db.insert gives -1, so callers can tell the
		// two cases apart from a real row id.
		if (!db.isOpen())
			return 0L;

		// Dirty flag 1 marks the row as not yet sent to the cloud.
		return insertNewTrip(db, trip, 1);
	}

	/**
	 * Inserts a trip that is already in sync with the cloud.
	 */
	public static long restoreTrip(SQLiteDatabase db, TripData trip) {

		if (!db.isOpen())
			return 0L;

		// Dirty flag 0 marks the row as already matching the cloud copy.
		return insertNewTrip(db, trip, 0);
	}

	/**
	 * Never sets _id, so SQLite assigns a new one, and that value is returned. Both timestamps get
	 * the same current time, and is_Deleted always starts at 0. db.insert returns -1 instead of
	 * throwing when a constraint fails, for example on a duplicate remoteId.
	 */
	private static long insertNewTrip(SQLiteDatabase db, TripData trip,
			int dirty) {

		UtilDBG.v("[RYAN] insertNewTrip - remoteId : " + trip.remoteId);

		long currentTime = UtilTime.currentUnixTime();

		ContentValues cv = new ContentValues();

		cv.put(DBTrip.COLPO_NAME, trip.name);
		cv.put(DBTrip.COLPO_DEVICE_NAME, trip.deviceName);

		cv.put(DBTrip.COLPO_BEGIN_DATE, trip.beginDate_unix);
		cv.put(DBTrip.COLPO_END_DATE, trip.endDate_unix);

		cv.put(DBTrip.COLPO_DISTANCE, trip.distance_km);
		cv.put(DBTrip.COLPO_RUN_TIME, trip.runTime_sec);

		cv.put(DBTrip.COLPO_AVERAGE_SPEED, trip.avgSpeed_kps);
		cv.put(DBTrip.COLPO_MAX_SPEED, trip.maxSpeed_kps);

		cv.put(DBTrip.COLPO_AVERAGE_CADENCE, trip.avgCadence);
		cv.put(DBTrip.COLPO_MAX_CADENCE, trip.maxCadence);

		cv.put(DBTrip.COLPO_AVERAGE_POWER, trip.avgPower);
		cv.put(DBTrip.COLPO_MAX_POWER, trip.maxPower);

		cv.put(DBTrip.COLPO_AVERAGE_HEARTRATE, trip.avgHeartRate);
		cv.put(DBTrip.COLPO_MAX_HEARTRATE, trip.maxHeartRate);

		cv.put(DBTrip.COLPO_MIN_ALTITUDE, trip.minAltitude);
		cv.put(DBTrip.COLPO_MAX_ALTITUDE, trip.maxAltitude);

		cv.put(DBTrip.COLPO_CALORIES, trip.calories);

		// -1 means the trip has no remote id yet
		if (trip.remoteId != -1L) {
			// Leaving the key out stores NULL, which the UNIQUE constraint allows on many rows.
			cv.put(DBTrip.COLPO_REMOTE_ID, trip.remoteId);
		}

		cv.put(DBTrip.COLPO_USER_GUID, trip.userGuid);
		cv.put(DBTrip.COLPO_TIMESTAMP_INSERTED, currentTime);
		cv.put(DBTrip.COLPO_TIMESTAMP_MODIFIED, currentTime);
		cv.put(DBTrip.COLPO_IS_DELETED, 0);
		cv.put(DBTrip.COLPO_IS_DIRTY, dirty);

		return db.insert(TABLE_DBTRIP, null, cv);
	}

	/**
	 * Matches the row by trip._id. Begin date, device name, remoteId, userGuid, timestampInserted
	 * and is_Deleted are left as they were. Sets isDirty to 1 so the change is synced again.
	 * Returns the number of rows changed, which is 0 when the database is closed or no row has
	 * that _id.
	 */
	public static int updateTripData(SQLiteDatabase db, TripData trip) {

		if (!db.isOpen())
			return 0;

		String whereClause = DBTrip.COLPO_ID + "=" + trip._id;

		long currentTime = UtilTime.currentUnixTime();

		ContentValues cv = new ContentValues();

		cv.put(DBTrip.COLPO_NAME, trip.name);

		cv.put(DBTrip.COLPO_END_DATE, trip.endDate_unix);

		cv.put(DBTrip.COLPO_DISTANCE, trip.distance_km);
		cv.put(DBTrip.COLPO_RUN_TIME, trip.runTime_sec);

		cv.put(DBTrip.COLPO_AVERAGE_SPEED, trip.avgSpeed_kps);
		cv.put(DBTrip.COLPO_MAX_SPEED, trip.maxSpeed_kps);

		cv.put(DBTrip.COLPO_AVERAGE_CADENCE, trip.avgCadence);
		cv.put(DBTrip.COLPO_MAX_CADENCE, trip.maxCadence);

		cv.put(DBTrip.COLPO_AVERAGE_POWER, trip.avgPower);
		cv.put(DBTrip.COLPO_MAX_POWER, trip.maxPower);

		cv.put(DBTrip.COLPO_AVERAGE_HEARTRATE, trip.avgHeartRate);
		cv.put(DBTrip.COLPO_MAX_HEARTRATE, trip.maxHeartRate);

		cv.put(DBTrip.COLPO_MIN_ALTITUDE, trip.minAltitude);
		cv.put(DBTrip.COLPO_MAX_ALTITUDE, trip.maxAltitude);

		cv.put(DBTrip.COLPO_CALORIES, trip.calories);

		cv.put(DBTrip.COLPO_TIMESTAMP_MODIFIED, currentTime);
		cv.put(DBTrip.COLPO_IS_DIRTY, 1);

		return db.update(TABLE_DBTRIP, cv, whereClause, null);
	}

	public static int renameTripByLocalId(SQLiteDatabase db, String name, long _Id) {

		String selection = DBTrip.COLPO_ID + "=" + _Id;
		return renameTrip(db, name, selection);
	}

	public static int renameTripByRemoteId(SQLiteDatabase db, String name, long remoteId) {

		String selection = DBTrip.COLPO_REMOTE_ID + "=" + remoteId;
		return renameTrip(db, name, selection);
	}

	/**
	 * Changes only the name and timestampModified and does not touch isDirty, unlike
	 * updateTripData, so a rename alone does not mark the trip for upload.
	 */
	private static int renameTrip(SQLiteDatabase db, String name, String selection) {

		if (!db.isOpen())
			return 0;

		long currentTime = UtilTime.currentUnixTime();

		ContentValues cv = new ContentValues();

		cv.put(DBTrip.COLPO_NAME, name);
		cv.put(DBTrip.COLPO_TIMESTAMP_MODIFIED, currentTime);

		return db.update(TABLE_DBTRIP, cv, selection, null);
	}

	/**
	 * Removes the row itself rather than setting is_Deleted; the trip's value and location rows
	 * are not touched here.
	 */
	public static int deleteByLocalId(SQLiteDatabase db, long _id) {

		if (!db.isOpen())
			return 0;

		String whereClause = DBTrip.COLPO_ID + "=" + _id;

		return db.delete(TABLE_DBTRIP, whereClause, null);
	}

	public static int deleteByRemoteId(SQLiteDatabase db, long remoteId) {

		if (!db.isOpen())
			return 0;

		// A remote id of -1 or 0 matches nothing, because trips without a remote id hold NULL and
		// NULL never equals a number.
		String whereClause = DBTrip.COLPO_REMOTE_ID + "=" + remoteId;

		return db.delete(TABLE_DBTRIP, whereClause, null);
	}

	/**
	 * Stores the remote id of a synced trip and marks it as no longer dirty.
	 */
	public static void syncCloudCompleted(SQLiteDatabase db, long _id, long remoteId) {

		// The values are built before the open check; when the database is closed the method
		// returns silently and the caller gets no sign that nothing was written.
		long currentTime = UtilTime.currentUnixTime();

		ContentValues cv = new ContentValues();

		cv.put(DBTrip.COLPO_REMOTE_ID, remoteId);
		cv.put(DBTrip.COLPO_TIMESTAMP_MODIFIED, currentTime);
		cv.put(DBTrip.COLPO_IS_DIRTY, 0);

		if (db.isOpen()) {
			String whereClause = DBTrip.COLPO_ID + "=" + _id;
			db.update(TABLE_DBTRIP, cv, whereClause, null);
		}
	}

	// backup old trip data
	public static long backupOldTripData(SQLiteDatabase db, RideData ride) {

		// Converts a RideData record into a trip row and stores it as already synced, returning
		// what restoreTrip returns.
		TripData trip = new TripData();

		// Seconds are fixed at 0, so begin and end times are only accurate to the minute.
		UtilCalendar calBegin = new UtilCalendar(ride.miStartYear, ride.miStartMonth,
				ride.miStartDay, ride.miStartHour, ride.miStartMinute, 0, null);

		UtilCalendar calEnd = new UtilCalendar(ride.miEndYear, ride.miEndMonth,
				ride.miEndDay, ride.miEndHour, ride.miEndMinute, 0, null);

		// Example: 1 h 25 m 30 s gives 3600 + 1500 + 30 = 5130 seconds.
		int runTime = ride.miRideTimeHour * 3600
				+ ride.miRideTimeMinute * 60
				+ ride.miRideTimeSecond;

		trip.name = ride.msTitle;
		trip.deviceName = "";

		trip.beginDate_unix = UtilTime.getUnixTime(calBegin);
		trip.endDate_unix = UtilTime.getUnixTime(calEnd);
		trip.runTime_sec = runTime;

		trip.distance_km = ride.mdDistanceInKm;

		trip.avgSpeed_kps = ride.mdSpeedAverageInKm;
		trip.maxSpeed_kps = ride.mdSpeedMaxInKm;

		trip.avgHeartRate = ride.miHeartRateAverage;
		trip.maxHeartRate = ride.miHeartRateMax;

		trip.avgCadence = ride.miCadenceAverage;
		trip.maxCadence = ride.miCadenceMax;

		// RideData keeps altitudes as int; they are widened to double here.
		trip.minAltitude = ride.miAltitudeMin;
		trip.maxAltitude = ride.miAltitudeMax;

		// RideData has no power fields, so both power values are stored as 0.
		trip.avgPower = 0;
		trip.maxPower = 0;
		trip.userGuid = -1L;

		// restoreTrip writes isDirty 0, so the converted trip is not queued for upload.
		return DBTrip.restoreTrip(db, trip);
	}
}
