/*
 * One indexed sample in a trip's value series, linked to a trip by id and holding a double or an
 * int.
 */
package com.talnovik.panobike.data;

import com.belrenor.cloud.BaseData;

public class TripValueData extends BaseData {
	public long _id;
	
	public long	tripId			= 0;
	public int index			= 0;
	public long local_tripId	= 0;
	public double doubleValue 	= 0;
	public int intValue			= 0;
	
	/**
	 * Exact, case-sensitive match against three table names. Any other name gives false, and a
	 * null name throws NullPointerException.
	 */
	public static boolean isDoubleValue(String tableName) {
		if(tableName.equals("DBAltitude") ||
			tableName.equals("DBSpeed") || 
			tableName.equals("DBDistance")) {
			return true;
		}
		return false;
	}
}
