/*
 * Opens one of four mobile pages in a WebView chosen by the forwhat extra. order and sc build
 * user-specific pages from the stored user_id and keep the back button; shop loads the shop page,
 * and anything else, including no extra, loads the default information page, both without a back
 * button.
 */
package net.velrolia.ehealth;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import net.velrolia.ehealth.util.ExitManager;

//信息、商城、我的订单、我的收藏的网页
public class WebActivity extends Activity {
	private static final String SITE = "http://m.app-vendor.example/app_web/";
	WebView my_web;
	ImageView btn_return;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		ExitManager.getInstance().addActivity(this);
		SharedPreferences share = getSharedPreferences("ehealth", MODE_PRIVATE);
		String uid = share.getString("user_id", "");
		String forwhat = getIntent().getStringExtra("forwhat");
		btn_return = (ImageView) findViewById(R.id.btn_return);
		btn_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebActivity.this.finish();
			}
		});
		TextView title = (TextView) findViewById(R.id.titlebar_title);
		// Defaults are set first so an unknown or missing forwhat still gets a page and title;
		// e.g. forwhat null loads che.php titled 信息.
		String url = SITE + "che.php";
		title.setText("信息");
		if ("order".equals(forwhat)) {
			// uid comes from preferences and is empty when no user is stored; the same holds for
			// the collect page below.
			url = SITE + "order.php?uid=" + uid;
			title.setText("我的订单");
		} else if ("sc".equals(forwhat)) {
			url = SITE + "collect.php?uid=" + uid;
			title.setText("我的收藏");
		} else {
			//信息和商城是主页的标签页，没有返回
			btn_return.setVisibility(View.GONE);
			if ("shop".equals(forwhat)) {
				url = SITE + "shop.php";
				title.setText("商城");
			}
		}
		my_web = (WebView) findViewById(R.id.my_web);
		my_web.setWebViewClient(new WebViewClient());
		my_web.loadUrl(url);
	}
}
