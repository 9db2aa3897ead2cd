/*
 * Removes everything stored for one synced trip id: the trip row (by remoteId), its locations, and
 * seven value tables matched on tripId. The deletes run one after another, with no transaction
 * around them.
 */
package com.talnovik.panobike.data;

import android.database.sqlite.SQLiteDatabase;

public class LocalDBHandler {
	
	public static void deleteTripByTripId(SQLiteDatabase db, long tripId){
		
		DBTrip.deleteByRemoteId(db, tripId);
		DBLocation.deleteByTripId(db, tripId);
		DBValues.deleteByTripId(db, "DBAltitude", tripId);
		DBValues.deleteByTripId(db, "DBCadence", tripId);
		DBValues.deleteByTripId(db, "DBDistance", tripId);
		DBValues.deleteByTripId(db, "DBGrade", tripId);
		DBValues.deleteByTripId(db, "DBHeartRate", tripId);
		DBValues.deleteByTripId(db, "DBPower", tripId);
		DBValues.deleteByTripId(db, "DBSpeed", tripId);
	}
}
