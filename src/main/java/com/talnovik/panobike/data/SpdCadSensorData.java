/*
 * Identity of one speed and cadence sensor, plus two int settings named circum and circumIndex;
 * its text fields start empty, not null.
 */
package com.talnovik.panobike.data;

import com.belrenor.cloud.BaseData;

public class SpdCadSensorData extends BaseData {
	
	public long _id;
	public String name ;			// device name
	public String uuid;				// uuid
	public String macAddress;		// mac address
	
	public int circum;
	public int circumIndex;
	
	public SpdCadSensorData() {
		name = "";
		uuid = "";
		macAddress = "";
	}
}
