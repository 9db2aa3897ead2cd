/*
 * Holds a group rider's name and the map marker at their position.
 */
package com.talnovik.panobike;

import com.google.android.gms.maps.model.Marker;

public class RideGroupMember {
	public String msMemberName;
	public Marker mMarkerMemberPosition;
}
