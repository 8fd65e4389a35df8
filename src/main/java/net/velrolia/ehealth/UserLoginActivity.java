/*
 * Collects a phone number and password, then logs in through HttpService on a background task and
 * stores the returned profile locally. A sign-in click checks that both boxes are filled and that
 * the number fits the phone pattern, then creates MyTask. MyTask sends the username, the MD5 of
 * the password and a fixed unit value, and onPostExecute parses the JSON reply. On success it
 * writes the profile to the "ehealth" preferences and a row in login.db. Failures in the
 * background thread reach the UI thread as handler messages 3 and 4, and intent extras decide
 * which activity opens next.
 */
package net.velrolia.ehealth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import net.velrolia.ehealth.service.HttpService;
import net.velrolia.ehealth.util.LoginInfoDB;
import net.velrolia.ehealth.util.MyMD5Util;

import org.apache.http.HttpEntity;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginActivity extends Activity {
	/**
	 * Private preferences file; init reads the saved user_name from it to prefill the username
	 * box.
	 */
	private static final String FILENAME = "ehealth";
	private EditText usernameEditText;
	private EditText passwordEditText;
	private Button signinButton;
	private TextView reset_password;
	/**
	 * Captured at click time; onPostExecute hashes this copy for login.db, separately from the box
	 * text it reads again.
	 */
	private String password = null;
	private ImageView btn_return;
	private PopupWindow pop;
	private int cancel_number;
	/**
	 * Nothing in this class assigns it, so login.db receives its default 0.
	 */
	private int flags ;
	private View view;
	private SharedPreferences share = null;
	/**
	 * One shared editor; its puts only persist at the commit after a successful login.
	 */
	private SharedPreferences.Editor edit = null;
	private ListView lv;
	private TextView button1;
	private Handler handler;
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.user_login);
		share = super.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		edit = share.edit();
		// Must run after share is set, because init reads user_name from it.
		init();
		btn_return.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With add_yuyue_info or healthcard set to "true", the named screen is reopened
				// before finishing; otherwise the activity just closes.
				if ("true".equals(getIntent().getStringExtra("add_yuyue_info"))) {
					Intent intent = new Intent(UserLoginActivity.this,
							PassDatePageActivity.class);
					startActivity(intent);
					finish();
				}else if ("true".equals(getIntent().getStringExtra("healthcard"))) {
					Intent intent = new Intent(UserLoginActivity.this,
							MainActivity.class);
					startActivity(intent);
					UserLoginActivity.this.finish();
				} else {
					UserLoginActivity.this.finish();
				}

			}
		});
		// Created on the UI thread so that sendEmptyMessage calls from doInBackground show their
		// toasts there. Login only starts from a click, after onCreate has finished, so the
		// handler is set by then.
		handler = new Handler(){
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Sent for a connect timeout and also when the reply cannot be parsed as the
				// expected JSON; 4 is sent for any other IOException.
				case 3:
					Toast toast = Toast.makeText(UserLoginActivity.this, "网络不给力，请稍后重试", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					break;
				case 4:
					Toast toast2 = Toast.makeText(UserLoginActivity.this, "网络连接不可用", Toast.LENGTH_LONG);
					toast2.setGravity(Gravity.CENTER, 0, 0);
					toast2.show();
					break;
				}
			}
		};

	}

	private void init() {
		btn_return = (ImageView) findViewById(R.id.btn_return);
		reset_password = (TextView) findViewById(R.id.reset_password);
		usernameEditText = (EditText) findViewById(R.id.usernameEditText);
		passwordEditText = (EditText) findViewById(R.id.password_edit);
		signinButton = (Button) findViewById(R.id.signin_button);
		button1 = (TextView) findViewById(R.id.button1);

		signinButton.setOnClickListener(new OnClickListenerImpl());
		button1.setOnClickListener(new OnClickListenerImpl());
		usernameEditText.setText(share.getString("user_name",""));
		reset_password.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserLoginActivity.this,
						ResetPasswordActicity.class);
				startActivity(intent);

			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ("true".equals(getIntent().getStringExtra("add_yuyue_info"))) {
				Intent intent = new Intent(UserLoginActivity.this,
						PassDatePageActivity.class);
				startActivity(intent);
				finish();
			}else if ("true".equals(getIntent().getStringExtra("healthcard"))) {
				Intent intent = new Intent(UserLoginActivity.this,
						MainActivity.class);
				startActivity(intent);
				finish();
			} else {
				UserLoginActivity.this.finish();
			}
			// Back is handled exactly like btn_return, and super is not called for it.
			return false;
		} else {

			return super.onKeyDown(keyCode, event);
		}

	}

	private class MyTask extends AsyncTask<String, Integer, String> {
		/**
		 * Built in a field initializer, so the dialog shows as soon as the click creates the task,
		 * before execute. It is cancelled at the end of onPostExecute on every path.
		 */
		final ProgressDialog dialog = ProgressDialog.show(UserLoginActivity.this,
				"", "登录中，请稍后....",
				true);

		@Override
		protected String doInBackground(String... params) {
			// Reads the boxes again, so the values sent are what they hold when the task runs.
			try {
				ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
				MyMD5Util md5 = new MyMD5Util();
				list.add(new BasicNameValuePair("username",usernameEditText.getText().toString()));
				list.add(new BasicNameValuePair("password", md5.MD5(passwordEditText.getText().toString())));
				list.add(new BasicNameValuePair("unit", "yjkclient"));
				// params[0] is the URL given to execute; the list becomes the request parameters.
				HttpEntity entity = HttpService.getEntity(params[0], list, 2);
				return HttpService.toString(entity);
			}catch (ConnectTimeoutException e) {
				handler.sendEmptyMessage(3);
			}catch (IOException e) {
				handler.sendEmptyMessage(4);
			}
			// A null result makes onPostExecute skip parsing and only close the dialog; the error
			// toast comes from the handler message.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				System.out.println(result);
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					// err 0 means success; any other value shows the server's errmsg. Every
					// getString or getInt throws JSONException if its key is absent, so one
					// missing field skips the commit and posts message 3.
					int retCode = jsonObject.getInt("err");
					if (retCode == 0) {
						String user_id = jsonObject.getString("id");
						String phone = usernameEditText.getText().toString();
						String isvip = jsonObject.getString("isvip");
						// The value is discarded, but the key must still be present or parsing
						// fails.
						jsonObject.getString("rnum");
						String fam = jsonObject.getString("fam");
						String pei_count = jsonObject.getString("pei_count");
						String ydpei_count = jsonObject.getString("ydpei_count");
						String se_count = jsonObject.getString("se_count");
						String name =  jsonObject.getString("name");
						Log.i("次数", pei_count+"ni"+se_count);
						String zxnum  = jsonObject.getString("zxnum");
						int dxvip  = jsonObject.getInt("114vip");
						String username  = jsonObject.getString("username");
						int  nopay  = jsonObject.getInt("nopay");
						edit.putString("exp", jsonObject.getString("exp"));
						String  random  = jsonObject.getString("random");
						edit.putString("user_id", user_id);
						edit.putString("user_name", phone);
						edit.putString("phone", phone);
						edit.putString("ydpei_count", ydpei_count);
						edit.putString("pei_count", pei_count);
						edit.putString("se_count", se_count);
						edit.putString("isvip", isvip);
						edit.putString("fam", fam);
						edit.putString("name", name);
						edit.putString("zxnum", zxnum);
						edit.putString("username", username);
						// Stores the hash of the box text as it is now, not of the password field
						// captured at click time.
						edit.putString("passwords", new MyMD5Util().MD5(passwordEditText.getText()+""));
						edit.putString("dxvip", dxvip+"");
						edit.putInt("nopay", nopay);
						edit.putString("random", random);
						// Also persists anything queued earlier on the editor, including the
						// u_password entry from the click.
						edit.commit();
						LoginInfoDB db = new LoginInfoDB(UserLoginActivity.this,"login.db", null, 1);
						// Deleting before inserting leaves one row per phone number even after
						// repeated logins.
						db.delete(phone);
						db.insert(phone, new MyMD5Util().MD5(password), flags);
						db.close();
						// Checked in order, so if several extras are "true", the first match wins.
						if ("true".equals(getIntent().getStringExtra("add_yuyue_info"))) {
							Intent intent = new Intent(UserLoginActivity.this,
							PassDatePageActivity.class);
							startActivity(intent);
							finish();
						} else if ("true".equals(getIntent().getStringExtra("add_add__family"))) {
							Intent intent = new Intent(UserLoginActivity.this,AddQFamilyActivity.class);
							startActivity(intent);
							finish();
						}else if ("true".equals(getIntent().getStringExtra("healthcard"))) {
							Intent intent = new Intent(UserLoginActivity.this,MainActivity.class);
							startActivity(intent);
							finish();
						}else{
							finish();
						}
					} else {
						Toast toast = Toast.makeText(UserLoginActivity.this,jsonObject.getString("errmsg"), Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(3);
				}

			}
			// Runs for success, server error, parse failure and null result alike.
			dialog.cancel();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	}

	public class OnClickListenerImpl implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.signin_button:
				String username = usernameEditText.getText()+"";
				password = passwordEditText.getText().toString();
				edit.putString("u_password", "password");
				// String concatenation never yields null, so only the empty check matters for
				// username.
				if (username == null || "".equals(username)|| password == null|| "".equals(password)) {
					Toast toast = Toast.makeText(UserLoginActivity.this, "账号或密码未填写",Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					// Mainland mobile number pattern
					String regest_phone = "^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$";
					boolean isPhone = username.trim().matches(regest_phone);
					if (isPhone) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						// Hides the keyboard before the task's progress dialog appears.
						imm.hideSoftInputFromWindow(UserLoginActivity.this.getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
						MyTask myTask = new MyTask();
						myTask.execute("http://ehealth.example/interface/yjkapi.php?c=login");
					} else {
						Toast toast = Toast.makeText(UserLoginActivity.this,
								"请输入您注册的手机号", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
				break;
			case R.id.button1:
				Intent intent = new Intent(UserLoginActivity.this,UserRegisterActivity.class);
				startActivity(intent);
				break;
			}
		}

	}

}
