/*
 * Stores bike computer settings (BikeComData) in the SQLite table DBBikeCom, together with
 * remoteId, userGuid, timestamps and the is_Deleted and isDirty flags. createTable must run before
 * the other methods. Reads skip rows flagged deleted. New inserts and updates set isDirty to 1,
 * while restores set it to 0. Deletion removes rows outright by MAC address.
 */
package com.talnovik.panobike.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.belrenor.cloud.DBSync;
import com.belrenor.util.UtilDBG;

import java.util.ArrayList;

public class DBBikeCom extends DBSync {

    /**
     * Columns fetched by getBCDataList. Values are looked up by name through getColumnIndex, so
     * order does not matter here, but each name must exist in the table.
     */
    private static final String[] PROJECTION = new String[] {
        BaseColumns._ID,
        "uuid",
        "macAddress",
        "currentTripRecordIndex",
        "odoInMeter",
        "artInSec",
        "bike1Circum",
        "bike2Circum",
        "isMetric",
        "is24Hr",
        "heartRateZone",
        "cadenceZone",
        "remoteId",
        "userGuid",
        "timestampInserted",
        "timestampModified",
        "is_Deleted",
        "isDirty",
    };

    /**
     * remoteId is UNIQUE, so two rows cannot share a remote id, while rows that leave it NULL can
     * coexist under SQLite's rules.
     */
    public static void createTable(SQLiteDatabase db) {

        db.execSQL("create table DBBikeCom (_id INTEGER PRIMARY KEY NOT NULL, "
            + "uuid TEXT" + ","
            + "macAddress TEXT" + ","
            + "currentTripRecordIndex INTEGER" + ","
            + "odoInMeter INTEGER" + ","
            + "artInSec INTEGER" + ","
            + "bike1Circum REAL" + ","
            + "bike2Circum REAL" + ","

            + "isMetric INTEGER" + ","
            + "is24Hr INTEGER" + ","

            + "heartRateZone INTEGER" + ","
            + "cadenceZone INTEGER" + ","

            + "remoteId INTEGER UNIQUE" + ","
            + "userGuid INTEGER" + ","
            + "timestampInserted INTEGER" + ","
            + "timestampModified INTEGER" + ","
            + "is_Deleted" + " INTEGER" + ","
            + "isDirty" + " INTEGER" + ")");
    }

