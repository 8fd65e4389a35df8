/*
 * Settings screen that stores two on/off toggles, msg_s and sound, as "1" or "0" strings in
 * private shared preferences. It shows the logout button only while a user_id is stored. The
 * public onClick(View) handles logout and clean by view id. Logout removes the stored booking
 * selections and login keys, then opens the login screen; onResume re-checks user_id so the button
 * tracks the current login state.
 */
package net.velrolia.ehealth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

public class SettingActivity extends Activity {
	/**
	 * Every key read or written on this screen lives in this preferences file.
	 */
	private static final String FILENAME = "ehealth";
	ImageView btn_return;
	Button logout;
	ImageView msg;
	ImageView sound;
	private SharedPreferences share = null;
	/**
	 * One editor is reused for every write, and each change is committed synchronously with
	 * commit().
	 */
	private SharedPreferences.Editor edit = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		share = super.getSharedPreferences(FILENAME, MODE_PRIVATE);
		edit = share.edit();

		btn_return = (ImageView) findViewById(R.id.btn_return);
		logout = (Button) findViewById(R.id.logout);
		msg = (ImageView) findViewById(R.id.msg);
		sound = (ImageView) findViewById(R.id.sound);

		Log.i("你好", "" + share.getString("msg_s", ""));
		// Only "1" or "0" change the image. An unset value ("") keeps whatever image the layout
		// shows by default.
		if (share.getString("msg_s", "").equals("1")) {
			msg.setImageResource(R.drawable.sett_on);
		} else if (share.getString("msg_s", "").equals("0")) {
			msg.setImageResource(R.drawable.sett_off);
		}

		if (share.getString("sound", "").equals("1")) {
			sound.setImageResource(R.drawable.sett_on);
		} else if (share.getString("sound", "").equals("0")) {
			sound.setImageResource(R.drawable.sett_off);
		}

		msg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i("jr", "dy");
				Log.i("jr", "dy" + "" + share.getString("msg_s", ""));
				// Three-state cycle: unset becomes "1", "1" becomes "0", and "0" becomes "1". The
				// first tap on a toggle that was never set turns it on.
				if (share.getString("msg_s", "").equals("")) {
					Log.i("jr1", "dy1");
					msg.setImageResource(R.drawable.sett_on);
					edit.putString("msg_s", "1");
					edit.commit();
				} else if (share.getString("msg_s", "").equals("1")) {
					Log.i("jr2", "dy2");
					msg.setImageResource(R.drawable.sett_off);
					edit.putString("msg_s", "0");
					edit.commit();
				} else if (share.getString("msg_s", "").equals("0")) {
					Log.i("jr3", "dy3");
					msg.setImageResource(R.drawable.sett_on);
					edit.putString("msg_s", "1");
					edit.commit();
				}
			}
		});

		sound.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Same cycle as the message toggle, kept under the "sound" key.
				if (share.getString("sound", "").equals("")) {
					sound.setImageResource(R.drawable.sett_on);
					edit.putString("sound", "1");
					edit.commit();
				} else if (share.getString("sound", "").equals("1")) {
					sound.setImageResource(R.drawable.sett_off);
					edit.putString("sound", "0");
					edit.commit();
				} else if (share.getString("sound", "").equals("0")) {
					sound.setImageResource(R.drawable.sett_on);
					edit.putString("sound", "1");
					edit.commit();
				}
			}
		});

		btn_return.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Logout is shown only when a non-empty user_id is stored.
		String strPhone = share.getString("user_id", "");
		if (strPhone != null && !"".equals(strPhone)) {
			logout.setVisibility(View.VISIBLE);
		} else {
			logout.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles clicks by view id; only the logout and clean ids do anything, each after a
	 * confirmation dialog.
	 */
	public void onClick(View view) {

		if (R.id.logout == view.getId()) {
			new AlertDialog.Builder(this)
					.setMessage("确定是否退出当前账号？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									// Removes the booking-selection keys and the login keys, phone
									// and user_id. The msg_s and sound settings are kept.
									edit.remove("sel_hospital_name");
									edit.remove("sel_keshi_name");
									edit.remove("sel_doc_name");
									edit.remove("sel_hospital_id");
									edit.remove("sel_keshi_id");
									edit.remove("sel_doc_id");
									edit.remove("selDate");
									edit.remove("selSource");
									edit.remove("selfee");
									edit.remove("selectDate");
									edit.remove("phone");
									edit.remove("user_id");
									edit.remove("nopay");
									edit.commit();

									// Hidden right away because this activity stays on the back
									// stack; returning here also re-checks user_id in onResume.
									logout.setVisibility(View.GONE);

									Intent intent = new Intent(
											SettingActivity.this,
											UserLoginActivity.class);
									startActivity(intent);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();
		} else if (R.id.clean == view.getId()) {
			new AlertDialog.Builder(this)
					.setMessage("确定清理悦健康缓存？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									Toast toast = Toast.makeText(
											SettingActivity.this, "正在清理缓冲.....",
											Toast.LENGTH_LONG);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();

									Toast toast1 = Toast.makeText(
											SettingActivity.this, "已成功清空缓冲",
											Toast.LENGTH_LONG);
									toast1.setGravity(Gravity.CENTER, 0, 0);
									toast1.show();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Checked again on every resume, so logging in or out on another screen updates the
		// button's visibility here.
		String strPhone = share.getString("user_id", "");
		if (strPhone != null && !"".equals(strPhone)) {
			logout.setVisibility(View.VISIBLE);
		} else {
			logout.setVisibility(View.GONE);
		}
	}

}
