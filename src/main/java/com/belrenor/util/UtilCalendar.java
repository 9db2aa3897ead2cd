package com.belrenor.util;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A calendar built from unix seconds, from fields with a 1-based month, or from the bike
 * computer's packed date and clock. A null time zone means the default one.
 *
 * The bike computer packs a date in 2 bytes, big-endian: year since 2000 (7 bits), month 1-12
 * (4 bits), day (5 bits). Its 4-byte clock is that date followed by 2 bytes of time: hour
 * (5 bits), minute (6 bits), second / 2 (5 bits).
 */
public class UtilCalendar extends GregorianCalendar {

	private static final long serialVersionUID = 1L;
	private static final int BASE_YEAR = 2000;

	public UtilCalendar(TimeZone tz) {
		super(tz != null ? tz : TimeZone.getDefault());
	}

	public UtilCalendar(long unixTime, TimeZone tz) {
		this(tz);
		setTimeInMillis(unixTime * 1000);
	}

	public UtilCalendar(int year, int month, int day, int hour, int minute, int second, TimeZone tz) {
		this(tz);
		clear();
		set(year, month - 1, day, hour, minute, second);
	}

	public UtilCalendar(byte[] packed, TimeZone tz) {
		this(tz);
		clear();
		int date = ((packed[0] & 0xff) << 8) | (packed[1] & 0xff);
		int time = (packed.length >= 4) ? ((packed[2] & 0xff) << 8) | (packed[3] & 0xff) : 0;
		set(BASE_YEAR + (date >> 9), ((date >> 5) & 0x0f) - 1, date & 0x1f,
				time >> 11, (time >> 5) & 0x3f, (time & 0x1f) * 2);
	}

	public long getUnixTime() { return getTimeInMillis() / 1000; }

	public byte[] getBSTime(int length) {
		int date = ((get(YEAR) - BASE_YEAR) << 9) | ((get(MONTH) + 1) << 5) | get(DAY_OF_MONTH);
		int time = (get(HOUR_OF_DAY) << 11) | (get(MINUTE) << 5) | (get(SECOND) / 2);
		byte[] bytes = new byte[length];
		int packed = (date << 16) | time;
		for (int i = 0; i < length && i < 4; i++) {
			bytes[i] = (byte) (packed >> (24 - 8 * i));
		}
		return bytes;
	}
}
