/*
 * Screen with two tabs: one shows the card balance and the other activates a physical card. On
 * create and on every resume, a missing user_id hides the content, opens UserLoginActivity with
 * healthcard set to "true", and finishes; otherwise BalanceTask fetches the balance. The
 * activation button builds a day-based token, then runs checked(), which copies the trimmed inputs
 * into health_cards and health_pwds for ActivationTask to send. Both tasks report timeouts as
 * handler code 3 and other IO errors as code 4, and both parse an "err" code from the JSON reply.
 * The tab labels swap which layout is visible and recolor themselves.
 */
package net.velrolia.ehealth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.velrolia.ehealth.service.HttpService;
import net.velrolia.ehealth.util.MyMD5Util;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实体卡激活　查询余额页面
 */
public class HealthCardActivationActivity extends Activity {
	/**
	 * Same preferences name as the home screen, so user_id, random and se_count are shared across
	 * screens.
	 */
	private static final String FILENAME = "ehealth";
	private SharedPreferences share = null;
	/**
	 * Used only to write back se_count after a successful activation.
	 */
	private SharedPreferences.Editor edit = null;
	ImageView bg;
	TextView activations;
	TextView balances;
	LinearLayout balance_layout;
	LinearLayout activation_layout;
	EditText health_card;
	EditText health_pwd;
	Button activationss;
	TextView kindly_reminder;
	TextView y_e;
	Button recharge;
	/**
	 * Set in the activation click handler just before ActivationTask is created, and read in its
	 * doInBackground.
	 */
	String token;
	/**
	 * Filled by checked(), which must run before ActivationTask so these hold the current inputs.
	 */
	String health_cards;
	String health_pwds;
	LinearLayout health;
	RelativeLayout look_feeinfo;
	/**
	 * Created on the main thread so background tasks can show toasts through it; code 3 means a
	 * connect timeout, code 4 other network failure.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 3:
				Toast toast = Toast.makeText(
						HealthCardActivationActivity.this, "网络不给力，请稍后重试", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;
			case 4:
				Toast toast1 = Toast.makeText(
						HealthCardActivationActivity.this, "网络连接不可用", Toast.LENGTH_LONG);
				toast1.setGravity(Gravity.CENTER, 0, 0);
				toast1.show();

			default:
				break;
			}

		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health_card_activation);
		share = super.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		edit = share.edit();
		health = (LinearLayout) findViewById(R.id.health);
		look_feeinfo = (RelativeLayout) findViewById(R.id.look_feeinfo);
		// An empty user_id is treated as not logged in.
		String strPhone = share.getString("user_id", "");
		if (strPhone == null || "".equals(strPhone)) {
			health.setVisibility(View.INVISIBLE);
			Intent intent = new Intent(HealthCardActivationActivity.this,
					UserLoginActivity.class);
			intent.putExtra("healthcard", "true");
			startActivity(intent);
			// finish() does not return, so the view lookups and listeners below are still set up.
			finish();

		} else {
			BalanceTask balanceTask = new BalanceTask();
			balanceTask.execute("http://ehealth.example/interface/yjkapi.php");
		}
		bg = (ImageView) findViewById(R.id.bg);
		balances = (TextView) findViewById(R.id.balances);
		activations = (TextView) findViewById(R.id.activations);
		balance_layout = (LinearLayout) findViewById(R.id.balance_layout);
		activation_layout = (LinearLayout) findViewById(R.id.activation_layout);
		health_card = (EditText) findViewById(R.id.health_card);
		health_pwd = (EditText) findViewById(R.id.health_pwd);
		activationss = (Button) findViewById(R.id.activationss);
		kindly_reminder = (TextView) findViewById(R.id.kindly_reminder);
		y_e = (TextView) findViewById(R.id.y_e);
		recharge = (Button) findViewById(R.id.recharge);
		activationss.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The token input is user_id followed by today's local date as yyyy-MM-dd, so it
				// changes daily.
				SimpleDateFormat sDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd");
				String date = sDateFormat.format(new java.util.Date());
				Log.i("之前",
						share.getString("user_id", "") + date);
				MyMD5Util md5 = new MyMD5Util();
				String md5Hex = md5.MD5(share.getString("user_id", "") + date);
				// Keeps characters 10 through 19 of the digest, ten characters, so the digest must
				// be at least 20 characters long.
				token = (String) md5Hex.subSequence(10, 20);

				// No request is sent when checked() rejects the inputs; it has already shown the
				// reason.
				boolean flag = checked();
				if (flag) {
					ActivationTask myTask = new ActivationTask();
					myTask.execute("http://ehealth.example/interface/yjkapi.php?c=activation");
				}

			}
		});
		recharge.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HealthCardActivationActivity.this,
						Inpour_Activity.class);
				startActivity(intent);
			}
		});
		look_feeinfo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HealthCardActivationActivity.this,
						FeeinfoActivity.class);
				startActivity(intent);
			}
		});
		// Balance tab: shows its layout, hides activation, and highlights its own label in
		// rgb(28,169,186) while the other turns white.
		balances.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				balance_layout.setVisibility(View.VISIBLE);
				activation_layout.setVisibility(View.GONE);
				Log.i("你好啊", "你好111a");
				bg.setImageResource(R.drawable.balance);
				balances.setTextColor(Color.rgb(28, 169, 186));
				activations.setTextColor(Color.rgb(255, 255, 255));
			}
		});
		// Mirror of the balance tab for the activation layout.
		activations.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				balance_layout.setVisibility(View.GONE);
				activation_layout.setVisibility(View.VISIBLE);
				bg.setImageResource(R.drawable.activation);
				balances.setTextColor(Color.rgb(255, 255, 255));
				activations.setTextColor(Color.rgb(28, 169, 186));

			}
		});

	}

	private class ActivationTask extends AsyncTask<String, Integer, String> {
		/**
		 * The dialog is shown as soon as the task object is constructed on the UI thread, before
		 * execute, and is cancelled in onPostExecute.
		 */
		final ProgressDialog dialog = ProgressDialog.show(
				HealthCardActivationActivity.this, "", "正在激活会员，请稍后...",
				true);

