package com.belrenor.util;

import android.content.Context;
import android.util.Log;

/**
 * Static logger of the app. Debug and verbose lines are written only in debuggable builds.
 */
public class UtilDBG {

	private static final String TAG = "PanoBike";
	private static boolean mIsDebuggable = false;
	private static Context mAppContext;

	public static void init(boolean debuggable, Context appCtx) {
		mIsDebuggable = debuggable;
		mAppContext = appCtx;
	}

	public static boolean isDebuggable() { return mIsDebuggable; }

	// The application context handed to init, for the other util classes.
	static Context getAppContext() { return mAppContext; }

	public static void d(String msg) {
		if (mIsDebuggable) Log.d(TAG, msg);
	}

	public static void v(String msg) {
		if (mIsDebuggable) Log.v(TAG, msg);
	}

	public static void i(String msg) { Log.i(TAG, msg); }

	public static void w(String msg) { Log.w(TAG, msg); }

	public static void e(String msg) { Log.e(TAG, msg); }

	// Logs the class and method that called it.
	public static void logMethod() {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		if (stack.length > 3) {
			d(stack[3].getClassName() + "." + stack[3].getMethodName());
		}
	}

	public static void logStackTrace() {
		d(Log.getStackTraceString(new Throwable()));
	}
}
