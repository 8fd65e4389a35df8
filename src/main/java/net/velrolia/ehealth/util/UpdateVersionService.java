/*
 * Checks a remote XML file for a newer version code and, if it finds one, asks the user, downloads
 * the package to the external cache and starts the installer. checkUpdate fetches and parses on a
 * worker thread, then afterCheck runs on the main thread through mainHandler. showDownloadDialog
 * starts a second worker for download, which posts progress and the final result back to the main
 * thread. Every ending except starting the installer goes through goOn, so a caller that passed a
 * handler is told to continue.
 */
package net.velrolia.ehealth.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import net.velrolia.ehealth.R;

/** reads <update><version/><name/><url/></update> and offers the newer package */
public class UpdateVersionService {
	private String versionFileUrl;
	private Context context;
	private Handler handler;
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private HashMap<String, String> versionInfo;
	private ProgressBar progressBar;
	private AlertDialog downloadDialog;
	/**
	 * Set on the main thread by the cancel button and read by the download thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public UpdateVersionService(String versionFileUrl, Context context, Handler handler) {
		this.versionFileUrl = versionFileUrl;
		this.context = context;
		this.handler = handler;
	}

	public void checkUpdate() {
		new Thread() {
			@Override
			public void run() {
				HashMap<String, String> info = null;
				try {
					info = readVersionFile();
					// The version is parsed here so that a missing or non-numeric value ends as a
					// failed check instead of an exception in afterCheck on the main thread.
					Integer.parseInt(info.get("version"));
				} catch (Exception e) {
					e.printStackTrace();
					info = null;
				}
				final HashMap<String, String> result = info;
				// Dialogs and toasts have to be created on the main thread.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						afterCheck(result);
					}
				});
			}
		}.start();
	}

	private HashMap<String, String> readVersionFile() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(versionFileUrl).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		InputStream in = conn.getInputStream();
		HashMap<String, String> info = new HashMap<String, String>();
		XmlPullParser parser = Xml.newPullParser();
		// A null encoding lets the parser take the charset from the XML itself.
		parser.setInput(in, null);
		for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
			// Every element other than update stores its trimmed text under its tag name, and a
			// repeated tag keeps the last value.
			if (type == XmlPullParser.START_TAG && !"update".equals(parser.getName())) {
				info.put(parser.getName(), parser.nextText().trim());
			}
		}
		in.close();
		return info;
	}

	private void afterCheck(HashMap<String, String> info) {
		if (info == null) {
			goOn("检查更新失败");
			return;
		}
		// If the installed version cannot be read it stays 0, so any positive remote version is
		// offered.
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// e.g. remote 5 against installed 4 shows the dialog, while 4 or lower continues.
		if (Integer.parseInt(info.get("version")) > versionCode) {
			versionInfo = info;
			showNoticeDialog();
		} else {
			goOn("已经是最新版本");
		}
	}

	/** the splash goes on through message 100; without a handler, a toast (if any) */
	private void goOn(String toast) {
		if (handler != null) {
			handler.sendEmptyMessage(100);
		} else if (toast != null) {
			Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
		}
	}

	private void showNoticeDialog() {
		new AlertDialog.Builder(context).setTitle("发现新版本")
				.setMessage("发现新版本" + versionInfo.get("name") + "，是否现在更新？")
				.setCancelable(false)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showDownloadDialog();
					}
				}).setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Declining passes no toast, so without a handler nothing is shown.
						goOn(null);
					}
				}).show();
	}

	private void showDownloadDialog() {
		// progressBar must be assigned before the download thread starts posting updates to it.
		View view = LayoutInflater.from(context).inflate(R.layout.downloaddialog, null);
		progressBar = (ProgressBar) view.findViewById(R.id.updateProgress);
		downloadDialog = new AlertDialog.Builder(context).setTitle("正在更新").setView(view)
				.setCancelable(false)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelled = true;
						goOn(null);
					}
				}).show();
		new Thread() {
			@Override
			public void run() {
				download();
			}
		}.start();
	}

	private void download() {
		// The file name never changes, so each new download overwrites the previous one.
		final File file = new File(context.getExternalCacheDir(), "ehealth.apk");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(versionInfo.get("url")).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			// The length is -1 when the server sends none, and progress then stays 0.
			final int length = conn.getContentLength();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[4096];
			int count = 0;
			int n;
			// cancelled is checked before each read, so a cancel stops the loop after the chunk in
			// progress.
			while (!cancelled && (n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				count += n;
				// count * 100L keeps the product in long to avoid int overflow, e.g. 2048 of 8192
				// bytes gives 25.
				final int progress = length > 0 ? (int) (count * 100L / length) : 0;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						progressBar.setProgress(progress);
					}
				});
			}
			out.close();
			in.close();
			// After a cancel the partial file stays and no installer starts, because goOn already
			// ran from the button.
			if (cancelled) {
				return;
			}
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					downloadDialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					// NEW_TASK lets the intent start from a context that need not be an activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a failed connect, closes the dialog and reports 下载失败 through
			// goOn.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					downloadDialog.dismiss();
					goOn("下载失败");
				}
			});
		}
	}
}
