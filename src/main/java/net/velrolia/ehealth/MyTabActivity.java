/*
 * Hosts three tabs inside a TabHost whose built-in indicators are replaced by a RadioGroup:
 * HealthCardActivationActivity, WebActivity with forwhat "shop", and MeActivity. When a user_id is
 * stored, the "me" button icon follows the stored "nopay" count; onResume repeats this so the icon
 * updates on return. The launching intent's "startMyActivity" extra picks the first radio and tab.
 */
package net.velrolia.ehealth;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import net.velrolia.ehealth.util.ExitManager;

public class MyTabActivity extends TabActivity {
	private static final String FILENAME = "ehealth";
	/**
	 * These tags serve both as TabHost tags and as indicator labels, and the radio listener
	 * switches tabs by these tags.
	 */
	public static final String TAB_HOME = "首页";
	public static final String TAB_MSG = "信息";
	public static final String TAB_USER = "个人中心";
	public static final String TAB_MEMBER = "会员服务";

	public TabHost tabHost;
	private RadioButton radio_top_up;
	private RadioButton radio_shopping;
	private RadioButton radio_me;
	private RadioButton radio_shouye;
	private SharedPreferences share = null;
	private SharedPreferences.Editor edit = null;
	public RadioGroup radioGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_tab);
		ExitManager.getInstance().addActivity(this);
		// init looks up the radio buttons, so it must run after setContentView and before the icon
		// code below uses radio_me.
		init();
		share = super.getSharedPreferences(FILENAME,MODE_PRIVATE);
		edit = share.edit();
		String strPhone = share.getString("user_id", "");
		if (!(strPhone == null || "".equals(strPhone))) {
			Log.i("noapy", share.getInt("nopay",0) + "");
			// A count of 1 or more selects home_formsg_style; 0 or a missing key selects
			// home_style_test.
			if (share.getInt("nopay",0) >= 1) {
				radio_me.setCompoundDrawablesWithIntrinsicBounds(
						null, this.getResources().getDrawable(
								R.drawable.home_formsg_style), null, null);
			} else {
				radio_me.setCompoundDrawablesWithIntrinsicBounds(
						null, this.getResources().getDrawable(
								R.drawable.home_style_test), null, null);
			}
		}
		tabHost = getTabHost();
		TabHost.TabSpec ts1 = tabHost.newTabSpec(TAB_HOME).setIndicator(TAB_HOME);
		ts1.setContent(new Intent(this, HealthCardActivationActivity.class));
		tabHost.addTab(ts1);
		TabHost.TabSpec ts2 = tabHost.newTabSpec(TAB_MSG).setIndicator(TAB_MSG);
		Intent intent = new Intent(this, WebActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing WebActivity at the top instead of stacking
		// a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("forwhat", "shop");
		ts2.setContent(intent);
		tabHost.addTab(ts2);
		TabHost.TabSpec ts3 = tabHost.newTabSpec(TAB_MEMBER).setIndicator(TAB_MEMBER);
		ts3.setContent(new Intent(this,MeActivity.class));
		tabHost.addTab(ts3);
		// radio_shouye is checked before the listener is attached, so this does not trigger the
		// finish() branch.
		radio_shouye.setChecked(true);

		radioGroup = (RadioGroup) findViewById(R.id.main_radio);

		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {

						// The radio_button_shouye case closes this activity instead of switching
						// tabs. After any change, a stored "sbyuyue" value of "sb" is cleared.
						switch (checkedId) {
						case R.id.radio_button_shouye:
							 finish();
							break;
						case R.id.radio_button_top_up:
							tabHost.setCurrentTabByTag(TAB_HOME);
							break;
						case R.id.radio_button_shopping:
							tabHost.setCurrentTabByTag(TAB_MSG);
							break;
						case R.id.radio_button_me:
							tabHost.setCurrentTabByTag(TAB_MEMBER);
							break;
						}
						String sbString = share.getString("sbyuyue", "");
						if("sb".equals(sbString)){
							edit.remove("sbyuyue");
							edit.commit();
						}
					}
				});

		String startMyActivity = getIntent().getStringExtra("startMyActivity");
		if ("ProcessMainActivity".equals(startMyActivity)) {
			// Checking a different radio here fires the listener, which already switches tabs; the
			// direct setCurrentTabByTag repeats that.
			radio_top_up.setChecked(true);
			tabHost.setCurrentTabByTag(TAB_HOME);
		} else if ("SecondActivity".equals(startMyActivity)) {
			radio_shopping.setChecked(true);
			tabHost.setCurrentTabByTag(TAB_MSG);
		} else if ("FenleiActivity".equals(startMyActivity)) {
			radio_me.setChecked(true);
			tabHost.setCurrentTabByTag(TAB_MEMBER);
		}else if ("UserMainActivity".equals(startMyActivity)) {
			radio_shouye.setChecked(true);
			tabHost.setCurrentTabByTag(TAB_USER);
		}
	}

	private void init() {
		radio_top_up = (RadioButton) findViewById(R.id.radio_button_top_up);
		radio_shopping = (RadioButton) findViewById(R.id.radio_button_shopping);
		radio_me = (RadioButton) findViewById(R.id.radio_button_me);
		radio_shouye = (RadioButton) findViewById(R.id.radio_button_shouye);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// share is assigned in onCreate, which always runs before onResume, so it is set here.
		String strPhone = share.getString("user_id", "");
		if (!(strPhone == null || "".equals(strPhone))) {
			Log.i("noapy", share.getInt("nopay",0) + "");
			if (share.getInt("nopay",0) >= 1) {
				radio_me.setCompoundDrawablesWithIntrinsicBounds(
						null, this.getResources().getDrawable(
								R.drawable.home_formsg_style), null, null);
			} else {
				radio_me.setCompoundDrawablesWithIntrinsicBounds(
						null, this.getResources().getDrawable(
								R.drawable.home_style_test), null, null);
			}
		}
	}
}
