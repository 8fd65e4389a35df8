/*
 * Confirmation page for a booking whose details were stored earlier in the "ehealth" preferences.
 * onCreate copies hospital, department, doctor, date and fee from there into the layout, while
 * onResume refreshes the patient fields each time the page comes to the front. The submit button
 * checks login and patient, then MyTask posts every stored booking key. Background failures reach
 * the UI through handler messages, and success opens RemindActivity and closes this page.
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import net.velrolia.ehealth.service.HttpService;
import net.velrolia.ehealth.util.ExitManager;

import org.apache.http.HttpEntity;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

//确认预约页面
public class PassDatePageActivity extends Activity {
	private static final String FILENAME = "ehealth";
	private SharedPreferences share = null;
	private TextView person_name, person_phone, person_idcard;

	/**
	 * Receives codes from MyTask's background thread: 3 after a connect timeout, 4 after any other
	 * I/O error; other codes are ignored. Built as a field during construction on the main thread,
	 * so its toasts run there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Toast toast = null;
			switch (msg.what) {
			case 3:
				toast = Toast.makeText(PassDatePageActivity.this, "网络不给力，请稍后重试", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;
			case 4:
				toast = Toast.makeText(PassDatePageActivity.this, "网络连接不可用", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pass_yuyue);
		ExitManager.getInstance().addActivity(this);
		share = super.getSharedPreferences(FILENAME, MODE_PRIVATE);
		((TextView) findViewById(R.id.pass_hospital_id)).setText(share.getString("hospitalname", ""));
		((TextView) findViewById(R.id.pass_keshi_id)).setText(share.getString("subsetname", ""));
		((TextView) findViewById(R.id.pass_doctor_id)).setText(share.getString("doctorname", ""));
		((TextView) findViewById(R.id.pass_date_id)).setText(share.getString("selectDate", ""));
		((TextView) findViewById(R.id.pass_fee_id)).setText("¥" + share.getString("fee", ""));
		((TextView) findViewById(R.id.feedesc)).setText(share.getString("feedesc", ""));
		person_name = (TextView) findViewById(R.id.person_name);
		person_phone = (TextView) findViewById(R.id.person_phone);
		person_idcard = (TextView) findViewById(R.id.person_idcard);

		findViewById(R.id.btn_return).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 选择预约人
		findViewById(R.id.update_yyr).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No finish() here, so after picking a person the user comes back to this same
				// page and onResume shows the new choice.
				startActivity(new Intent(PassDatePageActivity.this, MyQFamilyActivity.class));
			}
		});
		// 添加预约人，添加后回到本页
		findViewById(R.id.add_person).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the picker above, this path finishes the current page after starting
				// AddQFamilyActivity with the add_yuyue_info flag.
				Intent intent = new Intent(PassDatePageActivity.this, AddQFamilyActivity.class);
				intent.putExtra("add_yuyue_info", "true");
				startActivity(intent);
				finish();
			}
		});
		findViewById(R.id.pass_button_id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: an empty or absent user_id sends to login with the same
				// add_yuyue_info flag and closes this page; otherwise a missing patient name shows
				// a prompt; only then is the booking submitted.
				if ("".equals(share.getString("user_id", ""))) {
					Intent intent = new Intent(PassDatePageActivity.this, UserLoginActivity.class);
					intent.putExtra("add_yuyue_info", "true");
					startActivity(intent);
					finish();
				} else if ("".equals(share.getString("user_names", ""))) {
					Toast toast = Toast.makeText(PassDatePageActivity.this, "请选择预约人", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					new MyTask().execute("http://app.example/interface/yjkapi.php?c=add_yuyue");
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read here rather than in onCreate so a patient chosen on another screen while this one
		// was paused appears on return.
		person_name.setText(share.getString("user_names", ""));
		person_phone.setText(share.getString("user_phone", ""));
		person_idcard.setText(share.getString("user_idcard", ""));
	}

	private class MyTask extends AsyncTask<String, Integer, String> {
		/**
		 * The dialog appears when the task object is constructed on the UI thread, before execute,
		 * and is cancelled first thing in onPostExecute on every outcome.
		 */
		final ProgressDialog dialog = ProgressDialog.show(PassDatePageActivity.this, "", "正在提交预约，请稍后...", true);

		@Override
		protected String doInBackground(String... params) {
			try {
				ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
				pairs.add(new BasicNameValuePair("unit", "yjkclient"));
				pairs.add(new BasicNameValuePair("uid", share.getString("user_id", "")));
				pairs.add(new BasicNameValuePair("random", share.getString("random", "")));
				pairs.add(new BasicNameValuePair("pid", share.getString("pid", "")));
				pairs.add(new BasicNameValuePair("selSource", share.getString("selSource", "")));
				pairs.add(new BasicNameValuePair("tagdate", share.getString("tagdate", "")));
				pairs.add(new BasicNameValuePair("tagtime", share.getString("tagtime", "")));
				pairs.add(new BasicNameValuePair("name", share.getString("user_names", "")));
				pairs.add(new BasicNameValuePair("phone", share.getString("user_phone", "")));
				pairs.add(new BasicNameValuePair("idcard", share.getString("user_idcard", "")));
				pairs.add(new BasicNameValuePair("familyid", share.getString("familyid", "")));
				// The URL already carries c=add_yuyue in its query, so c is not among the posted
				// pairs.
				HttpEntity entity = HttpService.getEntity(params[0], pairs, 2);
				return HttpService.toString(entity);
			} catch (ConnectTimeoutException e) {
				handler.sendEmptyMessage(3);
			} catch (IOException e) {
				handler.sendEmptyMessage(4);
			}
			// After a failure the handler has already queued its toast, so null here only tells
			// onPostExecute there is nothing to parse.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.cancel();
			if (result != null) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject.getInt("err") == 0) {
						Intent intent = new Intent(PassDatePageActivity.this, RemindActivity.class);
						// The names passed on are read from preferences at this moment, not from
						// the server reply.
						intent.putExtra("hospitalname", share.getString("hospitalname", ""));
						intent.putExtra("subsetname", share.getString("subsetname", ""));
						intent.putExtra("doctorname", share.getString("doctorname", ""));
						startActivity(intent);
						finish();
					} else {
						Toast toast = Toast.makeText(PassDatePageActivity.this, jsonObject.getString("errmsg"), Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				} catch (JSONException e) {
					// A malformed reply only prints the trace; the dialog is already closed and
					// the page stays open.
					e.printStackTrace();
				}
			}
		}
	}
}
