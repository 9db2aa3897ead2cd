/*
 * Stores heart rate sensors (HeartRateSensorData) in the SQLite table DBHeartRateSensor, with
 * name, uuid and MAC address plus remoteId, userGuid, timestamps and the is_Deleted and isDirty
 * flags. Reads skip rows flagged deleted. New inserts and updates set isDirty to 1, while restores
 * set it to 0. Deletes remove rows outright by MAC address.
 */
package com.talnovik.panobike.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.belrenor.cloud.DBSync;
import com.belrenor.util.UtilDBG;

import java.util.ArrayList;

public class DBHeartRateSensor extends DBSync {

    /**
     * Values are looked up by name via getColumnIndex, so order is free, but each name must match
     * a column created in createTable.
     */
    private static final String[] PROJECTION = new String[] {
        BaseColumns._ID,
        "name",
        "uuid",
        "macAddress",
        "remoteId",
        "userGuid",
        "timestampInserted",
        "timestampModified",
        "is_Deleted",
        "isDirty",
    };

    public static void createTable(SQLiteDatabase db) {

        db.execSQL("create table DBHeartRateSensor (_id INTEGER PRIMARY KEY NOT NULL, "
            + "name TEXT" + ","
            + "uuid TEXT" + ","
            + "macAddress TEXT" + ","

            + "remoteId INTEGER UNIQUE" + ","
            + "userGuid INTEGER" + ","
            + "timestampInserted INTEGER" + ","
            + "timestampModified INTEGER" + ","
            + "is_Deleted" + " INTEGER" + ","
            + "isDirty" + " INTEGER" + ")");
    }

    /**
     * Returns null when the database is closed; otherwise returns only rows with is_Deleted 0. Any
     * exception is logged, and the rows read so far are returned.
     */
    public static ArrayList<HeartRateSensorData> getHRMSensorDataList(SQLiteDatabase db) {

        if (!db.isOpen()) return null;

        ArrayList<HeartRateSensorData> valueList = new ArrayList<HeartRateSensorData>();

        Cursor cr = db.query("DBHeartRateSensor", PROJECTION, null, null, null, null, null);
        try {
            HeartRateSensorData hrmData;
            if (cr.moveToFirst()) {
                do {
                    boolean isDeleted = cr.getInt(cr.getColumnIndex("is_Deleted")) == 0 ? false
                        : true;

                    if (isDeleted) {
                        // continue in a do-while still evaluates moveToNext, so skipping a deleted
                        // row does not stall the loop.
                        continue;
                    }

                    hrmData = new HeartRateSensorData();
                    hrmData._id = cr.getLong(cr.getColumnIndex(BaseColumns._ID));
                    hrmData.name = cr.getString(cr.getColumnIndex("name"));
                    hrmData.uuid = cr.getString(cr.getColumnIndex("uuid"));
                    hrmData.macAddress = cr.getString(cr.getColumnIndex("macAddress"));

                    hrmData.remoteId = getRemoteId(cr);
                    hrmData.userGuid = cr.getInt(cr.getColumnIndex("userGuid"));
                    hrmData.timeStampInserted = cr.getInt(cr.getColumnIndex("timestampInserted"));
                    hrmData.timeStampModified = cr.getInt(cr.getColumnIndex("timestampModified"));
                    valueList.add(hrmData);
                } while (cr.moveToNext());
            }
        } catch (Exception ex) {
            UtilDBG.e("DBHeartRateSensor, get, Exception : " + ex.toString());
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return valueList;
    }

    /**
     * Returns the new row id, or -1 if the database is closed or the insert fails, for example on
     * a duplicate remoteId.
     */
    public static long insertNewHRMSensor(SQLiteDatabase db, HeartRateSensorData hrmData) {
        if (!db.isOpen()) return -1;

        return insertHRMSensor(db, hrmData, 1);
    }

    /**
     * Writes isDirty 0 instead of 1; otherwise identical to insertNewHRMSensor.
     */
    public static long restoreHRMSensor(SQLiteDatabase db, HeartRateSensorData hrmData) {
        if (!db.isOpen()) return -1;

        return insertHRMSensor(db, hrmData, 0);
    }

    private static long insertHRMSensor(SQLiteDatabase db, HeartRateSensorData hrmData, int isDirty) {

        UtilDBG.v("DBHeartRateSensor, insert - remoteId : " + hrmData.remoteId);

        ContentValues cv = new ContentValues();

        cv.put("name", hrmData.name);
        cv.put("uuid", hrmData.uuid);
        cv.put("macAddress", hrmData.macAddress);

        // -1 marks a record without a remote id
        if (hrmData.remoteId != -1L) {
            // Set only when the remote id is known. Otherwise the column stays NULL, and SQLite
            // lets many NULLs share a UNIQUE column.
            cv.put("remoteId", hrmData.remoteId);
        }
        cv.put("userGuid", hrmData.userGuid);
        cv.put("timestampInserted", hrmData.timeStampInserted);
        cv.put("timestampModified", hrmData.timeStampModified);
        cv.put("is_Deleted", 0);
        cv.put("isDirty", isDirty);

        return db.insert("DBHeartRateSensor", null, cv);
    }

    /**
     * Removes every row with that MAC address outright rather than setting is_Deleted, and returns
     * how many were removed. Returns 0 if the database is closed.
     */
    public static int deleteHRMSensorData(SQLiteDatabase db, String macAddress) {
        if (!db.isOpen()) return 0;

        return db.delete("DBHeartRateSensor", "macAddress=?", new String[] { String.valueOf(macAddress) });
    }

    /**
     * Updates, by _id, only the name, uuid, MAC address and modified time, then flags the row
     * dirty. Returns 0 if the database is closed or no row has that id.
     */
    public static int updateHRMSensorData(SQLiteDatabase db, HeartRateSensorData hrmData) {
        if (!db.isOpen()) return 0;

        ContentValues cv = new ContentValues();

        cv.put("name", hrmData.name);
        cv.put("uuid", hrmData.uuid);
        cv.put("macAddress", hrmData.macAddress);
        cv.put("timestampModified", hrmData.timeStampModified);
        cv.put("isDirty", 1);

        return db.update("DBHeartRateSensor", cv, BaseColumns._ID + "=" + hrmData._id, null);
    }
}
