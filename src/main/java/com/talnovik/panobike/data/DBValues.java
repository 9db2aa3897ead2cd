/*
 * Stores per-sample series for trips (one value per index) in several tables that share one
 * schema; the caller passes the table name, for example one of the names LocalDBHandler uses. Each
 * row links to its trip twice: local_tripId points to the local trip row, and tripId holds the id
 * set when sync completes. TripValueData.isDoubleValue(TABLE_NAME) decides whether the value
 * column is written and read as double or int, so writes and reads for the same table stay
 * consistent. Series are read back in ascending index order.
 */
package com.talnovik.panobike.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrenor.util.UtilDBG;

import java.util.ArrayList;
import java.util.List;

public class DBValues {

	/**
	 * Position of a sample within its series; getTripValueList sorts by it.
	 */
	public static final String COLUMN_INDEX = "_index_";
	public static final String COLUMN_LOCAL_TRIPID = "local_tripId";
	
	private static final String COLPO_ID = "_id";
	private static final String COLPO_VALUE = "value";
	private static final String COLPO_TRIPID = "tripId";
    private static final String COLPO_REMOTE_ID = "remoteId";
    private static final String COLPO_USER_GUID = "userGuid";
    private static final String COLPO_TIMESTAMP_INSERTED = "timestampInserted";
    private static final String COLPO_TIMESTAMP_MODIFIED = "timestampModified";
    private static final String COLPO_IS_DELETED = "is_Deleted";
    private static final String COLPO_IS_DIRTY = "isDirty";

	/**
	 * userGuid is not in the projection, and getTripValueList reads only _id and the value.
	 */
	private final static String[] PROJECTION = { COLPO_ID, COLPO_VALUE, COLPO_TRIPID, COLUMN_INDEX, COLUMN_LOCAL_TRIPID,
										COLPO_REMOTE_ID, COLPO_TIMESTAMP_INSERTED, COLPO_TIMESTAMP_MODIFIED,
												COLPO_IS_DELETED, COLPO_IS_DIRTY};

	/**
	 * Run once for each series table name; like DBTrip, it has no "if not exists", so a second
	 * call for the same name throws.
	 */
	public static void createTable(SQLiteDatabase db, String TABLE_NAME) {
		if (db.isOpen()) {
			db.execSQL("create table " + TABLE_NAME + " (" + COLPO_ID + " INTEGER PRIMARY KEY NOT NULL, "
					+ COLPO_VALUE + " INTEGER," + COLPO_TRIPID + " INTEGER," + COLUMN_INDEX
					+ " INTEGER," + COLUMN_LOCAL_TRIPID + " INTEGER," + COLPO_REMOTE_ID + " INTEGER UNIQUE,"
										+ COLPO_USER_GUID + " INTEGER,"
										+ COLPO_TIMESTAMP_INSERTED + " INTEGER," + COLPO_TIMESTAMP_MODIFIED + " INTEGER,"
										+ COLPO_IS_DELETED + " INTEGER," + COLPO_IS_DIRTY + " INTEGER)");
		}
	}
	
	/** Inserts a value that is already in sync with the cloud. */
	public static long restoreTripValue(SQLiteDatabase db, String TABLE_NAME, TripValueData valueData) {

		// Returns 0 when the database is closed and -1 when db.insert fails.
		if (!db.isOpen()) {
			return 0;
		}

		ContentValues cv = new ContentValues();

		if( TripValueData.isDoubleValue(TABLE_NAME) ){
			cv.put(DBValues.COLPO_VALUE, valueData.doubleValue);
		}else{
			cv.put(DBValues.COLPO_VALUE, valueData.intValue);
		}
		cv.put(DBValues.COLUMN_INDEX, valueData.index);
		cv.put(DBValues.COLUMN_LOCAL_TRIPID, valueData.local_tripId);
		cv.put(DBValues.COLPO_TRIPID, valueData.tripId);
		cv.put(DBValues.COLPO_IS_DELETED, 0);
		cv.put(DBValues.COLPO_IS_DIRTY, 0);

		return db.insert(TABLE_NAME, null, cv);
	}
	
