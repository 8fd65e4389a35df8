/*
 * Loads one fixed mobile site in a WebView with a return image that finishes the activity, and
 * registers the activity with ExitManager.
 */
package net.velrolia.ehealth;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import net.velrolia.ehealth.util.ExitManager;

//公司官网
public class YjkWebActivity extends Activity {
	WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yjk_web);
		ExitManager.getInstance().addActivity(this);
		ImageView btn_return = (ImageView) findViewById(R.id.btn_return);
		btn_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YjkWebActivity.this.finish();
			}
		});
		webview = (WebView) findViewById(R.id.webview);
		// Setting a WebViewClient keeps link navigation inside this WebView rather than opening an
		// external browser.
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl("http://m.app-vendor.example/");
	}
}
