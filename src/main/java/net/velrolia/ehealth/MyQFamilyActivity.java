/*
 * Shows the signed-in user's family entries loaded from the server, lets the user pick one, and
 * leads to the add screen. onCreate clears the stored "family" key, wires the views, builds a
 * Handler and starts FamilyListTask. That task fills the shared lists field from the JSON "list"
 * array and attaches MyAdapter. Item clicks copy the chosen row into the "ehealth"
 * SharedPreferences, then either open UpdateFamilyActivity or finish. Network failures in any
 * background task reach the UI thread as handler codes 3 (connect timeout) and 4 (other IO
 * errors).
 */
package net.velrolia.ehealth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.velrolia.ehealth.service.HttpService;

import org.apache.http.HttpEntity;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyQFamilyActivity extends Activity {
	private static final String FILENAME = "ehealth";
	private String alter_id;
	private String alter_phone;
	/**
	 * Rows shared by MyAdapter, the item-click handler and AlterPhoneTask; each map holds the keys
	 * name, sex, phone, idcard and id, all stored as Strings.
	 */
	private ArrayList<HashMap<String, Object>> lists;
	private ListView lv;
	private ImageView btn_return;
	TextView img_netease_top;
	TextView no_family;
	private Button add_person;
	private static View alter_view;
	private EditText et_alter_person;
	private Handler handler;
	private ArrayList<BasicNameValuePair> can_buy_list_paypairs;
	private SharedPreferences share = null;
	private SharedPreferences.Editor edit = null;
	TextView my_text;
	/**
	 * Index into lists of the row AlterPhoneTask rewrites after a successful phone change; it
	 * stays 0 unless assigned elsewhere.
	 */
	private int alter_int = 0;


	/**
	 * Last errmsg returned by FamilyListTask, read by the add button; it starts empty so equals()
	 * never sees null before the load returns.
	 */
	String errmsg = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_qfamily);

		// onPostExecute rewrites "family" with the server's error text, so removing it here keeps
		// a value from an earlier visit from lasting through this load.
		share = super.getSharedPreferences(FILENAME, MODE_PRIVATE);
		edit = share.edit();
		edit.remove("family");
		edit.commit();

		btn_return = (ImageView) findViewById(R.id.btn_return);
		img_netease_top = (TextView) findViewById(R.id.img_netease_top);
		no_family = (TextView) findViewById(R.id.no_family);
		my_text = (TextView) findViewById(R.id.my_text);
		Intent getUpdate = getIntent();
		String update = getUpdate.getStringExtra("update_family");
		// Any non-null "update_family" extra, even an empty one, switches the screen to its
		// alternate title and shows my_text; the same check later decides where an item click
		// goes.
		if(update != null){
			my_text.setVisibility(View.VISIBLE);
			img_netease_top.setText("常用联系人");
		}

		btn_return.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});


		share = super.getSharedPreferences(FILENAME, MODE_PRIVATE);

		// init must run before the task starts because onPostExecute fills lists and sets lv's
		// adapter.
		init();
		// Created on the main thread, so messages posted from doInBackground are handled on the UI
		// thread, where Toasts may be shown.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				Toast toast = null;
				switch (msg.what) {
				case 4:
					toast = Toast.makeText(MyQFamilyActivity.this, "网络连接不可用", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					break;
				case 3:
					toast = Toast.makeText(MyQFamilyActivity.this, "网络不给力，请稍后重试", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					break;
				}
			}
		};
		String url = "http://app.example/interface/yjkapi.php?c=family_list";
		// Creating the task also shows its progress dialog, because the dialog field initializer
		// runs in the constructor on this thread; handler is already assigned, which
		// doInBackground needs on failure.
		FamilyListTask myTask = new FamilyListTask();
		myTask.execute(url);
	}

	private void init() {
		lists = new ArrayList<HashMap<String, Object>>();

		lv = (ListView) findViewById(R.id.lv_yuyue_person);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {
				// arg2 indexes lists directly because MyAdapter maps each position one-to-one onto
				// lists; the +"" turns a missing key's null into the text "null". commit() writes
				// synchronously, so the next screen reads the new values.
				edit.putString("user_names", lists.get(arg2).get("name")+"");
				edit.putString("user_phone", lists.get(arg2).get("phone")+"");
				edit.putString("user_idcard", lists.get(arg2).get("idcard")+"");
				edit.putString("sex",lists.get(arg2).get("sex")+"");
				edit.putString("familyid",lists.get(arg2).get("id")+"");
				edit.commit();

				Intent getUpdate = getIntent();
				String update = getUpdate.getStringExtra("update_family");
				if(update != null){
					Intent  intents = new Intent(MyQFamilyActivity.this, UpdateFamilyActivity.class);
					intents.putExtra("update_family","");
					startActivity(intents);
				}else{

					finish();
				}

			}
		});
		add_person = (Button) findViewById(R.id.add_person);
		add_person.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {

				// Every path starts AddQFamilyActivity and finishes this screen; the familyss
				// count saved by FamilyListTask is read, but it does not change the outcome.
				if(errmsg.equals("无预约人")){
					Intent intent = new Intent(MyQFamilyActivity.this,AddQFamilyActivity.class);
					startActivity(intent);
					finish();
				}else{
				if(share.getInt("familyss" ,0)> 2){

					Intent intent = new Intent(MyQFamilyActivity.this,AddQFamilyActivity.class);
					startActivity(intent);
					finish();
				}else{

					Intent intent = new Intent(MyQFamilyActivity.this,AddQFamilyActivity.class);
					startActivity(intent);
					finish();
				}}
			}
		});
	}

	public void setOnAlter() {
		// 修改电话号码

		new AlertDialog.Builder(this).setTitle("修改电话号码").setView(alter_view)
				.setPositiveButton("修改", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						alter_phone = et_alter_person.getText()
								.toString();
						if (alter_phone == null || "".equals(alter_phone)) {
							Toast.makeText(MyQFamilyActivity.this,
									"修改，请输入手机号码", Toast.LENGTH_SHORT).show();

						} else {
							// Requires 11 digits: 13 then any digit, 15 then any digit except 4,
							// or 18 then any digit, followed by 8 more. Example: 15812345678
							// passes and 15412345678 is rejected.
							String regest_phone = "^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$";

							if (!alter_phone.matches(regest_phone)) {
								Toast.makeText(MyQFamilyActivity.this, "修改失败，请输入正确的手机号码...",
										Toast.LENGTH_SHORT).show();

							} else {
								AlterPhoneTask task = new AlterPhoneTask();
								String param = "http://app.example/interface/yjkapi.php?c=mod_reservation";
								task.execute(param);

							}
						}

					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * Loads the family list; its dialog is shown when the task is constructed and closed first
	 * thing in onPostExecute.
	 */
	private class FamilyListTask extends AsyncTask<String, Integer, String> {

		final ProgressDialog dialog = ProgressDialog.show(
				MyQFamilyActivity.this, "", "正在获取数据，请稍后...", true);

		/**
		 * Posts user_id and random from preferences plus fixed unit and type values. It returns
		 * the raw response text, or null after posting a handler code on a network failure.
		 */
		protected String doInBackground(String... params) {

			try {
				ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
				pairs.add(new BasicNameValuePair("uid", share.getString("user_id", "")));
				pairs.add(new BasicNameValuePair("unit","yjkclient"));
				pairs.add(new BasicNameValuePair("type", "2"));
				pairs.add(new BasicNameValuePair("random", share.getString("random", "")+""));
				HttpEntity entity = HttpService.getEntity(params[0], pairs,
						2);
				String result = HttpService.toString(entity);
				return result;
			} catch (ConnectTimeoutException e) {
				handler.sendEmptyMessage(3);
			} catch (IOException e) {
				handler.sendEmptyMessage(4);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			int retCode = 0;
			// The dialog is cancelled before any checks, so it also closes on a null result or on
			// bad JSON.
			dialog.cancel();
			if (result != null) {
				System.out.println(result);
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					// err 0 means success; any other value takes the errmsg branch. A missing key
					// throws JSONException, which is caught below and leaves the list empty.
					retCode = jsonObject.getInt("err");
					if (retCode == 0) {
						System.out.println(result);
						JSONArray jsonArray = jsonObject.getJSONArray("list");
						// The count is saved even when it is 0, and the add button later reads it.
						edit.putInt("familyss", jsonArray.length());
						edit.commit();

						// With an empty array no adapter is attached and lv stays blank.
						if (jsonArray.length() > 0) {
							for (int i = 0; i < jsonArray.length(); i++) {
								// getString throws if a row lacks one of the keys. In that case,
								// the rows added so far stay in lists, but the adapter is never
								// set.
								JSONObject json = (JSONObject) jsonArray
										.opt(i);
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("name", json.getString("name"));
								map.put("sex", json.getString("sex"));
								map.put("phone", json.getString("phone"));
								map.put("idcard", json.getString("idcard"));
								map.put("id", json.getString("id"));
								lists.add(map);
							}
							MyAdapter adapter = new MyAdapter();
							lv.setAdapter(adapter);
						}


					}else{
						errmsg = jsonObject.getString("errmsg");
						// One specific errmsg shows the no_family placeholder and hides my_text;
						// any other message is shown as a Toast. Either way the text is stored
						// under "family".
						if(errmsg.equals("无预约人")){
							no_family.setVisibility(View.VISIBLE);
							my_text.setVisibility(View.GONE);
						}else{
							Toast.makeText(MyQFamilyActivity.this,
									jsonObject.getString("errmsg"),
									Toast.LENGTH_SHORT).show();
						}
						edit.putString("family",errmsg);
						edit.commit();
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
	 * Reads lists live on each call; item ids are just positions.
	 */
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

		/**
		 * Reuses recycled rows through the MyHolder tag so findViewById runs only when a row is
		 * first inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyHolder holder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.my_family_item, null);
				holder = new MyHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.user_name);
				holder.idcard = (TextView) convertView
						.findViewById(R.id.user_idcard);
				holder.phone = (TextView) convertView
						.findViewById(R.id.user_tel);
				holder.sex = (TextView) convertView.findViewById(R.id.user_sex);
				convertView.setTag(holder);
			} else {
				holder = (MyHolder) convertView.getTag();
			}
			holder.name.setText((String) lists.get(position).get("name"));
			holder.idcard.setText((String) lists.get(position).get("idcard"));
			holder.phone.setText((String) lists.get(position).get("phone"));
			// The text "null" is shown as is. For example, "1" gives the first label and "0" or
			// "2" gives the second. Any other non-numeric value makes parseInt throw
			// NumberFormatException.
			if (lists.get(position).get("sex").equals("null")) {
				holder.sex.setText("null");
			} else if (Integer.parseInt(lists.get(position).get("sex") + "") == 1) {
				holder.sex.setText("男");
			} else {
				holder.sex.setText("女");
			}

			return convertView;
		}

		class MyHolder {
			private TextView name;
			private TextView idcard;
			private TextView phone;
			private TextView sex;
		}
	}

	/**
	 * Sends alter_id and alter_phone, which doInBackground reads from the fields on the background
	 * thread, so they must be set before execute().
	 */
	private class AlterPhoneTask extends AsyncTask<String, Integer, String> {

		final ProgressDialog dialog = ProgressDialog.show(
				MyQFamilyActivity.this, "", "正在获取数据，请稍后...", true);

		@Override
		protected String doInBackground(String... params) {
			try {
				ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
				pairs.add(new BasicNameValuePair("unit", "yjkclient"));
				pairs.add(new BasicNameValuePair("uid", share.getString(
						"user_id", "")));
				pairs.add(new BasicNameValuePair("id", alter_id));
				pairs.add(new BasicNameValuePair("phone", alter_phone));
				System.out.println(pairs);
				HttpEntity entity = HttpService.getEntity(params[0], pairs,
						2);
				String result = HttpService.toString(entity);
				return result;
			} catch (ConnectTimeoutException e) {
				handler.sendEmptyMessage(3);
			} catch (IOException e) {
				handler.sendEmptyMessage(4);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			int retCode = 0;
			dialog.cancel();
			if (result != null) {
				System.out.println(result);
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					retCode = jsonObject.getInt("err");
					// On success the row at alter_int is rebuilt with the new phone, removed and
					// appended. For example, rows [A, B, C] with alter_int 0 become [B, C, A'], so
					// the edited entry moves to the bottom.
					if (retCode == 0) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("name", lists.get(alter_int).get("name"));
						map.put("sex", lists.get(alter_int).get("sex"));
						map.put("phone", alter_phone);
						map.put("idcard", lists.get(alter_int).get("idcard"));
						map.put("id", lists.get(alter_int).get("id"));
						lists.remove(alter_int);
						lists.add(map);
						// A fresh adapter is set instead of notifying the old one, which redraws
						// the list from the updated lists.
						MyAdapter adapter = new MyAdapter();
						lv.setAdapter(adapter);
						Toast.makeText(MyQFamilyActivity.this, "修改成功！",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(MyQFamilyActivity.this,
								jsonObject.getString("errmsg"),
								Toast.LENGTH_SHORT).show();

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
	 * Posts can_buy_list_paypairs and reads "pro" from the reply: 0 shows a Toast, 1 opens
	 * AddQFamilyActivity and finishes, and any other value does nothing.
	 */
	private class Care_Task extends AsyncTask<String, Integer, String> {

		final ProgressDialog dialog = ProgressDialog.show(
				MyQFamilyActivity.this, "", "加载中...", true);

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			try {
				HttpEntity eye_entity = HttpService.getEntity(params[0],
						can_buy_list_paypairs, 2);

				String result1 = HttpService.toString(eye_entity);
				Log.i("测试结果result1", result1);

				return result1;

			} catch (ConnectTimeoutException e) {
				handler.sendEmptyMessage(3);
			} catch (IOException e) {
				handler.sendEmptyMessage(4);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(String result) {
			dialog.cancel();

			if (result != null) {
				int pro;
				try {
					JSONObject json = new JSONObject(result);
					pro = json.getInt("pro");

					if (pro == 0) {
						Toast toast = Toast
								.makeText(MyQFamilyActivity.this,
										"您未购买过家庭诊疗服务，不能享受添加预约人服务哦！",
										Toast.LENGTH_LONG);

						toast.show();
					} else if (pro == 1) {
						Intent intent = new Intent(MyQFamilyActivity.this,
								AddQFamilyActivity.class);
						startActivity(intent);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}
}
