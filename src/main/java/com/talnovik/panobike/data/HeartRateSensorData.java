/*
 * Holds one heart-rate sensor's identity; the constructor starts its text fields as empty strings
 * rather than null.
 */
package com.talnovik.panobike.data;

import com.belrenor.cloud.BaseData;

public class HeartRateSensorData extends BaseData {
	
	public long _id;
	public String name ;			// device name
	public String uuid;				// uuid
	public String macAddress;		// mac address
	
	public HeartRateSensorData(){
		name = "";
		uuid = "";
		macAddress = "";
	}
}
