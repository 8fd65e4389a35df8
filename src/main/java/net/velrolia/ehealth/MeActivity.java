/*
 * Shows the member-center screen. It reads login state, user name, unpaid count and VIP tier from
 * the shared "ehealth" preferences and switches between logged-in and logged-out layouts. When
 * logged in, it starts ProfileTask to fetch the account balance, and onPostExecute either writes
 * that balance into the fee view or handles an expired login. The onClick method routes each menu
 * view to its screen, checking network and login first where needed. Back always returns to
 * MainActivity.
 */
package net.velrolia.ehealth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.velrolia.ehealth.color.util.isNetworkConnected;
import net.velrolia.ehealth.service.HttpService;

import org.apache.http.HttpEntity;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MeActivity extends Activity {

	Button login;//登入按钮
	Button register;//注册按钮
	ImageView vip;//Vip标识
	TextView vipts;//提示信息
	/**
	 * notlogin is shown alone for logged-out users; ture_login, user_m and jfyebg are shown
	 * together only when logged in.
	 */
	LinearLayout notlogin;
	LinearLayout ture_login;
	TextView user_id;
	LinearLayout user_m;
	TextView myyuys;
	TextView fee;
	RelativeLayout jfyebg;
	/**
	 * Same preferences file name that MainActivity uses, so both screens see the same login and
	 * "nopay" values.
	 */
	private SharedPreferences share = null;
	private SharedPreferences.Editor edit = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_me);
		share = super.getSharedPreferences("ehealth", MODE_PRIVATE);
		edit = share.edit();
		login=(Button) findViewById(R.id.login);
		vipts=(TextView) findViewById(R.id.vipts);
		register=(Button) findViewById(R.id.register);
		vip=(ImageView) findViewById(R.id.vip);
		user_id=(TextView) findViewById(R.id.user_id);
		notlogin=(LinearLayout) findViewById(R.id.notlogin);
		ture_login=(LinearLayout) findViewById(R.id.ture_login);
		user_m=(LinearLayout) findViewById(R.id.user_m);
		jfyebg=(RelativeLayout) findViewById(R.id.jfyebg);
		myyuys=(TextView) findViewById(R.id.myyuys);
		fee=(TextView) findViewById(R.id.fees);
		// The VIP badge and the balance text are clickable and open their detail screens without
		// any login check.
		vip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MeActivity.this, VipActivity.class);
				startActivity(intent);
			}
		});
		fee.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MeActivity.this, FeeinfoActivity.class);
				startActivity(intent);
				
			}
		});
		// The balance request runs in the background while the rest of the logged-in layout is
		// filled from preferences right away, so the fee text updates only when the response
		// arrives.
		String strPhone = share.getString("user_id", "");
		if (strPhone != null && !"".equals(strPhone)) {
			ProfileTask profileTask = new ProfileTask();
			profileTask.execute("http://health-api.example/interface/yjkapi.php");
			notlogin.setVisibility(View.GONE);
			ture_login.setVisibility(View.VISIBLE);
			user_m.setVisibility(View.VISIBLE);
			jfyebg.setVisibility(View.VISIBLE);
			user_id.setText(share.getString("username", ""));
			// Same rule as MainActivity's badge: a "nopay" of 1 or more shows myyuys.
			if (share.getInt("nopay", 0) >= 1) {
				myyuys.setVisibility(View.VISIBLE);
			}else {
				myyuys.setVisibility(View.GONE);
			}
			// Tiers are checked from the top down, so "dxvip" "1" wins even when "isvip" is also
			// "1". Any other value, including a missing key, falls to the entry tier.
			if (share.getString("dxvip", "").equals("1")) {
				vipts.setText("您已是最高会员等级");
				vip.setImageResource(R.drawable.vipfor114);
			}else if (share.getString("isvip", "").equals("1")) {
				vipts.setText("再消费1000元即可升级为VIP会员");
				vip.setImageResource(R.drawable.common_vip);
			}else {
				vipts.setText("任意一次消费即可升级为普通会员");
				vip.setImageResource(R.drawable.register_vip);
			}
		}
		else {
			notlogin.setVisibility(View.VISIBLE);
			user_m.setVisibility(View.GONE);
			jfyebg.setVisibility(View.GONE);
			ture_login.setVisibility(View.GONE);
		}
		
	}
	/**
	 * Dispatches on the clicked view's id. Every branch except about and sett requires an
	 * available network and otherwise shows a toast. my_yuy, myfamily and coupons also require a
	 * non-empty "user_id" and send logged-out users to UserLoginActivity instead.
	 */
	public void onClick(View view) {
		if (R.id.login==view.getId()) {
			isNetworkConnected isNet = new isNetworkConnected();
			if (isNet.isNetworkAvailable(MeActivity.this)) {
				Intent intent = new Intent(this,
						UserLoginActivity.class);
				startActivity(intent);
			}
			else{
				Toast toast=Toast.makeText(MeActivity.this, "当前网络不可用", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
			    toast.show();
			}
			
		}
		else if (R.id.register==view.getId()) {
			isNetworkConnected isNet = new isNetworkConnected();
			if (isNet.isNetworkAvailable(MeActivity.this)) {
				Intent intent = new Intent(this,
						UserRegisterActivity.class);
				startActivity(intent);
			}else{
				Toast toast=Toast.makeText(MeActivity.this, "当前网络不可用", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
			    toast.show();
			}
			
			
		}
		else if (R.id.about==view.getId()) {
			Intent intent = new Intent(this,
					AboutActivity.class);
			startActivity(intent);
		}
		else if (R.id.my_yuy==view.getId()) {
			isNetworkConnected isNet = new isNetworkConnected();
			if (isNet.isNetworkAvailable(MeActivity.this)) {
				String strPhone = share.getString("user_id", "");
				if (strPhone != null && !"".equals(strPhone)) {
					Intent intent = new Intent(this,UserMyYuyueActivity.class);
					startActivity(intent);
				}
				else {
					Intent intent = new Intent(this,UserLoginActivity.class);
					startActivity(intent);
				}
			}else {
				Toast toast=Toast.makeText(MeActivity.this, "当前网络不可用", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
			    toast.show();
			}
			
			
		}
		else if (R.id.sett==view.getId()) {
			Intent intent = new Intent(this,
					SettingActivity.class);
			startActivity(intent);
		}
		else if (R.id.my_order==view.getId()) {
			// my_order and my_like have no login check; they open WebActivity with different
			// "forwhat" values.
			isNetworkConnected isNet = new isNetworkConnected();
			if (isNet.isNetworkAvailable(MeActivity.this)) {
				Intent intent = new Intent(this,
						WebActivity.class);
				intent.putExtra("forwhat", "order");
				startActivity(intent);
			}else {
				Toast.makeText(MeActivity.this, "当前没有可访问的网络，请连接网络再重试", Toast.LENGTH_LONG).show();
			}
		}
		else if (R.id.my_like==view.getId()) {
			isNetworkConnected isNet = new isNetworkConnected();
			if (isNet.isNetworkAvailable(MeActivity.this)) {
				Intent intent = new Intent(this,
						WebActivity.class);
				intent.putExtra("forwhat", "sc");
				startActivity(intent);
			}else {
				Toast.makeText(MeActivity.this, "当前没有可访问的网络，请连接网络再重试", Toast.LENGTH_LONG).show();
			}
		}
		else if (R.id.myfamily==view.getId()) {
			isNetworkConnected isNet = new isNetworkConnected();
			if (isNet.isNetworkAvailable(MeActivity.this)) {
				String strPhone = share.getString("user_id", "");
				if (strPhone != null && !"".equals(strPhone)) {
					Intent intent = new Intent(this,MyQFamilyActivity.class);
					// An empty "update_family" extra is passed; how MyQFamilyActivity reads it is
					// not shown here.
					intent.putExtra("update_family", "");
					startActivity(intent);
				}
				else {
					Intent intent = new Intent(this,UserLoginActivity.class);
					startActivity(intent);
				}
			}else{
				Toast toast=Toast.makeText(MeActivity.this, "当前网络不可用", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
			    toast.show();
			}

			
			
		}
	else if (R.id.coupons==view.getId()) {
		isNetworkConnected isNet = new isNetworkConnected();
		if (isNet.isNetworkAvailable(MeActivity.this)) {
			String strPhone = share.getString("user_id", "");
			if (strPhone != null && !"".equals(strPhone)) {
				Intent intent = new Intent(this,CouponsActivity.class);
				startActivity(intent);
			}
			else {
				Intent intent = new Intent(this,UserLoginActivity.class);
				startActivity(intent);
			}
		}else{
			Toast toast=Toast.makeText(MeActivity.this, "当前网络不可用", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
		    toast.show();
		}

		
		
	}
		
	}
	/**
	 * Repeats the onCreate logic so login or logout done elsewhere is shown on return. Because
	 * onResume also follows onCreate, the first showing starts two ProfileTask requests, one per
	 * URL.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		String strPhone = share.getString("user_id", "");
		if (strPhone != null && !"".equals(strPhone)) {
			ProfileTask profileTask = new ProfileTask();
			profileTask.execute("http://203.0.113.10/app_service/yjkinterface.php?c=get_profile&unit=yjkclient&uid="+share.getString("user_id", ""));
			notlogin.setVisibility(View.GONE);
			ture_login.setVisibility(View.VISIBLE);
			user_m.setVisibility(View.VISIBLE);
			jfyebg.setVisibility(View.VISIBLE);
			user_id.setText(share.getString("username", ""));
			if (share.getInt("nopay", 0) >= 1) {
				myyuys.setVisibility(View.VISIBLE);
			}else {
				myyuys.setVisibility(View.GONE);
			}
			if (share.getString("dxvip", "").equals("1")) {
				vipts.setText("您已是最高会员等级");
				vip.setImageResource(R.drawable.vipfor114);
			}else if (share.getString("isvip", "").equals("1")) {
				vipts.setText("再消费1000元即可升级为VIP会员");
				vip.setImageResource(R.drawable.common_vip);
			}else {
				vipts.setText("任意一次消费即可升级为普通会员");
				vip.setImageResource(R.drawable.register_vip);
			}
		}
		else {
			notlogin.setVisibility(View.VISIBLE);
			ture_login.setVisibility(View.GONE);
			user_m.setVisibility(View.GONE);
			jfyebg.setVisibility(View.GONE);
		}
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always starts MainActivity and finishes this screen; super is not called for this
		// key, so the default back handling is skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			Intent intent = new Intent(this,MainActivity.class);
			startActivity(intent);
			this.finish();
			return false;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	 /**
	  * Fetches the profile off the UI thread and updates views in onPostExecute; it reads share
	  * from the enclosing activity.
	  */
	 private class ProfileTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

				// The uid and "random" values from preferences are sent as form fields on top of
				// whatever the URL carries; an empty "random" is sent as an empty string.
				nameValuePairs.add(new BasicNameValuePair("uid", share.getString("user_id", "")));
				nameValuePairs.add(new BasicNameValuePair("unit", "yjkclient"));
				nameValuePairs.add(new BasicNameValuePair("c", "get_profile"));
				nameValuePairs.add(new BasicNameValuePair("random", share.getString("random", "")+""));
				HttpEntity entity = HttpService.getEntity(params[0],
						nameValuePairs, 2);

				String str = HttpService.toString(entity);

				return str;

			} catch (ConnectTimeoutException e) {
			} catch (IOException e) {
			}
			return null;
			
		}
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				JSONObject jsonObject;
				System.out.println(result);
				try {
					jsonObject = new JSONObject(result);
					Log.i("获取我的错误",result);
					// A reply without an integer "err" throws JSONException, which is caught below
					// with no UI change.
					int retCode = jsonObject.getInt("err");
					if (retCode == 0) {
						// The "money" string is shown as is; a reply with "money" 12.50 displays
						// "余额：¥12.50".
						fee.setText("余额："+"¥"+jsonObject.getString("money"));
					} else {
						// Only this exact server message, after trimming, is treated as an expired
						// login; both dialog buttons then finish this activity, sending the user
						// either to login or back to MainActivity.
						if ("随机码验证失败".equals(jsonObject.getString("errmsg").trim())) {
							new AlertDialog.Builder(MeActivity.this).setMessage("登录身份已过期是否重新登录？")
									.setPositiveButton("登录", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent(MeActivity.this,
													UserLoginActivity.class);
											// The "healthcard" extra is set to "true" for
											// UserLoginActivity, whose handling of it is not shown
											// here.
											intent.putExtra("healthcard", "true");
											startActivity(intent);
											MeActivity.this.finish();
										}
									}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent(MeActivity.this,
													MainActivity.class);
											startActivity(intent);
											MeActivity.this.finish();
										}
									}).show();
						}else {
							// Any other non-zero "err" shows the server's errmsg in a centered
							// toast.
							Toast toast=Toast.makeText(MeActivity.this,
									jsonObject.getString("errmsg"), Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
						    toast.show();
						}
						
					}
				} catch (JSONException e) {
					// Malformed JSON is only logged, leaving the fee text unchanged.
					e.printStackTrace();
				}
			} else {
				Toast.makeText(MeActivity.this, "网络不给力，请稍后重试", Toast.LENGTH_LONG).show();
			}
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			
			super.onProgressUpdate(values);

		}
	 }
}
