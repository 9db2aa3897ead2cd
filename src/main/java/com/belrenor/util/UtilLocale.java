/*
 * Formats dates and durations in the locale taken from the resources at init; before init is
 * called, the JVM default locale is used. Each call builds a new SimpleDateFormat from the DateFmt
 * pattern.
 */
package com.belrenor.util;

import android.content.res.Resources;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and run-time texts in the locale of the app's resources.
 */
public class UtilLocale {

	public enum DateFmt {
		HM("HH:mm"),
		HMS_24("H:mm:ss"),
		MDHMa("MMM dd, hh:mm a"),
		YM("yyyy/MM"),
		YMD("yyyy/MM/dd"),
		YMDHM("yyyy/MM/dd HH:mm");

		private final String mPattern;

		DateFmt(String pattern) { mPattern = pattern; }
	}

	private static Locale mLocale = Locale.getDefault();

	public static void init(Resources res) {
		mLocale = res.getConfiguration().locale;
	}

	public static String dateToString(Date date, DateFmt fmt) {
		return new SimpleDateFormat(fmt.mPattern, mLocale).format(date);
	}

	public static String calToString(Calendar cal, DateFmt fmt) {
		if (cal == null) {
			return "";
		}
		SimpleDateFormat sdf = new SimpleDateFormat(fmt.mPattern, mLocale);
		// The text is formatted in the calendar's own time zone, not the default one, so it shows
		// the fields the calendar holds.
		sdf.setTimeZone(cal.getTimeZone());
		return sdf.format(cal.getTime());
	}

	public static String unixTimeToString(long unixTime, DateFmt fmt) {
		// Unix seconds are multiplied by 1000 to give Date milliseconds, and the default time zone
		// applies.
		return dateToString(new Date(unixTime * 1000), fmt);
	}

	// A duration in seconds as hours, minutes and seconds: 3725 gives "1:02:05".
	public static String runtimeToString(int seconds, DateFmt fmt) {
		return String.format(mLocale, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}
}
