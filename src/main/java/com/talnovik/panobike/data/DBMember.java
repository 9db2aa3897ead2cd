/*
 * Keeps the app user's profile as a single row in the DBMember table, addressed everywhere by _id
 * 1. saveUserData and updateUnit update that row and fall back to an insert when no row matched.
 * getPrimaryUserData reads the row into a MemberData, and syncCloudCompleted records the server id
 * and clears isDirty. saveUserData and syncCloudCompleted also stamp the passed PrimaryUser's
 * timestamps with the current Unix time as a side effect.
 */
package com.talnovik.panobike.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrenor.util.UtilTime;

public class DBMember {
	private static String COLUMN_PHOTO_RAW = "photo_raw";
	private static final String[] PROJECTION = new String[]{			
		"_id",
		"firstname",	
		"lastname",	
		"photoUrl",
		"email",
		"sex",
		"birthday",
		"isMetric",
		"height",
		"weight",
		"userGuid",
		"remoteId",
		"timestampInserted",
		"timestampModified",
		COLUMN_PHOTO_RAW
	};
	
	/**
	 * Unlike DBLocation.createTable, this has no isOpen check. isMetric, height and weight default
	 * to 0 when an insert omits them, as updateUnit's insert does.
	 */
	public static void createTable(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("create table ")
		.append("DBMember")
		.append(" (")
		.append("_id")
		.append(" INTEGER PRIMARY KEY NOT NULL")
		.append(", ")
		.append("firstname")
		.append(" TEXT")
		.append(",")
		.append("lastname")
		.append(" TEXT")
		.append(",")
		.append("photoUrl")
		.append(" TEXT")
		.append(",")
		.append("email")
		.append(" TEXT")
		.append(",")
		.append("sex")
		.append(" INTEGER")
		.append(",")
		.append("birthday") // unix time
		.append(" INTEGER")
		.append(",")
		.append("isMetric") // 0 : mile, 1 : km
		.append(" INTEGER DEFAULT 0")
		.append(",")
		.append("height") // 身高 (cm)
		.append(" INTEGER DEFAULT 0")
		.append(",")
		.append("weight") // 體重 (kg)		
		.append(" INTEGER DEFAULT 0")
		.append(",")
		.append(COLUMN_PHOTO_RAW)
		.append(" BLOB")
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
	 * Reads row _id 1 with no isOpen check. If that row is absent, moveToFirst leaves the cursor
	 * before the first row, the first getter throws, and the empty catch absorbs it. The caller
	 * then gets a MemberData holding only its constructor defaults; a failure partway through
	 * keeps the fields read so far.
	 */
	public static MemberData getPrimaryUserData(SQLiteDatabase db) {
		MemberData member = new MemberData();
		Cursor cr = db.query(
				"DBMember", 
				PROJECTION, 
				"_id" + "=1", 
				null, 
				null, 
				null, 
				null);
		try {
			cr.moveToFirst();
			member.firstName = cr.getString(cr.getColumnIndex("firstname"));
			member.lastName = cr.getString(cr.getColumnIndex("lastname"));
			member.photo_url = cr.getString(cr.getColumnIndex("photoUrl"));
			member.photo_raw = cr.getBlob(cr.getColumnIndex(COLUMN_PHOTO_RAW));
			member.email = cr.getString(cr.getColumnIndex("email"));
			member.sex = cr.getInt(cr.getColumnIndex("sex"));
			member.birthday = cr.getLong(cr.getColumnIndex("birthday"));
			member.isMetric = cr.getInt(cr.getColumnIndex("isMetric"));
			member.heightInCM = cr.getFloat(cr.getColumnIndex("height"));
			member.weightInKG = cr.getFloat(cr.getColumnIndex("weight"));
			member.userGuid = cr.getLong(cr.getColumnIndex("userGuid"));
			// The unit text is derived from isMetric rather than stored: a value equal to
			// MemberData.METRIC gives "km", and any other value gives "mile".
			member.unit = member.isMetric == MemberData.METRIC ? "km" : "mile";
			
			member.remoteId = cr.getLong(cr.getColumnIndex("remoteId"));

			member.timeStampInserted = cr.getLong(cr.getColumnIndex("timestampInserted"));
			member.timeStampModified = cr.getLong(cr.getColumnIndex("timestampModified"));			
		} catch (Exception ex) {
		} finally {
			if(cr != null) cr.close();
		}
		
		return member;
	}
	
	/**
	 * Writes every profile field, marks the row dirty and stamps timestampModified;
	 * timestampInserted is set only on the insert path, when no _id 1 row matched. In an empty
	 * table SQLite gives the inserted row rowid 1, which is the row every other method targets.
	 */
	public static void saveUserData(SQLiteDatabase db, PrimaryUser user) {
		user.timeStampModified = UtilTime.currentUnixTime();
		
		ContentValues cv = new ContentValues();
		cv.put("firstname", user.firstName);
		cv.put("lastname", user.lastName);
		cv.put("photoUrl", user.photo_url);
		cv.put(COLUMN_PHOTO_RAW, user.photo_raw);
		cv.put("email", user.email);
		cv.put("sex", user.sex);
		cv.put("birthday", user.birthday);
		cv.put("height", user.heightInCM);
		cv.put("weight", user.weightInKG);
		cv.put("isMetric", user.isMetric);
		// A remoteId of -1 is left out, so the UNIQUE column keeps its stored value on update, or
		// stays NULL on insert.
		if(user.remoteId != -1) cv.put("remoteId", user.remoteId);
		cv.put("userGuid", user.userGuid);
		
		cv.put("timestampModified", user.timeStampModified);
		cv.put("is_Deleted", 0);
		cv.put("isDirty", 1);
		
		int rows = db.update("DBMember", cv, "_id=1", null);
		if(rows == 0) {
			user.timeStampInserted = user.timeStampModified;
			cv.put("timestampInserted", user.timeStampInserted);
			db.insert("DBMember", null, cv);
		}
	}
	
	/**
	 * Changes only the unit flag. If no profile row exists, it inserts a row holding just
	 * isMetric, so height and weight take their 0 defaults while the text columns and isDirty stay
	 * NULL.
	 */
	public static void updateUnit(SQLiteDatabase db, int isMetric) {		
		ContentValues cv = new ContentValues();		
		cv.put("isMetric", isMetric);			
		
		int rows = db.update("DBMember", cv, "_id=1", null);
		if(rows == 0) {
			db.insert("DBMember", null, cv);
		}
	}
	
	/**
	 * Unlike saveUserData, this writes remoteId even when it is -1, and it changes nothing if row
	 * _id 1 is missing.
	 */
	public static void syncCloudCompleted(SQLiteDatabase db, PrimaryUser user) {		
		user.timeStampModified = UtilTime.currentUnixTime();
		
		ContentValues cv = new ContentValues();		
		cv.put("remoteId", user.remoteId);
		cv.put("timestampModified", user.timeStampModified);
		cv.put("isDirty", 0);
		
		db.update("DBMember", cv, "_id=1", null);
	}
}
