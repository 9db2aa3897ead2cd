package com.belrenor.cloud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrenor.util.UtilTime;

/**
 * Base of the tables that sync with the cloud.
 */
public class DBSync {

	/**
	 * Stores the remote id of a synced row and marks it as no longer dirty.
	 */
	public static void syncCloudCompleted(SQLiteDatabase db, String table, long _id, long remoteId) {
		ContentValues cv = new ContentValues();
		cv.put(MXWDBUtils.COLUMN_REMOTE_ID, remoteId);
		cv.put(MXWDBUtils.COLUMN_TIME_MODIFIED, UtilTime.currentUnixTime());
		cv.put(MXWDBUtils.COLUMN_IS_DIRTY, 0);

		if (db.isOpen()) {
			db.update(table, cv, MXWDBUtils._ID + "=?", new String[] { String.valueOf(_id) });
		}
	}

	/**
	 * The remote id of the cursor's row. NULL marks a record without one, which is -1 here as on
	 * insert.
	 */
	public static long getRemoteId(Cursor cr) {
		int index = cr.getColumnIndex(MXWDBUtils.COLUMN_REMOTE_ID);
		return cr.isNull(index) ? -1 : cr.getInt(index);
	}
}
