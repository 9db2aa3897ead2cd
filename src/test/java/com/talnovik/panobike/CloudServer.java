package com.talnovik.panobike;

import com.belrenor.cloud.CloudAPI;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks to the cloud stand-in directly, to set up an account or to read what the app sent.
 */
public class CloudServer {

	// Sends a url-encoded form and returns the reply's result object.
	public static JSONObject call(String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(CloudAPI.URL).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write((form + "&api_key=" + CloudAPI.API_KEY).getBytes("UTF-8"));
		out.close();
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1; b = in.read()) {
			bytes.write(b);
		}
		return new JSONObject(bytes.toString("UTF-8")).getJSONObject("result");
	}

	// An account whose profile is on the cloud.
	public static void registerWithProfile(String email, String password, String firstName, String lastName) throws Exception {
		JSONObject user = call("method=user.register&email=" + email + "&password=" + password);
		call("method=panobike.save&table=DBMember&auth_token=" + user.getString("auth_token")
				+ "&json={\"firstname\":\"" + firstName + "\",\"lastname\":\"" + lastName + "\",\"email\":\""
				+ email + "\",\"sex\":1,\"height\":178,\"weight\":68,\"isMetric\":1,\"userGuid\":" + user.getLong("userGuid") + "}");
	}
}
