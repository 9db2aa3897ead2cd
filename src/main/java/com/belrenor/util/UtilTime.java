/*
 * Converts milliseconds to unix seconds, dropping any fraction, and formats seconds as local
 * date-time text.
 */
package com.belrenor.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Unix time in seconds.
 */
public class UtilTime {

	public static long currentUnixTime() { return System.currentTimeMillis() / 1000; }

	public static long getUnixTime(Calendar cal) { return cal.getTimeInMillis() / 1000; }

	public static String getFormatTime(long unixTime) {
		// Uses the default time zone and the US locale.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(unixTime * 1000));
	}
}
