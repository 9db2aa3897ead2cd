/*
 * Gives the device's default time zone, read again on each call.
 */
package com.belrenor.util;

import java.util.TimeZone;

public class UtilTZ {

	public static TimeZone getDefaultTZ() { return TimeZone.getDefault(); }
}
