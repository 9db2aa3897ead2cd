/*
 * Stores sensors in the DBSpdCadSensor table, each with a name, uuid, MAC address and a
 * circum/circumIndex pair, plus the shared remoteId, userGuid, timestamp, is_Deleted and isDirty
 * columns. New and restored sensors both go through insertCSCSensor, differing only in isDirty: 1
 * for insertNewCSCSensor and 0 for restoreCSCSensor. The two readers scan the whole table and skip
 * rows whose is_Deleted is not 0 in Java rather than in SQL, and getCSCSensorData stops at the
 * first row whose MAC address matches. Updates target a row by _id, while deletes remove rows
 * outright by MAC address.
 */
package com.talnovik.panobike.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrenor.cloud.DBSync;
import com.belrenor.util.UtilDBG;

import java.util.ArrayList;

/**
 * getRemoteId, called by both readers, is the only inherited member used here.
 */
public class DBSpdCadSensor extends DBSync {

	private static final String[] PROJECTION = new String[]{
			"_id",
			"name",
			"uuid",
			"macAddress",
			"circum",
			"circumIndex",
			"remoteId",
			"userGuid",
			"timestampInserted",
			"timestampModified",
			"is_Deleted",
			"isDirty"
	};
	
	/**
	 * Has no isOpen check and no IF NOT EXISTS, so calling it on a database that already has the
	 * table makes execSQL throw.
	 */
	public static void createTable(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("create table ")
		.append("DBSpdCadSensor")
		.append(" (")
		.append("_id")
		.append(" INTEGER PRIMARY KEY NOT NULL")
		.append(", ")
		.append("name")
		.append(" TEXT")
		.append(",")
		.append("uuid")
		.append(" TEXT")
		.append(",")		
		.append("macAddress")
		.append(" TEXT")		
		.append(",")
		.append("circum")
		.append(" INTEGER")		
		.append(",")
		.append("circumIndex")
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
	 * Returns every sensor not flagged deleted, in table order. It returns null only when the
	 * database is closed; an exception mid-scan is logged and returns the sensors collected so
	 * far.
	 */
	public static ArrayList<SpdCadSensorData> getCSCSensorDataList(SQLiteDatabase db) {
		if(db.isOpen() == false) return null;
		ArrayList<SpdCadSensorData> dataList = new ArrayList<SpdCadSensorData>();
		Cursor cr = db.query(
				"DBSpdCadSensor", 
				PROJECTION, 
				null, 
				null, 
				null, 
				null, 
				null);
		try {
			if(cr.moveToFirst()) {
				do {
					int iDeleted = cr.getInt(cr.getColumnIndex("is_Deleted"));					
					if(iDeleted == 0){
						SpdCadSensorData data = new SpdCadSensorData();
						data._id = cr.getLong(cr.getColumnIndex("_id"));
						data.name = cr.getString(cr.getColumnIndex("name"));				
						data.uuid = cr.getString(cr.getColumnIndex("uuid"));
						data.macAddress = cr.getString(cr.getColumnIndex("macAddress"));
						data.circum = cr.getInt(cr.getColumnIndex("circum"));
						data.circumIndex = cr.getInt(cr.getColumnIndex("circumIndex"));
						data.remoteId = getRemoteId(cr);				
						data.userGuid = cr.getInt(cr.getColumnIndex("userGuid"));
						data.timeStampInserted = cr.getInt(cr.getColumnIndex("timestampInserted"));
						data.timeStampModified = cr.getInt(cr.getColumnIndex("timestampModified"));			
						
						dataList.add(data);
					}
				} while(cr.moveToNext());
			}
		} catch (Exception ex) {
			UtilDBG.e("DBSpdCadSensor, get, Exception : " + ex.toString());
		} finally {
			if(cr != null) cr.close();
		}
		
		return dataList;
	}
	
	/**
	 * Both wrappers return -1 on a closed database, the same value db.insert returns on failure,
	 * so callers test one sentinel.
	 */
	public static long insertNewCSCSensor(SQLiteDatabase db, SpdCadSensorData sensor) {
		if(db.isOpen() == false) return -1;
		return DBSpdCadSensor.insertCSCSensor(db, sensor, 1);
	}
	
	public static long restoreCSCSensor(SQLiteDatabase db, SpdCadSensorData sensor) {
		if(db.isOpen() == false) return -1;
		return DBSpdCadSensor.insertCSCSensor(db, sensor, 0);
	}
	
	/**
	 * Has no isOpen check of its own; the two wrappers above perform it. A remoteId of -1 is
	 * omitted so the column stays NULL, and SQLite allows any number of NULLs in a UNIQUE column,
	 * so several unsynced sensors can coexist.
	 */
	public static long insertCSCSensor(SQLiteDatabase db, SpdCadSensorData sensor, int dirty) {
		UtilDBG.v("DBSpdCadSensor, insert - remoteId : " + sensor.remoteId);
		
		ContentValues cv = new ContentValues();
		cv.put("name", sensor.name);
		cv.put("uuid", sensor.uuid);
		cv.put("macAddress", sensor.macAddress);		
		cv.put("circum", sensor.circum);		
		cv.put("circumIndex", sensor.circumIndex);
		if(sensor.remoteId != -1) cv.put("remoteId", sensor.remoteId);
		cv.put("userGuid", sensor.userGuid);
		cv.put("timestampInserted", sensor.timeStampInserted);
		cv.put("timestampModified", sensor.timeStampModified);
		
		cv.put("is_Deleted", 0);
		cv.put("isDirty", dirty);
		
		return db.insert("DBSpdCadSensor", null, cv);
	}
	
	/**
	 * Matches with SQL =, which is case-sensitive under SQLite's default collation, whereas
	 * getCSCSensorData ignores case. Returns the number of rows removed, or 0 when closed.
	 */
	public static int deleteCSCSensorData(SQLiteDatabase db, String address) {
		if(db.isOpen() == false) return 0;
		
		return db.delete("DBSpdCadSensor", "macAddress" + "=?", new String[]{String.valueOf(address)});
	}
	
	/**
	 * Rewrites the descriptive fields and timestampModified of the row with sensor._id and sets
	 * isDirty to 1. remoteId, userGuid, timestampInserted and is_Deleted keep their stored values.
	 * Returns 1 on a match, or 0 if none matched or the database is closed.
	 */
	public static int updateCSCSensorData(SQLiteDatabase db, SpdCadSensorData sensor) {
		if(db.isOpen() == false) return 0;
		int updatedSensor;
		
		ContentValues cv = new ContentValues();
		cv.put("name", sensor.name);
		cv.put("uuid", sensor.uuid);
		cv.put("macAddress", sensor.macAddress);
		cv.put("circum", sensor.circum);		
		cv.put("circumIndex", sensor.circumIndex);		
		cv.put("timestampModified", sensor.timeStampModified);
		cv.put("isDirty", 1);
		
		updatedSensor = db.update("DBSpdCadSensor", cv, "_id" + "=" + sensor._id, null);
		
		return updatedSensor;
	}	
	
	/**
	 * Loads the whole table and compares MAC addresses in Java, so "aa:bb:cc:dd:ee:ff" finds a row
	 * stored as "AA:BB:CC:DD:EE:FF". Returns the first non-deleted match, or null when nothing
	 * matches or the database is closed.
	 */
	public static SpdCadSensorData getCSCSensorData(SQLiteDatabase db, String address) {
		if(db.isOpen() == false) return null;
		
		SpdCadSensorData data = null;
		
		Cursor cr = db.query(
				"DBSpdCadSensor", 
				PROJECTION, 
				null, 
				null, 
				null, 
				null, 
				null);
		try {
			if(cr.moveToFirst()) {
				do {
					int iDeleted = cr.getInt(cr.getColumnIndex("is_Deleted"));					
					if(iDeleted == 0){
						// A null address, or a row whose macAddress is NULL, makes this comparison
						// throw; the catch logs it and the method returns null.
						if(address.compareToIgnoreCase(cr.getString(cr.getColumnIndex("macAddress"))) == 0) {
							data = new SpdCadSensorData();
							data._id = cr.getLong(cr.getColumnIndex("_id"));
							data.name = cr.getString(cr.getColumnIndex("name"));				
							data.uuid = cr.getString(cr.getColumnIndex("uuid"));
							data.macAddress = cr.getString(cr.getColumnIndex("macAddress"));
							data.circum = cr.getInt(cr.getColumnIndex("circum"));
							data.circumIndex = cr.getInt(cr.getColumnIndex("circumIndex"));
							data.remoteId = getRemoteId(cr);
							data.userGuid = cr.getInt(cr.getColumnIndex("userGuid"));
							data.timeStampInserted = cr.getInt(cr.getColumnIndex("timestampInserted"));
							data.timeStampModified = cr.getInt(cr.getColumnIndex("timestampModified"));
							// Returning from inside try still runs the finally block, so the
							// cursor is closed on this path too.
							return data;
						}
					}
				} while(cr.moveToNext());
			}
		} catch (Exception ex) {
			UtilDBG.e("DBSpdCadSensor, get, Exception : " + ex.toString());
		} finally {
			if(cr != null) cr.close();
		}
		
		return data;
	}
}
