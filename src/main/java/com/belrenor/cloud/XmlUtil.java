/*
 * Writes the seven per-minute value lists of a ride into one XML document and parses it back.
 * generate pairs each list with the table name at the same position in TABLES, and writes each
 * value as a double or an int according to TripValueData.isDoubleValue for that table. parser
 * treats any element whose name starts with DB as the start of a table and files each following
 * value element under the latest one. generate's parameters must stay in the same order as TABLES.
 */
package com.belrenor.cloud;

import android.util.Xml;

import com.belrenor.util.UtilDBG;
import com.talnovik.panobike.data.TripValueData;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A ride's per-minute values as XML: one element per value table, each value with its index,
 * which is its place in the list.
 */
public class XmlUtil {

	/**
	 * Position t in this array names lists.get(t), so the two orders must match.
	 */
	private static final String[] TABLES = { "DBAltitude", "DBCadence", "DBDistance", "DBGrade",
			"DBHeartRate", "DBPower", "DBSpeed" };

	// Writes the seven tables to a temporary file, whose path is returned; null if it can't be written.
	public static File generate(List<TripValueData> altitude, List<TripValueData> cadence,
			List<TripValueData> distance, List<TripValueData> grade, List<TripValueData> heartRate,
			List<TripValueData> power, List<TripValueData> speed) {
		List<List<TripValueData>> lists = new ArrayList<List<TripValueData>>();
		lists.add(altitude);
		lists.add(cadence);
		lists.add(distance);
		lists.add(grade);
		lists.add(heartRate);
		lists.add(power);
		lists.add(speed);

		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<values>\n");
		for (int t = 0; t < TABLES.length; t++) {
			// Only one of the two fields is written for a table; the other one is left out.
			boolean isDouble = TripValueData.isDoubleValue(TABLES[t]);
			sb.append('<').append(TABLES[t]).append(">\n");
			// The index attribute is the list position i, not the entry's own index field, so a
			// list of three gives indices 0, 1 and 2.
			for (int i = 0; i < lists.get(t).size(); i++) {
				TripValueData data = lists.get(t).get(i);
				sb.append("<value index=\"").append(i).append("\">")
					.append(isDouble ? String.valueOf(data.doubleValue) : String.valueOf(data.intValue))
					.append("</value>\n");
			}
			sb.append("</").append(TABLES[t]).append(">\n");
		}
		sb.append("</values>\n");
		try {
			File file = File.createTempFile("values", ".xml");
			FileOutputStream out = new FileOutputStream(file);
			out.write(sb.toString().getBytes("UTF-8"));
			out.close();
			return file;
		} catch (IOException e) {
			UtilDBG.e("XmlUtil.generate " + e.toString());
			return null;
		}
	}

	// Reads what generate writes: the values of each table, keyed by the table name.
	public static Map<String, List<TripValueData>> parser(String xml) {
		Map<String, List<TripValueData>> map = new HashMap<String, List<TripValueData>>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			List<TripValueData> current = null;
			boolean isDouble = false;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				// A value that comes before any DB element is skipped, because current is still
				// null.
				if (name.equals("value") && current != null) {
					TripValueData data = new TripValueData();
					data.index = Integer.parseInt(parser.getAttributeValue(null, "index"));
					String text = parser.nextText().trim();
					if (isDouble) {
						data.doubleValue = Double.parseDouble(text);
					} else {
						data.intValue = Integer.parseInt(text);
					}
					current.add(data);
				} else if (name.startsWith("DB")) {
					current = new ArrayList<TripValueData>();
					isDouble = TripValueData.isDoubleValue(name);
					map.put(name, current);
				}
			}
		} catch (Exception e) {
			// On a parse error the map still holds the tables read so far, and the last of them
			// may be only partly filled.
			UtilDBG.e("XmlUtil.parser " + e.toString());
		}
		return map;
	}
}
