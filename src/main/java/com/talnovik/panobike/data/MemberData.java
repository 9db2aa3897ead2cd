/*
 * Profile fields of a user with defaults already set: male, 170 cm, 60 kg, metric, unit "km". sex
 * and isMetric hold the int constants declared here, and unit is a separate string.
 */
package com.talnovik.panobike.data;

import com.belrenor.cloud.BaseData;

public class MemberData extends BaseData {
		
	/* == static values == */
	public static final int MALE = 0;
	public static final int FEMALE = 1;
	/**
	 * IMPERIAL and METRIC are the values for isMetric, while MALE and FEMALE are for sex.
	 */
	public static final int IMPERIAL = 0;
	public static final int METRIC = 1;
		
	/* == member data == */
	public String photo_url = Constant.INVALID_STRING;
	public byte[] photo_raw = null;
	public String firstName = "";
	public String lastName = "";
	public String email = "";
	public long birthday = -1;
	public int sex	= MALE;			// male/female
	public float heightInCM = 170.0f;
	public float weightInKG = 60.0f;
	public String unit = "km";
	public int isMetric = METRIC;		// imperial/metric	
}
