package com.belrenor.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the Volley request queue, the auth token of the logged-in user and the stored account.
 */
public class MXWCloudWrapper {

	private static final String PREFERENCE_KEY = "com.belrenor.cloud.account";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_PASSWORD = "password";

	private static MXWCloudWrapper mInstance;
	private RequestQueue mRequestQueue;
	private String mAuthToken;

	private MXWCloudWrapper(Context context) {
		mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
	}

	public static synchronized MXWCloudWrapper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new MXWCloudWrapper(context);
		}
		return mInstance;
	}

	// The cloud's answers are never cached: requests to the same URL carry different bodies.
	public void addToVolleyRequestQueue(Request<?> request, String tag) {
		request.setTag(tag);
		request.setShouldCache(false);
		mRequestQueue.add(request);
	}

	// Null until a login succeeds.
	public String getAuthToken() { return mAuthToken; }

	public void setAuthToken(String authToken) { mAuthToken = authToken; }

	// Drops the stored account and the token, after a failed login or sign-up.
	public static void clear(Context context) {
		getPreferences(context).edit().clear().commit();
		getInstance(context).mAuthToken = null;
	}

	public static void writeUserAccount(Context context, String email, String password) {
		getPreferences(context).edit()
			.putString(KEY_EMAIL, email)
			.putString(KEY_PASSWORD, password)
			.commit();
	}

	public static String getEmail(Context context) {
		return getPreferences(context).getString(KEY_EMAIL, "");
	}

	public static String getPassword(Context context) {
		return getPreferences(context).getString(KEY_PASSWORD, "");
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
	}
}
