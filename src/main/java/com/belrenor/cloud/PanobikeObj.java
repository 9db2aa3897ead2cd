package com.belrenor.cloud;

import android.content.Context;

/**
 * A record of one of the app's own tables (DBMember, DBHeartRateSensor, DBSpdCadSensor), saved to
 * and restored from the cloud.
 */
public class PanobikeObj extends MXWObject {

	public PanobikeObj(Context context, String table) {
		super(context, table);
	}

	// The JSON is sent as it is; its free-text values are encoded by the callers.
	@Override
	protected String getSavePayload() {
		return "method=panobike.save&table=" + mTable + getAuthParams() + "&json=" + getJSONObject().toString();
	}

	@Override
	protected String getRestorePayload(long userGuid) {
		return "method=panobike.restore&table=" + mTable + "&userGuid=" + userGuid + getAuthParams();
	}

	private String getAuthParams() {
		return "&api_key=" + CloudAPI.API_KEY + "&auth_token=" + MXWCloudWrapper.getInstance(mContext).getAuthToken();
	}
}
