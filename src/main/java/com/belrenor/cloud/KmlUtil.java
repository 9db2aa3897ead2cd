/*
 * Turns a list of map points into a KML file and back. generate writes each point's time as a when
 * element and its position as a gx:coord element, with all the when elements placed before all the
 * coords. parseLocationKML collects both kinds in document order and pairs them by position.
 * Position is the only link between a time and its point, so the two lists must keep the same
 * count and order.
 */
package com.belrenor.cloud;

import android.util.Xml;

import com.belrenor.util.UtilDBG;
import com.google.android.gms.maps.model.LatLng;
import com.talnovik.panobike.data.LocationData;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A ride's track as a KML gx:Track. The points are spread evenly in time from the ride's begin to
 * its end, so the order of the route survives a restore.
 */
public class KmlUtil {

	/**
	 * Each call returns a new formatter set to UTC, so the literal Z in the pattern holds and the
	 * times written by generate parse back to the same seconds.
	 */
	private static SimpleDateFormat getTimeFormat() {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		return fmt;
	}

	// Writes the track to a temporary file, whose path is returned.
	public static File generate(ArrayList<LatLng> route, long beginUnixTime, long endUnixTime) {
		SimpleDateFormat fmt = getTimeFormat();
		StringBuilder when = new StringBuilder();
		StringBuilder coord = new StringBuilder();
		int count = route.size();
		for (int i = 0; i < count; i++) {
			// The multiply comes before the divide so integer division keeps the steps: begin
			// 1000, end 1060 and 4 points give 1000, 1020, 1040 and 1060. A single point gets the
			// begin time, and an empty route skips the loop.
			long time = (count > 1) ? beginUnixTime + (endUnixTime - beginUnixTime) * i / (count - 1) : beginUnixTime;
			when.append("<when>").append(fmt.format(time * 1000)).append("</when>\n");
			// KML puts longitude first, then latitude, then an altitude, written as 0.
			coord.append("<gx:coord>").append(route.get(i).longitude).append(' ')
				.append(route.get(i).latitude).append(" 0</gx:coord>\n");
		}
		String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n"
				+ "<Document><Placemark><gx:Track>\n" + when + coord
				+ "</gx:Track></Placemark></Document></kml>\n";
		try {
			File file = File.createTempFile("track", ".kml");
			FileOutputStream out = new FileOutputStream(file);
			out.write(kml.getBytes("UTF-8"));
			out.close();
			return file;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// Reads the points of a track written by generate, with their times in unix seconds.
	public static List<LocationData> parseLocationKML(String kml) {
		List<LocationData> list = new ArrayList<LocationData>();
		List<Long> times = new ArrayList<Long>();
		SimpleDateFormat fmt = getTimeFormat();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(kml));
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				if (parser.getName().equals("when")) {
					// parse returns milliseconds, so dividing by 1000 gives unix seconds again.
					times.add(fmt.parse(parser.nextText().trim()).getTime() / 1000);
				} else if (parser.getName().equals("gx:coord") || parser.getName().equals("coord")) {
					String[] values = parser.nextText().trim().split("\\s+");
					LocationData location = new LocationData();
					location.longitude = Double.parseDouble(values[0]);
					location.latitude = Double.parseDouble(values[1]);
					list.add(location);
				}
			}
		} catch (Exception e) {
			// A parse error ends the reading, but the points read so far are still paired and
			// returned.
			UtilDBG.e("parseLocationKML " + e.toString());
		}
		// Times are matched to points by position. If there are fewer times than points, the extra
		// points get no time stamp here.
		for (int i = 0; i < list.size() && i < times.size(); i++) {
			list.get(i).timeStamp = times.get(i);
		}
		return list;
	}
}
