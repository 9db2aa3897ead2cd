package com.belrenor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The user's photo, kept as a PNG in the app's files folder.
 */
public class UtilAvatar {

	private static final String FILE_NAME = "user_photo.png";

	private static File getFile() {
		return new File(UtilDBG.getAppContext().getFilesDir(), FILE_NAME);
	}

	// A new bitmap on every call, or null when there is no photo.
	public static Bitmap getUserAvatarBitmap() {
		File file = getFile();
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	public static File saveUserAvatar(Bitmap bmp) {
		if (bmp == null) {
			return null;
		}
		File file = getFile();
		try {
			FileOutputStream out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			UtilDBG.e("saveUserAvatar " + e.toString());
			return null;
		}
		return file;
	}
}
