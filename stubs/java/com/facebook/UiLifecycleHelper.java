// Stand-in for the Facebook SDK 3.x UiLifecycleHelper: while its host lives, its callback hears of
// the active session's state changes.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

	private final Activity mActivity;
	private final Session.StatusCallback mCallback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		mActivity = activity;
		mCallback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (mCallback != null) Session.sHelperCallbacks.add(mCallback);
	}

	public void onResume() {}

	public void onStop() {}

	public void onSaveInstanceState(Bundle outState) {}

	public void onDestroy() { Session.sHelperCallbacks.remove(mCallback); }

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session != null) session.onActivityResult(mActivity, requestCode, resultCode, data);
	}
}
