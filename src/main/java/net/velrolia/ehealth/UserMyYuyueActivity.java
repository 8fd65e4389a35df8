/*
 * Lists the user's bookings and lets unpaid ones be paid or any one be booked again. One MyTask
 * class serves two calls built on URL: with an empty second parameter it loads my_yuyue and
 * rebuilds lists, and with a booking id it posts yuyue_done after payment and, on success, starts
 * a new my_yuyue load to refresh the list. MyAdapter renders lists and launches both actions;
 * rebooking writes the doctor and hospital fields into the shared preferences before opening
 * YYDatePageActivity with again=true.
 */
package net.velrolia.ehealth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.payservice.PayClient;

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

//我的预约列表
public class UserMyYuyueActivity extends Activity {
	private static final String FILENAME = "ehealth";
	/**
	 * Ends with c=, so each call appends its action name, e.g. URL + "my_yuyue" or URL +
	 * "yuyue_done".
	 */
	private static final String URL = "http://app.example/interface/yjkapi.php?c=";
	private SharedPreferences share = null;
	/**
	 * Editor kept for the rebook buttons; commit is called once after all seven fields are put.
	 */
	private SharedPreferences.Editor edit = null;
	private ListView myuyueiList;
	private TextView no_yuyue;
	/**
	 * Rebuilt on each successful list load; MyAdapter reads it by position.
	 */
	private ArrayList<HashMap<String, String>> lists = new ArrayList<HashMap<String, String>>();

	/**
	 * Receives codes from MyTask's background thread: 3 after a connect timeout, 4 after any other
	 * I/O error. Created on the main thread with the activity, so its toasts run there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Toast toast = null;
			switch (msg.what) {
			case 3:
				toast = Toast.makeText(UserMyYuyueActivity.this, "网络不给力，请稍后重试", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;
			case 4:
				toast = Toast.makeText(UserMyYuyueActivity.this, "网络连接不可用", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myyuyue_main);
		ExitManager.getInstance().addActivity(this);
		share = super.getSharedPreferences(FILENAME, MODE_PRIVATE);
		edit = share.edit();
		myuyueiList = (ListView) findViewById(R.id.myuyueiList);
		no_yuyue = (TextView) findViewById(R.id.no_yuyue);
		findViewById(R.id.btn_return).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		new MyTask().execute(URL + "my_yuyue", "");
	}

	private void toast(String s) {
		Toast toast = Toast.makeText(this, s, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	// params: url, 预约id（yuyue_done 时）
	private class MyTask extends AsyncTask<String, Integer, String> {
		/**
		 * Each MyTask shows its own blocking dialog at construction, so the refresh after payment
		 * shows a second dialog once the first has been cancelled.
		 */
		final ProgressDialog dialog = ProgressDialog.show(UserMyYuyueActivity.this, "", "正在获取数据，请稍后...", true);
		/**
		 * Set in doInBackground and read in onPostExecute to choose between the refresh branch and
		 * the list-building branch.
		 */
		boolean done;

