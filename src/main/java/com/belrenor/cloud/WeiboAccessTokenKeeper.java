/*
 * Stores the Weibo sign-in in its own private preferences file. The uid, token and expiry are
 * written in one edit from an Oauth2AccessToken and are rebuilt into a new token object on read.
 * The main-account flag lives in the same file but is set apart from the token, and clear wipes
 * all of it.
 */
package com.belrenor.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo token, and whether Weibo is the account the user signed in with.
 */
public class WeiboAccessTokenKeeper {

	private static final String PREFERENCE_KEY = "com.belrenor.cloud.weibo";
	private static final String KEY_UID = "uid";
	private static final String KEY_TOKEN = "access_token";
	private static final String KEY_EXPIRES_TIME = "expires_time";
	private static final String KEY_MAIN_ACCOUNT = "is_main_account";

	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		getPreferences(context).edit()
			.putString(KEY_UID, token.getUid())
			.putString(KEY_TOKEN, token.getToken())
			.putLong(KEY_EXPIRES_TIME, token.getExpiresTime())
			.commit();
	}

	/**
	 * When nothing is stored, this returns a token with an empty uid, an empty token and an expiry
	 * of 0, not null.
	 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		SharedPreferences pref = getPreferences(context);
		Oauth2AccessToken token = new Oauth2AccessToken();
		token.setUid(pref.getString(KEY_UID, ""));
		token.setToken(pref.getString(KEY_TOKEN, ""));
		// The expiry is kept as the long that getExpiresTime gave when it was written.
		token.setExpiresTime(pref.getLong(KEY_EXPIRES_TIME, 0));
		return token;
	}

	// "" when there is none.
	public static String getUid(Context context) {
		return getPreferences(context).getString(KEY_UID, "");
	}

	public static boolean isMainAccount(Context context) {
		return getPreferences(context).getBoolean(KEY_MAIN_ACCOUNT, false);
	}

	public static void setIsMainAccount(Context context, boolean isMain) {
		getPreferences(context).edit().putBoolean(KEY_MAIN_ACCOUNT, isMain).commit();
	}

	public static void clear(Context context) {
		getPreferences(context).edit().clear().commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
	}
}
