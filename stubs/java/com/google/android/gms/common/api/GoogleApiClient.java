// Stand-in for Google Play services' GoogleApiClient: connecting succeeds on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final Context mContext;
	private ConnectionCallbacks mCallbacks;
	private boolean mConnected;

	private GoogleApiClient(Context context) { mContext = context; }

	public Context getContext() { return mContext; }

	/**
	 * Connecting always succeeds here, with a null hint, on the main thread.
	 */
	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mConnected = true;
				if (mCallbacks != null) mCallbacks.onConnected(null);
			}
		});
	}

	public boolean isConnected() { return mConnected; }

	public void disconnect() { mConnected = false; }

	public static class Builder {
		private final GoogleApiClient mClient;

		public Builder(Context context) { mClient = new GoogleApiClient(context); }

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mClient.mCallbacks = callbacks;
			return this;
		}

		/**
		 * The listener is dropped: connecting here never fails.
		 */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { return this; }

		public Builder addApi(Object api) { return this; }

		public GoogleApiClient build() { return mClient; }
	}
}
