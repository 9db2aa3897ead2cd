// Stand-in for Google Play services' ConnectionResult: only the members the app calls.
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;

	private final int mErrorCode;

	public ConnectionResult(int errorCode) { mErrorCode = errorCode; }

	public int getErrorCode() { return mErrorCode; }
}
