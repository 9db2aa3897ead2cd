// Stand-in for asmack's SmackAndroid: plain Smack 3.2.1 needs no Android set-up.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

	private SmackAndroid() {}

	public static SmackAndroid init(Context context) { return new SmackAndroid(); }
}
