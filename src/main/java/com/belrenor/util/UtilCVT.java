package com.belrenor.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Unit and byte conversions.
 */
public class UtilCVT {

	private static final double KM_PER_MILE = 1.609344;
	private static final double METER_PER_FOOT = 0.3048;
	private static final double CM_PER_INCH = 2.54;
	private static final double KG_PER_LB = 0.45359237;

	public static double kmToMile(double km) { return km / KM_PER_MILE; }

	public static double mileToKm(double mile) { return mile * KM_PER_MILE; }

	public static double meterToFeet(double meter) { return meter / METER_PER_FOOT; }

	public static double cmToInch(double cm) { return cm / CM_PER_INCH; }

	public static double inchToCm(double inch) { return inch * CM_PER_INCH; }

	public static double kgToLb(double kg) { return kg / KG_PER_LB; }

	public static double lbToKg(double lb) { return lb * KG_PER_LB; }

	// Rounds to the nearest integer, so 177.8 cm is stored as 178 and shows back as 5'10".
	public static int doubleToInt(double value) { return (int) Math.round(value); }

	public static String doubleToString(double value, int decimals) {
		return String.format(Locale.US, "%." + decimals + "f", value);
	}

	public static String intToStringLeadingZero(int value, int width) {
		return String.format(Locale.US, "%0" + width + "d", value);
	}

	// Big-endian, unsigned bytes.
	public static int bytesToInt(byte[] bytes) {
		return (int) bytesToLong(bytes);
	}

	// Big-endian, unsigned bytes, for arrays of 1 to 8 bytes.
	public static long bytesToLong(byte[] bytes) {
		long value = 0;
		for (byte b : bytes) {
			value = (value << 8) | (b & 0xff);
		}
		return value;
	}

	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	public static boolean bytesAllZero(byte[] bytes) {
		for (byte b : bytes) {
			if (b != 0) return false;
		}
		return true;
	}

	// URL-encodes free text so that it can stand in a form body; null stays null.
	public static String encodeUTF8(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
