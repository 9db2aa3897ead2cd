// Stand-in for the Crashlytics crash-report service: reports nothing.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

	public static void start(Context context) {}
}
