// Stand-in for the Facebook SDK 3.x Session, a sign-in service: no network. Opening a session signs
// in the local account of social_accounts.properties; state changes reach the callbacks from the
// main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import stubs.LocalAccounts;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session sActiveSession;
	// The callbacks of the live UiLifecycleHelpers, which hear of the active session.
	static final List<StatusCallback> sHelperCallbacks = new ArrayList<>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<StatusCallback> mCallbacks = new ArrayList<>();
	private SessionState mState = SessionState.CREATED;
	private String mAccessToken;
	private List<String> mPermissions = new ArrayList<>();

	public Session(Context context) {}

	public static Session getActiveSession() { return sActiveSession; }

	public static void setActiveSession(Session session) { sActiveSession = session; }

	/**
	 * allowLoginUI is ignored: sign-in goes to the local account either way, unlike the Facebook
	 * SDK, which opens only a cached token when it is false.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public boolean isOpened() { return mState.isOpened(); }

	public boolean isClosed() { return mState.isClosed(); }

	public SessionState getState() { return mState; }

	public String getAccessToken() { return mAccessToken; }

	public List<String> getPermissions() { return new ArrayList<>(mPermissions); }

	public void addCallback(StatusCallback callback) { mCallbacks.add(callback); }

	public void removeCallback(StatusCallback callback) { mCallbacks.remove(callback); }

	public void openForRead(OpenRequest request) {
		if (request.mCallback != null) addCallback(request.mCallback);
		mPermissions = new ArrayList<>(request.mPermissions);
		String token = LocalAccounts.get("facebook.token");
		if (token != null) {
			mAccessToken = token;
			changeState(SessionState.OPENED, null);
		} else {
			changeState(SessionState.CLOSED_LOGIN_FAILED, new FacebookAuthorizationException("no local account"));
		}
	}

	/**
	 * Grants every asked permission without a prompt, unlike the Facebook SDK, which asks the
	 * user.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		mPermissions.addAll(request.mPermissions);
		changeState(SessionState.OPENED_TOKEN_UPDATED, null);
	}

	public void closeAndClearTokenInformation() {
		mAccessToken = null;
		mPermissions.clear();
		changeState(SessionState.CLOSED, null);
	}

	/**
	 * Always returns false and ignores the result, unlike the Facebook SDK, which completes a
	 * login from it.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { return false; }

	private void changeState(final SessionState state, final Exception exception) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mState = state;
				List<StatusCallback> callbacks = new ArrayList<>(mCallbacks);
				if (Session.this == sActiveSession) callbacks.addAll(sHelperCallbacks);
				for (StatusCallback callback : callbacks) {
					callback.call(Session.this, state, exception);
				}
			}
		});
	}

	public static class OpenRequest {
		private StatusCallback mCallback;
		private List<String> mPermissions = new ArrayList<>();

		public OpenRequest(Activity activity) {}

		public OpenRequest setPermissions(List<String> permissions) {
			mPermissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) { return this; }
	}

	public static class NewPermissionsRequest {
		private final List<String> mPermissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) { mPermissions = permissions; }
	}
}
