/*
 * One recorded position of a trip, linked both to the synced trip id and to the local trip row.
 */
package com.talnovik.panobike.data;

import com.belrenor.cloud.BaseData;

public class LocationData extends BaseData{
	
	public long _id;
	
	/* -- LatLng -- */
	public double latitude;
	public double longitude;	
	
	/* -- trip id -- */
	public long tripId;
	public long local_tripId;
	
	/* -- timestamp -- */
	public long timeStamp;		
}
