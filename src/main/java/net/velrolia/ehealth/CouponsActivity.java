/*
 * Fetches the signed-in user's coupons from the server and lists them. onCreate opens the
 * "ehealth" preferences and starts MyTask. Its background step posts the stored user id and random
 * token, and onPostExecute parses the JSON reply on the UI thread. A zero err fills listinfo and
 * attaches MyAdapter, which reads that same list. Specific errmsg texts either reveal the
 * empty-state view or offer a fresh login, and any other message is shown as a centered toast.
 */
package net.velrolia.ehealth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.velrolia.ehealth.service.HttpService;
import net.velrolia.ehealth.util.ExitManager;

import org.apache.http.HttpEntity;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//我的优惠券
public class CouponsActivity extends Activity {
	private SharedPreferences share = null;
	ListView mylist;
	TextView errmsg;
	/**
	 * Rows built by MyTask.onPostExecute, one map per coupon with name, value and expiry keys.
	 * MyAdapter reads this list directly, so it must be filled before the adapter is set.
	 */
	private ArrayList<HashMap<String, String>> listinfo = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupons);
		ExitManager.getInstance().addActivity(this);
		share = super.getSharedPreferences("ehealth", MODE_PRIVATE);
		mylist = (ListView) findViewById(R.id.mylist);
		errmsg = (TextView) findViewById(R.id.errmsg);
		ImageView btn_return = (ImageView) findViewById(R.id.btn_return);
		btn_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CouponsActivity.this.finish();
			}
		});
		// The URL arrives as params[0]; the request fields themselves are assembled in
		// doInBackground.
		new MyTask().execute("http://app.example/interface/yjkapi.php");
	}

	private class MyTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
				list.add(new BasicNameValuePair("unit", "yjkclient"));
				list.add(new BasicNameValuePair("c", "coupons"));
				// Missing preferences fall back to empty strings, so the request is still sent and
				// the server's reply decides what is shown.
				list.add(new BasicNameValuePair("uid", share.getString("user_id", "")));
				list.add(new BasicNameValuePair("random", share.getString("random", "")));
				HttpEntity entity = HttpService.getEntity(params[0], list, 2);
				return HttpService.toString(entity);
			} catch (ConnectTimeoutException e) {
			} catch (IOException e) {
			}
			// Reached only after a connect timeout or other I/O failure; the null makes
			// onPostExecute show the retry toast.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				Toast.makeText(CouponsActivity.this, "网络不给力，请稍后重试", Toast.LENGTH_LONG).show();
				return;
			}
			try {
				JSONObject jsonObject = new JSONObject(result);
				// getInt throws JSONException when err is absent, which skips every branch below
				// and only prints the trace.
				if (jsonObject.getInt("err") == 0) {
					JSONArray jsonArray = jsonObject.getJSONArray("list");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsons = jsonArray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("name", jsons.getString("name"));
						map.put("value", jsons.getString("value"));
						map.put("expiry", jsons.getString("expiry"));
						// MyTask runs once per onCreate, so listinfo starts empty and ends up
						// holding exactly the rows of this reply.
						listinfo.add(map);
					}
					mylist.setAdapter(new MyAdapter());
				} else if ("暂无优惠券".equals(jsonObject.getString("errmsg").trim())) {
					errmsg.setVisibility(View.VISIBLE);
				} else if ("随机码验证失败".equals(jsonObject.getString("errmsg").trim())) {
					// Login opens UserLoginActivity with healthcard=true and cancel opens
					// MainActivity; both close this screen, so either choice leaves the coupon
					// page.
					new AlertDialog.Builder(CouponsActivity.this).setMessage("登录身份已过期是否重新登录？")
							.setPositiveButton("登录", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(CouponsActivity.this, UserLoginActivity.class);
									intent.putExtra("healthcard", "true");
									startActivity(intent);
									CouponsActivity.this.finish();
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(CouponsActivity.this, MainActivity.class);
									startActivity(intent);
									CouponsActivity.this.finish();
								}
							}).show();
				} else {
					Toast toast = Toast.makeText(CouponsActivity.this, jsonObject.getString("errmsg"), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listinfo.size();
		}

		@Override
		public Object getItem(int position) {
			return listinfo.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and the passed convertView is not reused.
			convertView = getLayoutInflater().inflate(R.layout.item_coupons, null);
			HashMap<String, String> map = listinfo.get(position);
			((TextView) convertView.findViewById(R.id.content)).setText(map.get("name"));
			((TextView) convertView.findViewById(R.id.fee)).setText("¥" + map.get("value"));
			((TextView) convertView.findViewById(R.id.date)).setText("有效期至：" + map.get("expiry"));
			return convertView;
		}
	}
}
