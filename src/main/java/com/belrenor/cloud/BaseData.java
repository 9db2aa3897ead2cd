package com.belrenor.cloud;

/**
 * The sync fields every record shares with the cloud. -1 means no server id or no cloud user.
 */
public class BaseData {

	public long remoteId = -1L;
	public long userGuid = -1L;
	public long timeStampInserted;
	public long timeStampModified;
	public int isDeleted;
	public int isDirty;
}
