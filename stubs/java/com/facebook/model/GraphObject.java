// Stand-in for the Facebook SDK 3.x GraphObject: a JSON object of the Graph API.
package com.facebook.model;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GraphObject {

	private final JSONObject mJson;

	public GraphObject(JSONObject json) { mJson = json; }

	public JSONObject getInnerJSONObject() { return mJson; }

	public Map<String, Object> asMap() {
		Map<String, Object> map = new HashMap<>();
		for (Iterator<String> keys = mJson.keys(); keys.hasNext(); ) {
			String key = keys.next();
			map.put(key, mJson.opt(key));
		}
		return map;
	}
}
