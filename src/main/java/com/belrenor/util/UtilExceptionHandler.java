package com.belrenor.util;

import android.util.Log;

/**
 * Logs an uncaught exception with the app version, then hands it to the handler that was in place.
 */
public class UtilExceptionHandler implements Thread.UncaughtExceptionHandler {

	private String mVersionName;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	public UtilExceptionHandler(String versionName) {
		mVersionName = versionName;
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		UtilDBG.e("Uncaught exception, version " + mVersionName + ": " + Log.getStackTraceString(ex));
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
