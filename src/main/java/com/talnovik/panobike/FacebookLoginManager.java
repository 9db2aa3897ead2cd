/*
 * Wraps the Facebook SDK Session API to check login state, log out, and open a read session with a
 * fixed set of profile permissions. The session methods are static and act on the SDK's single
 * active session. The instance part is a lazily created singleton that holds an activity and a
 * profile listener, both cleared by releaseInstance. login needs an Activity as its context,
 * because the open request casts it to one.
 */
package com.talnovik.panobike;

import android.app.Activity;
import android.content.Context;

import com.facebook.Session;
import com.facebook.SessionState;
import com.belrenor.util.UtilDBG;

import java.util.ArrayList;
import java.util.List;

public class FacebookLoginManager {

	private Activity mActivity;
	private static FacebookLoginManager mManager;
	private onFacebookProfileCallback mListener;

	public static interface onFacebookProfileCallback {
		public void onFbProfileGot(String id, String name, String zone,
				String gender, long birthday, int height, byte[] BlobPhoto);
	}

	public void setOnFacebookProfileCallback(onFacebookProfileCallback listener) {
		mListener = listener;
	}

	private FacebookLoginManager(final Activity activity) {
		mActivity = activity;
	}

	/**
	 * The activity from the first call is kept; later calls get the same instance and their
	 * activity is ignored until releaseInstance runs.
	 */
	public static synchronized FacebookLoginManager getInstance(
			Activity activity) {
		if (mManager == null) {
			mManager = new FacebookLoginManager(activity);
		}
		return mManager;
	}

	/**
	 * Only clears the singleton reference and the listener; the next getInstance builds a fresh
	 * manager.
	 */
	public void releaseInstance() {
		mManager = null;
		mListener = null;
	}

	public static boolean isFBLogined() {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * With no active session, a new one is made active only so its cached token can be cleared; in
	 * every case the active session ends up null.
	 */
	public static void logout(Context context) {
		Session session = Session.getActiveSession();
		if (session != null) {
			if (!session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
		} else {
			session = new Session(context);
			Session.setActiveSession(session);
			session.closeAndClearTokenInformation();
		}
		Session.setActiveSession(null);
	}

	public static Session login(Context context, Session.StatusCallback callback) {
		List<String> permission = new ArrayList<String>();
		permission.add("email");
		permission.add("user_birthday");
		permission.add("user_hometown");
		permission.add("user_location");
		return openActiveSession(context, true, permission, callback);
	}

	private static Session openActiveSession(Context context,
			boolean allowLoginUI, List<String> permissions,
			Session.StatusCallback callback) {
		Session.OpenRequest openRequest = new Session.OpenRequest((Activity) context)
				.setPermissions(permissions).setCallback(callback);
		Session session = Session.getActiveSession();
		// Only a new session can be opened, so an open one, or one a failed or cancelled login
		// has closed, gives way to a new session.
		if (session == null || session.isOpened() || session.isClosed()) {
			session = new Session(context);
			Session.setActiveSession(session);
		}

		UtilDBG.d("[MORGAN] openActiveSession - Session State : "
				+ session.getState() + ", openRequest = " + openRequest);

		// login always passes true for allowLoginUI, so it always opens a session; null is
		// returned only when the UI is not allowed and no cached token was loaded.
		if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())
				|| allowLoginUI) {
			UtilDBG.d("[MORGAN] openActiveSession - isOpened() : "
					+ session.isOpened());
			Session.setActiveSession(session);
			session.openForRead(openRequest);
			return session;
		}
		return null;
	}

}
