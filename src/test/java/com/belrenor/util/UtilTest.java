/*
 * Unit tests for the conversion, calendar, formatting and byte helpers in com.belrenor.util. They
 * are pinned to UTC so the expected epoch seconds and clock fields do not depend on the machine's
 * time zone. Imperial–metric conversions are checked as round trips through whole numbers, and the
 * byte helpers as big-endian unsigned readings.
 */
package com.belrenor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class UtilTest {

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	@Test
	public void unitConversionsRoundTrip() {
		// 5'10" is stored as whole cm and must show back as 5'10", as the profile picker does it.
		int cm = UtilCVT.doubleToInt(UtilCVT.inchToCm(5 * 12 + 10));
		// 70 inches × 2.54 = 177.8 cm, so doubleToInt must round rather than truncate to give 178;
		// 178 / 2.54 ≈ 70.08 then rounds back to 70 inches.
		assertEquals(178, cm);
		int inch = UtilCVT.doubleToInt(UtilCVT.cmToInch(cm));
		assertEquals(5, inch / 12);
		assertEquals(10, inch % 12);
		// 150 lbs is stored as 68 kg and shows back as 150 lbs.
		int kg = UtilCVT.doubleToInt(UtilCVT.lbToKg(150));
		// 150 × 0.4536 ≈ 68.04 gives 68 kg, and 68 kg ≈ 149.9 lb rounds back to 150.
		assertEquals(68, kg);
		assertEquals(150, UtilCVT.doubleToInt(UtilCVT.kgToLb(kg)));

		assertEquals(1.0, UtilCVT.kmToMile(1.609344), 1e-9);
		assertEquals(16.09344, UtilCVT.mileToKm(10), 1e-9);
		assertEquals(3280.84, UtilCVT.meterToFeet(1000), 0.01);
		assertEquals("2.096", UtilCVT.doubleToString(2096 / 1000.0, 3));
		assertEquals("007", UtilCVT.intToStringLeadingZero(7, 3));
	}

	@Test
	public void calendarAndUnixTime() {
		// The field constructor takes a 1-based month.
		UtilCalendar cal = new UtilCalendar(2024, 3, 15, 10, 20, 30, UTC);
		assertEquals(Calendar.MARCH, cal.get(Calendar.MONTH));
		// Both getUnixTime versions must give the same instant, in seconds rather than
		// milliseconds.
		assertEquals(1710498030L, cal.getUnixTime());
		assertEquals(1710498030L, UtilTime.getUnixTime(cal));

		UtilCalendar back = new UtilCalendar(1710498030L, UTC);
		assertEquals(15, back.get(Calendar.DAY_OF_MONTH));
		assertEquals(10, back.get(Calendar.HOUR_OF_DAY));
		// The seconds constructor must land on the same millisecond as the field constructor, so
		// neither one adds a zone offset.
		assertEquals(cal.getTimeInMillis(), back.getTimeInMillis());
	}

	@Test
	public void dateAndRuntimeFormats() {
		// 3725 s is 1 h, 2 min and 5 s. Hours are not zero-padded, but minutes and seconds are.
		assertEquals("1:02:05", UtilLocale.runtimeToString(3725, UtilLocale.DateFmt.HMS_24));
		assertEquals("0:00:59", UtilLocale.runtimeToString(59, UtilLocale.DateFmt.HMS_24));
		UtilCalendar cal = new UtilCalendar(2024, 3, 5, 9, 7, 0, UTC);
		assertEquals("2024/03/05", UtilLocale.calToString(cal, UtilLocale.DateFmt.YMD));
		assertEquals("09:07", UtilLocale.calToString(cal, UtilLocale.DateFmt.HM));
		// A null calendar gives an empty string instead of throwing.
		assertEquals("", UtilLocale.calToString(null, UtilLocale.DateFmt.HM));
	}

	@Test
	public void bigEndianUnsignedBytes() {
		// Bytes are read most significant first: 1 × 256 + 2 = 258.
		assertEquals(258, UtilCVT.bytesToInt(new byte[] { 0, 0, 1, 2 }));
		// 0xFF and 0xFE are read unsigned: 255 × 256 + 254 = 65534, not a negative value.
		assertEquals(65534, UtilCVT.bytesToInt(new byte[] { 0, 0, (byte) 0xFF, (byte) 0xFE }));
		assertEquals(200L, UtilCVT.bytesToLong(new byte[] { (byte) 0xC8 }));
		// Four 0xFF bytes give 2^32 − 1 as a long, where an int would turn negative.
		assertEquals(4294967295L, UtilCVT.bytesToLong(new byte[] { -1, -1, -1, -1 }));
		assertEquals("0B9E", UtilCVT.bytesToHexString(new byte[] { 0x0B, (byte) 0x9E }));
		assertTrue(UtilCVT.bytesAllZero(new byte[20]));
		assertFalse(UtilCVT.bytesAllZero(new byte[] { 0, 1 }));
	}

	@Test
	public void bikeComputerDateAndClockPacking() {
		UtilCalendar cal = new UtilCalendar(2015, 7, 21, 18, 45, 36, UTC);
		// The argument asks for the 4-byte form: two bytes of date, then two of time of day.
		byte[] clock = cal.getBSTime(4);
		// Year 15, month 7, day 21 give 0x1EF5; 18:45:36 gives 0x95B2.
		assertArrayEquals(new byte[] { 0x1E, (byte) 0xF5, (byte) 0x95, (byte) 0xB2 }, clock);
		// Reading the 4 bytes back must give the same instant, so the packing loses nothing for
		// this time.
		assertEquals(cal.getTimeInMillis(), new UtilCalendar(clock, UTC).getTimeInMillis());

		// A trip record carries only the 2-byte date: the day starts at midnight.
		UtilCalendar date = new UtilCalendar(new byte[] { clock[0], clock[1] }, UTC);
		assertEquals(new UtilCalendar(2015, 7, 21, 0, 0, 0, UTC).getTimeInMillis(), date.getTimeInMillis());
	}
}
