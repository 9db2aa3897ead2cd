/*
 * Defines the DBPowerSensor table, holding a name, uuid and MAC address per sensor. It also
 * carries the remoteId, userGuid, timestamp, is_Deleted and isDirty columns the other tables use
 * for sync state.
 */
package com.talnovik.panobike.data;

import android.database.sqlite.SQLiteDatabase;

public class DBPowerSensor {

	private static final String[] PROJECTION = new String[]{			
		"_id",
		"name",
		"uuid",
		"macAddress"
	};
	
	/**
	 * Runs with no isOpen check and no IF NOT EXISTS, so execSQL throws if the table already
	 * exists.
	 */
	public static void createTable(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("create table ")
		.append("DBPowerSensor")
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
	
}