		@Override
		protected String doInBackground(String... params) {
			try {
				// Both callers always pass two strings, so params[1] exists: "" marks a list load
				// and a booking id marks payment confirmation, which also adds the id field.
				done = !"".equals(params[1]);
				ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
				pairs.add(new BasicNameValuePair("unit", "yjkclient"));
				pairs.add(new BasicNameValuePair("uid", share.getString("user_id", "")));
				pairs.add(new BasicNameValuePair("random", share.getString("random", "")));
				if (done) {
					pairs.add(new BasicNameValuePair("id", params[1]));
				}
				HttpEntity entity = HttpService.getEntity(params[0], pairs, 2);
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
				try {
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject.getInt("err") != 0) {
						// Exact text match: the empty-state label shows only for that message; any
						// other error is toasted and the list is left as it was.
						if ("暂无预约".equals(jsonObject.getString("errmsg"))) {
							no_yuyue.setVisibility(View.VISIBLE);
						} else {
							toast(jsonObject.getString("errmsg"));
						}
					} else if (done) {
						// Payment confirmed: reload the list so the paid row switches from unpaid
						// to booked.
						new MyTask().execute(URL + "my_yuyue", "");
					} else {
						// Cleared first so a reload after payment replaces the rows instead of
						// appending to them.
						lists.clear();
						JSONArray jsonArray = jsonObject.getJSONArray("list");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject json = (JSONObject) jsonArray.opt(i);
							HashMap<String, String> map = new HashMap<String, String>();
							for (String key : new String[] { "id", "tagdate", "tagtime", "name", "idcard",
									"status", "hospitalname", "doctorname", "doctorid", "hospitalid", "fee", "feedesc",
									"doctorsex", "doctorrank", "speciality", "introduction" }) {
								// Every key in the array must be present in each entry; a missing
								// one throws JSONException, which skips the adapter update
								// entirely.
								map.put(key, json.getString(key));
							}
							lists.add(map);
						}
						// Hides the empty-state label in case an earlier load had shown it.
						no_yuyue.setVisibility(View.GONE);
						myuyueiList.setAdapter(new MyAdapter());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return lists.size();
		}

		@Override
		public Object getItem(int position) {
			return lists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = getLayoutInflater().inflate(R.layout.item_yuyue, null);
			final HashMap<String, String> map = lists.get(position);
			((TextView) convertView.findViewById(R.id.yuyue_date)).setText(map.get("tagdate") + " " + map.get("tagtime"));
			((TextView) convertView.findViewById(R.id.yuyue_username_idcard)).setText(map.get("name") + "  " + map.get("idcard"));
			((TextView) convertView.findViewById(R.id.yuyue_hospital)).setText(map.get("hospitalname"));
			((TextView) convertView.findViewById(R.id.yuyue_doctorname)).setText(map.get("doctorname"));
			((TextView) convertView.findViewById(R.id.yuyue_fee)).setText("¥" + map.get("fee"));
			((TextView) convertView.findViewById(R.id.yuyue_feeinfo)).setText(map.get("feedesc"));
			TextView status = (TextView) convertView.findViewById(R.id.yuyue_status);
			View pay = convertView.findViewById(R.id.pay);
			// Status "0" means unpaid and shows the pay button; any other value, including a
			// missing one, is shown as booked with the button hidden.
			if ("0".equals(map.get("status"))) {
				status.setText("未支付");
				pay.setVisibility(View.VISIBLE);
			} else {
				status.setText("已预约");
				pay.setVisibility(View.GONE);
			}
			pay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Payment uses the booking id as order id and the listed fee as amount; only a
					// true result sends yuyue_done with that id.
					if (PayClient.pay(UserMyYuyueActivity.this, map.get("id"), map.get("fee"))) {
						new MyTask().execute(URL + "yuyue_done", map.get("id"));
					} else {
						toast("支付未完成");
					}
				}
			});
			convertView.findViewById(R.id.reserve_again).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Copies the row's doctor and hospital into preferences under different key
					// names, e.g. doctorid is stored as doctor_id and hospitalid as hospital_id.
					edit.putString("doctor_id", map.get("doctorid"));
					edit.putString("doctor_name", map.get("doctorname"));
					edit.putString("doctor_sex", map.get("doctorsex"));
					edit.putString("doctor_rank", map.get("doctorrank"));
					edit.putString("doctor_speciality", map.get("speciality"));
					edit.putString("introduction", map.get("introduction"));
					edit.putString("hospital_id", map.get("hospitalid"));
					edit.commit();
					Intent intent = new Intent(UserMyYuyueActivity.this, YYDatePageActivity.class);
					// This activity stays open, so returning shows the list as it was last loaded.
					intent.putExtra("again", "true");
					startActivity(intent);
				}
			});
			return convertView;
		}
	}
}
