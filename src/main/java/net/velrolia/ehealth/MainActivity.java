/*
 * Builds the app's bottom-tab home screen: four tabs, each hosting a separate activity, are
 * switched by a RadioGroup instead of the TabHost's own indicators. The launching intent's
 * "startMyActivity" extra picks the initial tab. The radio_me button's icon becomes a badge
 * whenever the shared "ehealth" preferences show a logged-in user with a positive "nopay" count;
 * the badge is set in onCreate and again in every onResume. The options menu offers exit, which
 * goes through ExitManager, and an about screen.
 */
package net.velrolia.ehealth;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import net.velrolia.ehealth.util.ExitManager;

public class MainActivity extends TabActivity {
	/**
	 * Preferences file FILENAME; the same editor is used by the radio listener and by
	 * setIsUserLogin.
	 */
	private SharedPreferences share = null;
	private SharedPreferences.Editor edit = null;
	private static final String FILENAME = "ehealth";
	/**
	 * Each tag string is both the tab's tag and its indicator label; the radio listener and the
	 * startMyActivity branch select tabs only by these constants.
	 */
	public static final String TAB_USER = "个人中心";
	public static final String TAB_HOME = "首页";
	public static final String TAB_MSG = "信息";
	public static final String TAB_MEMBER = "会员服务";
	public RadioGroup radioGroup;
	private RadioButton radio_top_up;
	private RadioButton radio_shopping;
	private RadioButton radio_me;
	private RadioButton radio_shouye;
	public TabHost tabHost; /* 标签页的宿主 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_main);
		ExitManager.getInstance().addActivity(this);
		this.init();
		// Loaded after init() because the badge code below needs radio_me to be already found.
		share = super.getSharedPreferences(FILENAME, MODE_PRIVATE);
		edit = share.edit();
		String strPhone = share.getString("user_id", "");
		// Only a non-empty "user_id" counts as logged in; otherwise radio_me keeps whatever
		// drawable the layout gave it.
		if (strPhone != null && !"".equals(strPhone)) {

			Log.i("noapy", share.getInt("nopay", 0) + "");
			// Any count of one or more gives the badge: "nopay" 3 selects home_formsg_style, while
			// 0 or a missing key selects home_style_test.
			if (share.getInt("nopay", 0) >= 1) {
				radio_me.setCompoundDrawablesWithIntrinsicBounds(
						null, this.getResources().getDrawable(
								R.drawable.home_formsg_style), null, null);
			} else {
				radio_me.setCompoundDrawablesWithIntrinsicBounds(
						null, this.getResources().getDrawable(
								R.drawable.home_style_test), null, null);
			}
		}
		// TAB_USER is added first, so it is the current tab until something selects another one.
		tabHost = this.getTabHost();
		TabHost.TabSpec ts4 = tabHost.newTabSpec(TAB_USER).setIndicator(TAB_USER);
		Intent i4 = new Intent(MainActivity.this, GridLayoutActivity.class);
		ts4.setContent(i4);
		tabHost.addTab(ts4);

		TabHost.TabSpec ts1 = tabHost.newTabSpec(TAB_HOME).setIndicator(TAB_HOME);
		Intent i1 = new Intent(MainActivity.this,
				HealthCardActivationActivity.class);
		ts1.setContent(i1);
		tabHost.addTab(ts1);

		TabHost.TabSpec ts2 = tabHost.newTabSpec(TAB_MSG).setIndicator(TAB_MSG);
		Intent i2 = new Intent(MainActivity.this, WebActivity.class);
		// The "che" value in "forwhat" is read by WebActivity, whose code is not shown here.
		i2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i2.putExtra("forwhat", "che");
		ts2.setContent(i2);
		tabHost.addTab(ts2);

		TabHost.TabSpec ts3 = tabHost.newTabSpec(TAB_MEMBER).setIndicator(TAB_MEMBER);
		Intent i3 = new Intent(MainActivity.this, MeActivity.class);
		ts3.setContent(i3);
		tabHost.addTab(ts3);
		// This runs before the listener is attached, so it only marks the button; the shown tab is
		// TAB_USER because that tab was added first.
		radio_shouye.setChecked(true);
		radioGroup = (RadioGroup) this.findViewById(R.id.main_radio);
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// radio_button_shouye maps to TAB_USER, top_up to TAB_HOME and me to
						// TAB_MEMBER. radio_button_shopping only shows a toast and leaves the
						// current tab as it is, so TAB_MSG can be reached only through the
						// startMyActivity extra.
						switch (checkedId) {
						case R.id.radio_button_shouye:
							tabHost.setCurrentTabByTag(TAB_USER);
							break;
						case R.id.radio_button_top_up:
							tabHost.setCurrentTabByTag(TAB_HOME);
							break;
						case R.id.radio_button_shopping:
							Toast.makeText(MainActivity.this, "正在开发中，敬请期待...",
									Toast.LENGTH_SHORT).show();
							break;
						case R.id.radio_button_me:
							tabHost.setCurrentTabByTag(TAB_MEMBER);
							break;

						default:
							break;
						}
						// After every radio change, the "sbyuyue" key is removed and committed
						// synchronously, but only when it holds exactly "sb".
						String sbString = share.getString("sbyuyue", "");
						if ("sb".equals(sbString)) {
							edit.remove("sbyuyue");
							edit.commit();
						}
					}
				});
		// The "start" extra is checked after the tabs are built.
		setIsUserLogin();
		String startMyActivity = this.getIntent().getStringExtra(
				"startMyActivity");
		// The listener is already attached here, so setChecked also fires it. For
		// "SecondActivity", that shows the shopping toast before TAB_MSG is selected. A null or
		// unknown extra leaves TAB_USER showing.
		if ("ProcessMainActivity".equals(startMyActivity)) {
			radio_top_up.setChecked(true);
			tabHost.setCurrentTabByTag(TAB_HOME);
		} else if ("SecondActivity".equals(startMyActivity)) {
			radio_shopping.setChecked(true);
			tabHost.setCurrentTabByTag(TAB_MSG);
		} else if ("FenleiActivity".equals(startMyActivity)) {
			radio_me.setChecked(true);
			tabHost.setCurrentTabByTag(TAB_MEMBER);
		} else if ("UserMainActivity".equals(startMyActivity)) {
			radio_shouye.setChecked(true);
			tabHost.setCurrentTabByTag(TAB_USER);
		}
	}

	/**
	 * 启动参数 start 为 yes 时提交编辑
	 */
	private void setIsUserLogin() {
		// Commits only when the "start" extra is exactly "yes", writing whatever changes are
		// pending on the shared editor; any other value or a missing extra does nothing.
		String s = this.getIntent().getStringExtra("start");
		if ("yes".equals(s)) {

			edit.commit();
			System.out.println("jiopjeiwqjkopjiojh");
		}
	}