    /**
     * Returns null if the database is closed; otherwise returns a list that is empty when no live
     * rows exist.
     */
    public static ArrayList<BikeComData> getBCDataList(SQLiteDatabase db) {

        if (!db.isOpen()) return null;

        ArrayList<BikeComData> valueList = new ArrayList<BikeComData>();

        Cursor cr = db.query("DBBikeCom", PROJECTION, null, null, null, null, null);
        try {
            BikeComData bcData;
            if (cr.moveToFirst()) {
                do {
                    // Any nonzero is_Deleted counts as deleted.
                    boolean isDeleted = cr.getInt(cr.getColumnIndex("is_Deleted")) == 0 ? false
                        : true;

                    if (isDeleted) {
                        // In a do-while, continue jumps to the moveToNext condition, so the loop
                        // still advances past the skipped row.
                        continue;
                    }

                    bcData = new BikeComData();
                    bcData._id = cr.getLong(cr.getColumnIndex(BaseColumns._ID));
                    bcData.uuid = cr.getString(cr.getColumnIndex("uuid"));
                    bcData.macAddress = cr.getString(cr.getColumnIndex("macAddress"));

                    bcData.currentTripRecordIndex = cr.getInt(cr
                        .getColumnIndex("currentTripRecordIndex"));

                    bcData.odoInMeter = cr.getInt(cr.getColumnIndex("odoInMeter"));
                    bcData.artInSec = cr.getInt(cr.getColumnIndex("artInSec"));
                    bcData.bike1Circum = cr.getFloat(cr.getColumnIndex("bike1Circum"));
                    bcData.bike2Circum = cr.getFloat(cr.getColumnIndex("bike2Circum"));
                    bcData.isMetric = cr.getInt(cr.getColumnIndex("isMetric"));
                    bcData.is24Hr = cr.getInt(cr.getColumnIndex("is24Hr"));

                    bcData.heartRateZone = cr.getInt(cr.getColumnIndex("heartRateZone"));
                    bcData.cadenceZone = cr.getInt(cr.getColumnIndex("cadenceZone"));

                    bcData.remoteId = getRemoteId(cr);
                    bcData.userGuid = cr.getInt(cr.getColumnIndex("userGuid"));
                    bcData.timeStampInserted = cr.getInt(cr.getColumnIndex("timestampInserted"));
                    bcData.timeStampModified = cr.getInt(cr.getColumnIndex("timestampModified"));
                    valueList.add(bcData);
                } while (cr.moveToNext());
            }
        } catch (Exception ex) {
            // The caller then receives the rows read before the error, with no error signalled.
            UtilDBG.e("DBBikeCom, get, Exception : " + ex.toString());
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return valueList;
    }

    /**
     * New local records are written with isDirty 1. Returns the new row id, or -1 if the database
     * is closed or the insert fails.
     */
    public static long insertNewBC(SQLiteDatabase db, BikeComData hrmData) {
        if (!db.isOpen()) return -1;

        return insertBCSensor(db, hrmData, 1);
    }

    /**
     * Same as insertNewBC but with isDirty 0, so the stored row starts clean.
     */
    public static long restoreBC(SQLiteDatabase db, BikeComData hrmData) {
        if (!db.isOpen()) return -1;

        return insertBCSensor(db, hrmData, 0);
    }

    /**
     * Public and without an isOpen check, unlike its two wrappers. Every insert starts with
     * is_Deleted 0.
     */
    public static long insertBCSensor(SQLiteDatabase db, BikeComData bcData, int isDirty) {

        UtilDBG.v("DBBikeCom, insert - remoteId : " + bcData.remoteId);

        ContentValues cv = new ContentValues();

        cv.put("uuid", bcData.uuid);
        cv.put("macAddress", bcData.macAddress);
        cv.put("currentTripRecordIndex", bcData.currentTripRecordIndex);
        cv.put("odoInMeter", bcData.odoInMeter);
        cv.put("artInSec", bcData.artInSec);
        cv.put("bike1Circum", bcData.bike1Circum);
        cv.put("bike2Circum", bcData.bike2Circum);
        cv.put("isMetric", bcData.isMetric);
        cv.put("is24Hr", bcData.is24Hr);
        cv.put("heartRateZone", bcData.heartRateZone);
        cv.put("cadenceZone", bcData.cadenceZone);

        // -1 marks a record without a remote id
        if (bcData.remoteId != -1L) {
            // Leaving remoteId out stores NULL, which the UNIQUE constraint allows on many rows. A
            // duplicate non-NULL remoteId makes db.insert return -1.
            cv.put("remoteId", bcData.remoteId);
        }
        cv.put("userGuid", bcData.userGuid);
        cv.put("timestampInserted", bcData.timeStampInserted);
        cv.put("timestampModified", bcData.timeStampModified);
        cv.put("is_Deleted", 0);
        cv.put("isDirty", isDirty);

        return db.insert("DBBikeCom", null, cv);
    }

    /**
     * Removes every row with that MAC address, not just one, and returns the count. A null address
     * becomes the string "null" through String.valueOf, so it matches only that literal.
     */
    public static int deleteBCData(SQLiteDatabase db, String macAddress) {
        if (!db.isOpen()) return 0;

        return db.delete("DBBikeCom", "macAddress=?", new String[] { String.valueOf(macAddress) });
    }

    /**
     * Matches by _id, so bcData must come from getBCDataList or carry the id returned by an
     * insert. remoteId, userGuid, timestampInserted and is_Deleted are left unchanged. Returns the
     * number of rows changed: 0 if the database is closed or no row has that id.
     */
    public static int updateBCData(SQLiteDatabase db, BikeComData bcData) {
        if (!db.isOpen()) return 0;

        ContentValues cv = new ContentValues();

        cv.put("uuid", bcData.uuid);
        cv.put("macAddress", bcData.macAddress);
        cv.put("currentTripRecordIndex", bcData.currentTripRecordIndex);
        cv.put("odoInMeter", bcData.odoInMeter);
        cv.put("artInSec", bcData.artInSec);
        cv.put("bike1Circum", bcData.bike1Circum);
        cv.put("bike2Circum", bcData.bike2Circum);
        cv.put("isMetric", bcData.isMetric);
        cv.put("is24Hr", bcData.is24Hr);
        cv.put("heartRateZone", bcData.heartRateZone);
        cv.put("cadenceZone", bcData.cadenceZone);

        cv.put("timestampModified", bcData.timeStampModified);
        // Marks the row as changed locally, the same flag insertNewBC sets.
        cv.put("isDirty", 1);

        return db.update("DBBikeCom", cv, BaseColumns._ID + "=" + bcData._id, null);
    }
}
