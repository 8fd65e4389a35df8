/*
 * Small bitmap helpers: finding the external storage path, encoding a bitmap as JPEG bytes, and
 * loading a bitmap from a file path.
 */
package net.velrolia.ehealth.util;

import java.io.ByteArrayOutputStream;
import java.io.File;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

public class BitmapUtil {

	public String getSDPath() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().getPath();
		}
		// Returns null when external storage is not mounted.
		return null;
	}

	public byte[] getBytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 100, and JPEG keeps no alpha channel.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	public static Bitmap getBitmap(String path) {
		if (!new File(path).exists()) {
			// A missing file returns null without attempting a decode.
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}
}