	private void init() {
		this.radio_top_up = (RadioButton) findViewById(R.id.radio_button_top_up);
		this.radio_shopping = (RadioButton) findViewById(R.id.radio_button_shopping);
		this.radio_me = (RadioButton) findViewById(R.id.radio_button_me);
		this.radio_shouye = (RadioButton) findViewById(R.id.radio_button_shouye);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		/* groupId, itemId, order, title */
		menu.add(0, 1, 1, R.string.exit);
		menu.add(0, 2, 2, R.string.about);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 获得菜单项id
		int itemId = item.getItemId();
		if (itemId == 1) {
			// Exit needs confirmation; the negative button has a null listener, so it only
			// dismisses the dialog.
			new AlertDialog.Builder(this)
					.setMessage("确定退出吗？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									ExitManager.getInstance().exit();
								}
							}).setNegativeButton("取消", null).create().show();
		} else if (itemId == 2) {
			startActivity(new Intent(this, AboutActivity.class));
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// share is always set by onCreate before this runs. Repeating the badge check lets a
		// "nopay" change made in another activity show up on return, and on first launch the badge
		// is set twice.
		String strPhone = share.getString("user_id", "");
		if (strPhone != null && !"".equals(strPhone)) {

			Log.i("noapy", share.getInt("nopay", 0) + "");
			if (share.getInt("nopay", 0) >= 1) {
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
