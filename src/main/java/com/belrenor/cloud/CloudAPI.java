package com.belrenor.cloud;

/**
 * The cloud endpoint, with no query string. It is a setting: the system property
 * panobike.cloud.url, else the cloud server on this machine.
 */
public class CloudAPI {

	public static final String URL = System.getProperty("panobike.cloud.url", "http://localhost:8642/api");
	public static final String API_KEY = "pb-android-1";
}