		@Override
		protected String doInBackground(String... params) {
			try {
				// Posted fields are user id, card number, password and the day token, with the
				// endpoint taken from params[0].
				ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("unit", "yjkclient"));
				list.add(new BasicNameValuePair("uid", share.getString("user_id",
						"")));
				list.add(new BasicNameValuePair("cardno", health_cards));
				list.add(new BasicNameValuePair("pass", health_pwds));
				list.add(new BasicNameValuePair("token", token));
				HttpEntity entity = HttpService.getEntity(params[0], list,
						2);
				return HttpService.toString(entity);
			} catch (ConnectTimeoutException e) {

				// ConnectTimeoutException is an IOException subclass, so it must be caught first
				// to get its own code.
				handler.sendEmptyMessage(3);
			} catch (IOException e) {

				handler.sendEmptyMessage(4);

			}
			// A null result tells onPostExecute the failure was already reported and skips
			// parsing.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.cancel();
			if (result != null) {
				System.out.println(result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("err");
					if (retCode == 0) {
						// The success message depends on the first two characters of the card
						// field's text. "18" also raises se_count by 2, for example "3" becomes
						// "5". "58" and "28" share one message, and any other prefix shows no
						// toast but still clears the fields.
						String cardPrefix = health_card.getText().subSequence(0, 2)
								.toString();
						if (cardPrefix.equals("18")) {
							Toast toast = Toast.makeText(
									HealthCardActivationActivity.this, "恭喜您！会员卡激活成功！",
									Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							// se_count is stored as a string and parsed here.
							int se_count = Integer.parseInt(share.getString(
									"se_count", ""));
							int num = se_count + 2;
							edit.putString("se_count", "" + num);
							edit.commit();
						} else if (cardPrefix.equals("58")) {
							Toast toast = Toast.makeText(
									HealthCardActivationActivity.this,
									"恭喜您！会员卡激活成功！赶快去添加您关心的老人吧", Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						} else if (cardPrefix.equals("28")) {
							Toast toast = Toast.makeText(
									HealthCardActivationActivity.this,
									"恭喜您！会员卡激活成功！赶快去添加您关心的老人吧", Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
						health_card.setText("");
						health_pwd.setText("");

					} else {
						// Nonzero err shows the server's errmsg text unchanged.
						Toast toast = Toast.makeText(
								HealthCardActivationActivity.this,
								jsonObject.getString("errmsg"), Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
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

	private class BalanceTask extends AsyncTask<String, Integer, String> {
		/**
		 * Same dialog lifecycle as ActivationTask, with a balance-loading message.
		 */
		final ProgressDialog dialog = ProgressDialog.show(
				HealthCardActivationActivity.this, "", "正在获取您的余额，请稍等...",
				true);

		@Override
		protected String doInBackground(String... params) {
			try {
				ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("uid", share.getString("user_id",
						"")));
				list.add(new BasicNameValuePair("unit", "yjkclient"));
				list.add(new BasicNameValuePair("c", "get_profile"));
				// The stored random value goes with uid; when the server rejects it, onPostExecute
				// offers a fresh login.
				list.add(new BasicNameValuePair("random", share.getString(
						"random", "") + ""));
				HttpEntity entity = HttpService.getEntity(params[0], list,
						2);
				Log.i("params[0]", params[0] + "");
				return HttpService.toString(entity);
			} catch (ConnectTimeoutException e) {

				handler.sendEmptyMessage(3);
			} catch (IOException e) {

				handler.sendEmptyMessage(4);

			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.cancel();
			if (result != null) {
				System.out.println(result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("err");
					if (retCode == 0) {
						// Shows the returned money with a yuan sign prefix.
						y_e.setText("￥" + jsonObject.getString("money"));
					
					}else if("随机码验证失败".equals(jsonObject.getString("errmsg").trim())){
						
						new AlertDialog.Builder(HealthCardActivationActivity.this)
						.setMessage("登录身份已过期是否重新登录？")
						.setPositiveButton("登录",
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog,
											int which) {
										Intent intent = new Intent(HealthCardActivationActivity.this,
												UserLoginActivity.class);
										intent.putExtra("healthcard", "true");
										startActivity(intent);
										finish();
									}

								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog,
											int which) {

										Intent intent = new Intent(HealthCardActivationActivity.this,
												MainActivity.class);
										startActivity(intent);
										finish();
									}

								}).show();
						
					} else {
						Toast toast = Toast.makeText(
								HealthCardActivationActivity.this,
								jsonObject.getString("errmsg"), Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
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

	/**
	 * Validates the card number first, then the password, showing only the first missing field's
	 * prompt. It returns true only when both are non-empty after trimming.
	 */
	protected boolean checked() {
		health_cards = health_card.getText().toString().trim();
		health_pwds = health_pwd.getText().toString().trim();
		boolean flag = true;

		if (health_cards != null && !"".equals(health_cards)) {
			if (health_pwds == null || "".equals(health_pwds)) {
				flag = false;
				Toast toast = Toast.makeText(HealthCardActivationActivity.this,
						"请输入实体卡密码", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		} else {
			flag = false;
			Toast toast = Toast.makeText(HealthCardActivationActivity.this,
					"请输入实体卡账号", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}

		return flag;
	}

	/**
	 * Repeats the login check on every return to the screen, so the balance is fetched again, for
	 * example after coming back from recharge.
	 */
	protected void onResume() {
		
		super.onResume();
		String strPhone = share.getString("user_id", "");
		if (strPhone == null || "".equals(strPhone)) {
			health.setVisibility(View.INVISIBLE);
			Intent intent = new Intent(HealthCardActivationActivity.this,
					UserLoginActivity.class);
			intent.putExtra("healthcard", "true");
			startActivity(intent);
			finish();

		} else {
			BalanceTask balanceTask = new BalanceTask();
			balanceTask.execute("http://ehealth.example/interface/yjkapi.php");
		}
		
	}
	
	/**
	 * Back always opens MainActivity and finishes this screen instead of returning to whatever
	 * screen launched it.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(HealthCardActivationActivity.this,
					MainActivity.class);
			startActivity(intent);
			finish();
			return false;

		}else {
			return super.onKeyDown(keyCode, event);
		}

	}

}
