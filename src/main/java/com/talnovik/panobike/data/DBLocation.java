/*
 * Stores GPS points recorded for trips in the DBLocation SQLite table and reads them back, either
 * as plain LatLng points ordered by time or as full LocationData rows. Every query and delete is
 * keyed by the local trip id, except deleteByTripId, which uses the tripId column. Points recorded
 * live enter through insertLocation marked dirty (isDirty 1) and with no tripId.
 * syncCloudCompleted later writes the tripId and clears isDirty for one row by _id, while
 * restoreLocation writes rows that already carry a tripId as clean. Each method checks db.isOpen()
 * before touching the database and returns 0, null or nothing when it is closed.
 */
package com.talnovik.panobike.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;
import com.belrenor.util.UtilDBG;
import com.belrenor.util.UtilTime;

import java.util.ArrayList;

public class DBLocation {
	
	/**
	 * Column linking a point to its trip by local id; both read methods and delete(...) select on
	 * it.
	 */
	public static final String COLUMN_LOCAL_TRIPID = "local_tripId";	
	/**
	 * Columns fetched by the two read methods; getLatLngList uses only latitude and longitude from
	 * it.
	 */
	private static final String[] PROJECTION = new String[]{			
		"_id",
		"latitude",			
		"longitude",
		"timeStamp",
		"tripId",
		COLUMN_LOCAL_TRIPID,
		"remoteId",
		"timestampInserted",
		"timestampModified",
		"is_Deleted",
		"isDirty"
	};
	
	/**
	 * There is no IF NOT EXISTS, so a second call on the same database makes execSQL throw.
	 * Latitude and longitude are declared INTEGER, but SQLite's INTEGER affinity keeps a
	 * non-integral double such as 25.0478 as REAL, so coordinates survive and are read back with
	 * getDouble.
	 */
	public static void createTable(SQLiteDatabase db) {
		if(db.isOpen() == false) return;
		
		StringBuilder sb = new StringBuilder();
		sb.append("create table ")
		.append("DBLocation")
		.append(" (")
		.append("_id")
		.append(" INTEGER PRIMARY KEY NOT NULL")
		.append(", ")
		.append("latitude")
		.append(" INTEGER")
		.append(",")
		.append("longitude")
		.append(" INTEGER")
		.append(",")
		.append("timeStamp")
		.append(" INTEGER")
		.append(",")
		.append("tripId")
		.append(" INTEGER")
		.append(",")
		.append(COLUMN_LOCAL_TRIPID)
		.append(" INTEGER")
		.append(",")
		.append("remoteId")
		.append(" INTEGER UNIQUE")
		.append(",")
		.append("userGuid")
		.append(" INTEGER")
		.append(",")
		.append("timestampInserted")
		.append(" INTEGER")
		.append(",")
		.append("timestampModified")
		.append(" INTEGER")
		.append(",")
		.append("is_Deleted") // 刪除旗標 (0：正常 1：刪除中)
		.append(" INTEGER")
		.append(",")
		.append("isDirty") // 同步後修改旗標 (0：同步狀態 1：未同步或同步後有修改)
		.append(" INTEGER")
		.append(")");		
		
		db.execSQL(sb.toString());
	}
	
	/**
	 * Inserts a point that already has its timestamp and server trip id, flagged clean (isDirty
	 * 0). Returns the new row id, -1 if SQLite rejects the insert, or 0 when the database is
	 * closed.
	 */
	public static long restoreLocation(SQLiteDatabase db, LocationData location) {
		if(db.isOpen() == false) return 0;
		
		ContentValues cv = new ContentValues();
		cv.put("latitude", location.latitude);
		cv.put("longitude", location.longitude);
		cv.put("timeStamp", location.timeStamp);
		cv.put("tripId", location.tripId);
		cv.put(COLUMN_LOCAL_TRIPID, location.local_tripId);
		
		cv.put("is_Deleted", 0);
		cv.put("isDirty", 0);
		
		return db.insert("DBLocation", null, cv);
	}
	
	/**
	 * Stamps the point with the current Unix time from UtilTime and leaves tripId NULL with
	 * isDirty 1 until syncCloudCompleted stores the server trip id.
	 */
	public static long insertLocation(SQLiteDatabase db, LatLng latLng, long local_tripId, long userGuid) {
		if(db.isOpen() == false) return 0;
		
		long timeStamp = UtilTime.currentUnixTime();
		ContentValues cv = new ContentValues();
		cv.put("latitude", latLng.latitude);
		cv.put("longitude", latLng.longitude);
		cv.put("timeStamp", timeStamp);
		cv.put(COLUMN_LOCAL_TRIPID, local_tripId);
		cv.put("userGuid", userGuid);
		
		cv.put("is_Deleted", 0);
		cv.put("isDirty", 1);
		
		return db.insert("DBLocation", null, cv);
	}
	
