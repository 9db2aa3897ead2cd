/*
 * Measures time from a mark taken at construction. check returns the nanoseconds since the mark,
 * can log them in whole milliseconds, and can move the mark to now.
 */
package com.belrenor.util;

import android.os.SystemClock;

/**
 * Measures the nanoseconds since it was made or last reset.
 */
public class UtilTimeElapse {

	private String mName;
	private long mMark;

	public UtilTimeElapse(String name) {
		mName = name;
		mMark = getSystemNanoTime();
	}

	public static long getSystemNanoTime() { return SystemClock.elapsedRealtimeNanos(); }

	public long check(boolean log, boolean reset) {
		long now = getSystemNanoTime();
		long elapse = now - mMark;
		if (log) {
			UtilDBG.d(mName + " elapse " + (elapse / 1000000) + " ms");
		}
		if (reset) {
			mMark = now;
		}
		return elapse;
	}
}
