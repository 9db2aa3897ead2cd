/*
 * Stores the Facebook sign-in in a private preferences file of its own, so clearing it leaves
 * other stored settings alone. The token and user id are written together, while the main-account
 * flag is set on its own and reads back as false until it is set.
 */
package com.belrenor.cloud;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the Facebook token and user id, and whether Facebook is the account the user signed in with.
 */
public class FBAccessTokenKeeper {

	private static final String PREFERENCE_KEY = "com.belrenor.cloud.facebook";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_UID = "uid";
	private static final String KEY_MAIN_ACCOUNT = "is_main_account";

	public static void writeAccessToken(Context context, String token, String uid) {
		// Both values go into one edit, so a single commit writes the token and the uid together.
		getPreferences(context).edit().putString(KEY_TOKEN, token).putString(KEY_UID, uid).commit();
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
		// This also removes the main-account flag, so isMainAccount reads false afterwards.
		getPreferences(context).edit().clear().commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
	}
}
