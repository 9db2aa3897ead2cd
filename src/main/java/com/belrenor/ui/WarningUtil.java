/*
 * Shows messages to the user: toasts that stay for the long duration, made from a string resource
 * or plain text, and a titled dialog whose only OK button just closes it.
 */
package com.belrenor.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

/**
 * Long toasts and a dialog with a single OK button.
 */
public class WarningUtil {

	public static void showToastLong(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}

	public static void showToastLong(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public static void showDialogOK(Context context, int titleId, int msgId) {
		new AlertDialog.Builder(context)
			.setTitle(titleId)
			.setMessage(msgId)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}
}
