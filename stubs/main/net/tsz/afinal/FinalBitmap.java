// Stand-in for the afinal library's FinalBitmap (no registry serves it): loads an image URL into an ImageView off the main thread.
package net.tsz.afinal;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

public class FinalBitmap {

	public static FinalBitmap create(Context context) {
		return new FinalBitmap();
	}

	/**
	 * Each call starts a new thread and downloads again, while afinal's FinalBitmap caches bitmaps
	 * in memory and on disk.
	 */
	public void display(final ImageView imageView, final String url) {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					InputStream in = conn.getInputStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							imageView.setImageBitmap(bitmap);
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
