/*
 * Loads the page whose address arrives in the launching intent's "url" extra into a WebView. A
 * return image finishes the activity, and onCreate registers it with the shared ExitManager
 * instance.
 */
package net.velrolia.ehealth;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import net.velrolia.ehealth.util.ExitManager;

//首页广告的网页
public class AdActivity extends Activity {
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad_activity);
		ExitManager.getInstance().addActivity(this);
		ImageView btn_return = (ImageView) findViewById(R.id.btn_return);
		btn_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdActivity.this.finish();
			}
		});
		webView = (WebView) findViewById(R.id.webView);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
