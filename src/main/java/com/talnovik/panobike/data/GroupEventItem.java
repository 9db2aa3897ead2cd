/*
 * An event row, never a header: both section checks return false, which sets it apart from
 * EventSection.
 */
package com.talnovik.panobike.data;

public class GroupEventItem extends EventItem {

	public long remoteId;

	public long startUnixTime;
	public long endUnixTime;

	public String inviterName; 
	public boolean isAccepted; 

	@Override
	public boolean isInviteSection() {
		return false;
	}

	@Override
	public boolean isAcceptedSection() {
		return false;
	}

}