	/**
	 * A new local sample: isDirty 1, and tripId stays NULL until syncCloudCompleted sets it.
	 */
	public static long addNewTripValue(SQLiteDatabase db, String TABLE_NAME, int index, int value, long local_tripId, long userGuid) {

		if (!db.isOpen()) {
			return 0;
		}

		ContentValues cv = new ContentValues();

		cv.put(DBValues.COLPO_VALUE, value);
		cv.put(DBValues.COLUMN_INDEX, index);
		cv.put(DBValues.COLUMN_LOCAL_TRIPID, local_tripId);
		cv.put(DBValues.COLPO_USER_GUID, userGuid);
		cv.put(DBValues.COLPO_IS_DELETED, 0);
		cv.put(DBValues.COLPO_IS_DIRTY, 1);

		return db.insert(TABLE_NAME, null, cv);
	}
	
	/**
	 * Java chooses between the two overloads by the argument's static type, so passing an int
	 * value stores an integer even if the table holds doubles.
	 */
	public static long addNewTripValue(SQLiteDatabase db, String TABLE_NAME, int index, double value, long local_tripId, long userGuid) {

		if (!db.isOpen()) {
			return 0;
		}

		ContentValues cv = new ContentValues();

		cv.put(DBValues.COLPO_VALUE, value);
		cv.put(DBValues.COLUMN_INDEX, index);
		cv.put(DBValues.COLUMN_LOCAL_TRIPID, local_tripId);
		cv.put(DBValues.COLPO_USER_GUID, userGuid);
		cv.put(DBValues.COLPO_IS_DELETED, 0);
		cv.put(DBValues.COLPO_IS_DIRTY, 1);

		return db.insert(TABLE_NAME, null, cv);
	}
		
	/**
	 * Filters on local_tripId and sorts by index ascending. Returns null only when the database is
	 * closed. Each item carries only _id and one of doubleValue or intValue; any other fields keep
	 * their defaults. On an exception the rows read so far are returned.
	 */
	public static List<TripValueData> getTripValueList(SQLiteDatabase db, String TABLE_NAME, long tripId) {
			
		if(!db.isOpen())
			return null;
		
		Cursor cr = null;
		ArrayList<TripValueData> resultList = new ArrayList<TripValueData>();
		
		try {
			String sortOrder = COLUMN_INDEX + " ASC";			
			cr = db.query(TABLE_NAME, PROJECTION, COLUMN_LOCAL_TRIPID + "=" + tripId, null, null, null, sortOrder);
			
			UtilDBG.d("[RYAN] getTripValueList - cr.getCount() : " + cr.getCount());
			
			if (cr.moveToFirst()) {
				do {					
					TripValueData temp = new TripValueData();
					temp._id = cr.getLong(cr.getColumnIndex(DBValues.COLPO_ID));					
					if( TripValueData.isDoubleValue(TABLE_NAME) ){
						temp.doubleValue = cr.getDouble(cr.getColumnIndex(DBValues.COLPO_VALUE));
					}else{
						temp.intValue = cr.getInt(cr.getColumnIndex(DBValues.COLPO_VALUE));
					}
					resultList.add(temp);
				} while (cr.moveToNext());
			}
		} catch (Exception ex) {
			UtilDBG.e("Exception : " + ex.toString());
		} finally {
			if (cr != null) {
				cr.close();
			}
		}

		return resultList;
	}
	
	/**
	 * Matches on local_tripId, the local trip row, whereas deleteByTripId matches on the synced
	 * tripId.
	 */
	public static int delete(SQLiteDatabase db, String TABLE_NAME, long tripId) {
		
		if(!db.isOpen())
			return 0;
		
		String disselect = DBValues.COLUMN_LOCAL_TRIPID + "=" + tripId;
		
		return db.delete(TABLE_NAME, disselect, null);
	}

	public static int deleteByTripId(SQLiteDatabase db, String TABLE_NAME, long tripId) {

		if(!db.isOpen())
			return 0;

		String disselect = COLPO_TRIPID + "=" + tripId;

		return db.delete(TABLE_NAME, disselect, null);
	}

	/**
	 * Called when sync with cloud has been completed
	 */
	public static void syncCloudCompleted(SQLiteDatabase db, String TABLE_NAME, long _id, long tripId) {

		// Sets the synced trip id and clears isDirty for one row found by _id; a closed database
		// makes it a silent no-op.
		ContentValues cv = new ContentValues();
		cv.put(COLPO_TRIPID, tripId);
		cv.put(COLPO_IS_DIRTY, 0);

		if (db.isOpen()) {
			String where = COLPO_ID + "=" + _id;
			db.update(TABLE_NAME, cv, where, null);
		}
	}

}