	/**
	 * Rows are sorted by the timeStamp column. A trip with no rows gives an empty list, and a
	 * failure mid-read is logged and returns the points collected before it.
	 */
	public static ArrayList<LatLng> getLatLngList(SQLiteDatabase db, long local_tripId) {
		if(db.isOpen() == false) return null;
		
		ArrayList<LatLng> latLngList = new ArrayList<LatLng>();
		Cursor cr = null;
		try {			
			cr = db.query(
					"DBLocation", 
					PROJECTION, 
					COLUMN_LOCAL_TRIPID + "=" + local_tripId, 
					null, 
					null, 
					null, 
					"timeStamp");
			
			if(cr.moveToFirst()) {
				do {
					double lat = cr.getDouble(cr.getColumnIndex("latitude"));
					double lng = cr.getDouble(cr.getColumnIndex("longitude"));
					latLngList.add(new LatLng(lat, lng));
				} while(cr.moveToNext());
			}
		} catch (Exception ex) {
			UtilDBG.e("Exception : " + ex.toString());
		} finally {
			if(cr != null) cr.close();
		}		
		
		return latLngList;
	}
	
	/**
	 * Unlike getLatLngList, no order is requested. Each item's tripId is copied from the argument
	 * rather than read from the column, so every result carries the caller's tripId even where the
	 * stored value is NULL.
	 */
	public static ArrayList<LocationData> getLocationDataList(SQLiteDatabase db, long tripId, long local_tripId) {
		if(db.isOpen() == false) return null;
		
		ArrayList<LocationData> locationList = new ArrayList<LocationData>();
		Cursor cr = null;
		try {			
			cr = db.query(
					"DBLocation", 
					PROJECTION, 
					COLUMN_LOCAL_TRIPID + "=" + local_tripId, 
					null, 
					null, 
					null, 
					null);
			UtilDBG.d("saveDBLocation2Cloud - cr.getCount() : " + cr.getCount());
			
			if(cr.moveToFirst()) {
				do {
					LocationData location = new LocationData();
					location._id = cr.getLong(cr.getColumnIndex("_id"));					
					location.latitude = cr.getDouble(cr.getColumnIndex("latitude"));
					location.longitude = cr.getDouble(cr.getColumnIndex("longitude"));
					location.timeStamp = cr.getLong(cr.getColumnIndex("timeStamp"));
					location.tripId = tripId;
					location.local_tripId = local_tripId;
					location.isDeleted = cr.getInt(cr.getColumnIndex("is_Deleted"));
					location.isDirty = cr.getInt(cr.getColumnIndex("isDirty"));					
					locationList.add(location);
				} while(cr.moveToNext());
			}
		} catch (Exception ex) {
			UtilDBG.e("Exception : " + ex.toString());
		} finally {
			if(cr != null) cr.close();
		}		
		
		return locationList;
	}
	
	/**
	 * Removes every point of the given local trip outright and returns the row count; 0 also comes
	 * back when the database is closed.
	 */
	public static int delete(SQLiteDatabase db, long local_tripId) {
		if(db.isOpen() == false) return 0;
		return db.delete("DBLocation", COLUMN_LOCAL_TRIPID + "=" + local_tripId, null);
	}
	
	/**
	 * Matches the tripId column instead, so points whose tripId is still NULL (inserted by
	 * insertLocation and not yet synced) are not removed.
	 */
	public static int deleteByTripId(SQLiteDatabase db, long tripId) {
		if(db.isOpen() == false) return 0;
		return db.delete("DBLocation", "tripId" + "=" + tripId, null);
	}
	
	/**
	 * Marks a single point, found by _id, as synced: it stores the server trip id and resets
	 * isDirty to 0.
	 */
	public static void syncCloudCompleted(SQLiteDatabase db, long _id, long tripId) {		
		ContentValues cv = new ContentValues();
		cv.put("tripId", tripId);
		cv.put("isDirty", 0);
		
		if(db.isOpen() == false) return;
		db.update("DBLocation", cv, "_id=" + _id, null);
	}
}
