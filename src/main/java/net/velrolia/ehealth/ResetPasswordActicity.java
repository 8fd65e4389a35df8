/*
 * Resets a password through an SMS code. The code button checks the phone number and sends a GET
 * request for a code. The submit button checks every field and posts the new password together
 * with the code. MyTask makes the HTTP call off the UI thread and reads the JSON "err" field in
 * onPostExecute, choosing its handling from the shared taskName field. Network failures reach the
 * UI through handler messages 3 and 4. After a code is sent, CountdownTask runs from 90 down to 0
 * seconds and blocks new code requests through canGetCode.
 */
package net.velrolia.ehealth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import net.velrolia.ehealth.service.HttpService;

import org.apache.http.HttpEntity;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 重设密码
 * 
 */
public class ResetPasswordActicity extends Activity {

	private ImageView btn_return;

	private EditText username_edit;

	private EditText password_edit;

	private EditText EditText01, input_auth_code;

	private TextView reset_password_code_time;

	/**
	 * Set just before each MyTask starts and read when that task finishes. If a second request
	 * starts before the first returns, the first response is handled as the second kind.
	 */
	private String taskName = null;

	private Button signin_button, get_auth_code;

	/**
	 * Stays 0 until a code request succeeds, then becomes 1 and is never reset. Submitting is
	 * refused while it is 0.
	 */
	private int authCodeSent = 0;

	/**
	 * False from the moment a code request starts until its response arrives. It is false again
	 * while the countdown runs and becomes true at 0.
	 */
	private boolean canGetCode = true;

	/**
	 * Background tasks post message codes here so that toasts are shown on the main thread.
	 */
	private Handler handler;

	@Override
	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password);
		btn_return = (ImageView) findViewById(R.id.btn_return);

		btn_return.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		init();

		// Created in onCreate on the main thread, so handleMessage runs there even when
		// doInBackground sends the message.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				// Sent for a connection timeout and also when a response cannot be parsed as the
				// expected JSON.
				case 3:
					Toast toast1 = Toast.makeText(
							ResetPasswordActicity.this, "网络不给力，请稍后重试",
							Toast.LENGTH_LONG);
					toast1.setGravity(Gravity.CENTER, 0, 0);
					toast1.show();
					break;

				// Sent for any other IOException during the request.
				case 4:
					Toast toast2 = Toast.makeText(
							ResetPasswordActicity.this, "网络连接不可用",
							Toast.LENGTH_LONG);
					toast2.setGravity(Gravity.CENTER, 0, 0);
					toast2.show();
					break;
				}
			}
		};
	}

	/**
	 * 初始化控件
	 */
	private void init() {

		get_auth_code = (Button) findViewById(R.id.get_auth_code);
		input_auth_code = (EditText) findViewById(R.id.input_auth_code);
		username_edit = (EditText) findViewById(R.id.username_edit);
		password_edit = (EditText) findViewById(R.id.password_edit);
		EditText01 = (EditText) findViewById(R.id.EditText01);
		username_edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		signin_button = (Button) findViewById(R.id.signin_button);
		reset_password_code_time = (TextView) findViewById(R.id.reset_password_code_time);
		// Both buttons share one listener class, which picks its branch by view id.
		signin_button.setOnClickListener(new OnClickListenerImpl());
		get_auth_code.setOnClickListener(new OnClickListenerImpl());
	}

	/**
	 * 实现点击事件
	 * 
	 */
	public class OnClickListenerImpl implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Accepts 11 digits beginning 13x, 15x with any digit but 4, or 18x with any digit but
			// 2. For example, 13812345678 passes and 15412345678 fails.
			String regest_phone = "^((13[0-9])|(15[^4,\\D])|(18[0,1,3-9]))\\d{8}$";
			// The alternation (\d|\w|\D) matches any character, so this only checks length.
			// "abc12" has 5 characters and fails; any 6 to 20 characters pass.
			String regest_password = "^(\\d|\\w|\\D){6,20}$";

			// Exactly 6 characters of any kind.
			String regest_code = "^(\\d|\\w|\\D){6}$";
			// Appending "" always yields a non-null String, so the empty-string tests below are
			// the checks that actually decide.
			String username = username_edit.getText() + "";
			String password = password_edit.getText() + "";
			String password2 = EditText01.getText() + "";
			String input = input_auth_code.getText().toString();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard before any toast appears so the message is not covered.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			if (v.getId() == R.id.get_auth_code) {

				if (username == null || "".equals(username)) {
					Toast toast1 = Toast.makeText(ResetPasswordActicity.this,
							"请输入手机号码", Toast.LENGTH_LONG);
					toast1.setGravity(Gravity.CENTER, 0, 0);
					toast1.show();
				} else if (!username.matches(regest_phone)) {
					Toast toast1 = Toast.makeText(ResetPasswordActicity.this,
							"请输入正确的手机号码", Toast.LENGTH_LONG);
					toast1.setGravity(Gravity.CENTER, 0, 0);
					toast1.show();
				} else {
					if (canGetCode) {
						MyTask myTask = new MyTask();
						taskName = "auth_code";
						myTask.execute("http://api.example/interface/yjkapi.php?"
								+ "c=" + "get_code"
								+ "&unit=" + "yjkclient" + "&type=" + "1"
								+ "&phone=" + username.trim());
						// Cleared right after the request starts, so repeated taps show the
						// "please wait" toast instead of sending duplicate SMS requests.
						canGetCode = false;
					} else {
						Toast toast = Toast.makeText(
								ResetPasswordActicity.this, "请稍后，短信已发送...",
								Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}

				}
			} else {
				// Checks run in this order and only the first failure is reported. An empty code
				// is reported before an empty phone number, and the mismatch check comes before
				// the length check.
				if (input == null || "".equals(input)) {
					Toast toast1 = Toast.makeText(ResetPasswordActicity.this,
							"请输入验证码", Toast.LENGTH_LONG);
					toast1.setGravity(Gravity.CENTER, 0, 0);
					toast1.show();
				} else if (username == null || "".equals(username)) {
					Toast toast1 = Toast.makeText(ResetPasswordActicity.this,
							"请输入手机号码", Toast.LENGTH_LONG);
					toast1.setGravity(Gravity.CENTER, 0, 0);
					toast1.show();
				} else if (password == null || "".equals(password)) {
					Toast toast1 = Toast.makeText(ResetPasswordActicity.this,
							"请输入密码", Toast.LENGTH_LONG);
					toast1.setGravity(Gravity.CENTER, 0, 0);
					toast1.show();
				} else if (password2 == null || "".equals(password2)) {
					Toast toast1 = Toast.makeText(ResetPasswordActicity.this,
							"请再次输入密码", Toast.LENGTH_LONG);
					toast1.setGravity(Gravity.CENTER, 0, 0);
					toast1.show();
				} else if (!username.matches(regest_phone)) {
					Toast toast1 = Toast.makeText(ResetPasswordActicity.this,
							"请输入正确的手机号码", Toast.LENGTH_LONG);
					toast1.setGravity(Gravity.CENTER, 0, 0);
					toast1.show();
				} else if (!password.equals(password2)) {
					Toast toast1 = Toast.makeText(ResetPasswordActicity.this,
							"两次输入密码不一致", Toast.LENGTH_LONG);
					toast1.setGravity(Gravity.CENTER, 0, 0);
					toast1.show();
				} else if (!password.matches(regest_password)) {
					Toast toast1 = Toast.makeText(ResetPasswordActicity.this,
							"请输入6位数以上密码", Toast.LENGTH_LONG);
					toast1.setGravity(Gravity.CENTER, 0, 0);
					toast1.show();
				} else if (authCodeSent == 0) {
					Toast toast1 = Toast.makeText(ResetPasswordActicity.this,
							"请先获取短信验证码！", Toast.LENGTH_LONG);
					toast1.setGravity(Gravity.CENTER, 0, 0);
					toast1.show();
				} else if (input == null || "".equals(input)) {
					Toast toast1 = Toast.makeText(ResetPasswordActicity.this,
							"请输入验证码！", Toast.LENGTH_LONG);
					toast1.setGravity(Gravity.CENTER, 0, 0);
					toast1.show();
				} else if (!input.matches(regest_code)) {
					Toast toast1 = Toast.makeText(ResetPasswordActicity.this,
							"请输入正确的验证码！", Toast.LENGTH_LONG);
					toast1.setGravity(Gravity.CENTER, 0, 0);
					toast1.show();
				} else {
					// Set before the task starts so onPostExecute treats the reply as a reset
					// result.
					taskName = "regest";
					ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();

					list.add(new BasicNameValuePair("username", username.trim()));
					list.add(new BasicNameValuePair("new_pwd", password.trim()));
					list.add(new BasicNameValuePair("unit", "yjkclient"));
					list.add(new BasicNameValuePair("code", input.trim()));
					// A non-empty list makes MyTask send the fields in the request body instead of
					// the URL.
					MyTask myTask = new MyTask(list);
					myTask.execute("http://api.example/interface/yjkapi.php?"
							+ "c=" + "reset_password");
				}
			}
		}
	}

	/**
	 * Shows a modal progress dialog when constructed on the UI thread, runs one request in
	 * doInBackground, handles the JSON reply in onPostExecute, and closes the dialog at the end.
	 */
	private class MyTask extends AsyncTask<String, Integer, String> {
		final ProgressDialog dialog;
		private ArrayList<BasicNameValuePair> lists;

		/**
		 * Leaves the list empty so doInBackground takes the branch with the parameters carried in
		 * the URL.
		 */
		public MyTask() {
			dialog = ProgressDialog.show(ResetPasswordActicity.this, "",
					"正在重设密码...", true);
			lists = new ArrayList<BasicNameValuePair>();
		}

		public MyTask(ArrayList<BasicNameValuePair> list) {
			dialog = ProgressDialog.show(ResetPasswordActicity.this, "",
					"正在重设密码...", true);

			// A null list becomes an empty one so lists.size() never fails.
			if (list != null) {
				this.lists = list;
			} else {
				this.lists = new ArrayList<BasicNameValuePair>();
			}

		}

		@Override
		protected String doInBackground(String... params) {
			// Stays null when an exception is caught; onPostExecute then skips parsing and only
			// closes the dialog.
			String response = null;
			try {	
				// 有参数时用 POST（2），否则用 GET（1）
				if (lists.size() > 0) {
					HttpEntity entity = HttpService.getEntity(params[0], lists,
							2);
					response = HttpService.toString(entity);
				} else {
					Log.i("params[0]", params[0]);
					HttpEntity entity = HttpService.getEntity(params[0], null,
							1);
					response = HttpService.toString(entity);
				}
			} catch (ConnectTimeoutException e) {
				handler.sendEmptyMessage(3);
			} catch (IOException e) {
				handler.sendEmptyMessage(4);
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			if ("auth_code".equals(taskName)) {
				canGetCode = true;
			}
			if (result != null) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					// A missing "err" key throws JSONException, which is reported as message 3.
					int code = jsonObject.getInt("err");

					if ("regest".equals(taskName)) {
						if (code == 0) {
							Toast toast = Toast.makeText(
									ResetPasswordActicity.this, "修改成功",
									Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							// On success the screen closes right after the toast.
							finish();
						} else {
							String err = jsonObject.getString("errmsg");
							Toast toast = Toast.makeText(
									ResetPasswordActicity.this, err,
									Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					}

					if ("auth_code".equals(taskName)) {
						if (code == 0) {
							authCodeSent = 1;
							Toast toast = Toast.makeText(
									ResetPasswordActicity.this, "获取成功，请注意手机查收",
									Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							input_auth_code.setVisibility(View.VISIBLE);
							CountdownTask countdownTask = new CountdownTask();
							// Runs on the thread pool so the roughly 91-second loop runs alongside
							// other AsyncTasks instead of being queued behind them on the default
							// serial executor.
							countdownTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
							canGetCode = false;
						} else {
							String err = jsonObject.getString("errmsg");
							Toast toast = Toast.makeText(
									ResetPasswordActicity.this, err,
									Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					}

				} catch (JSONException e) {

					handler.sendEmptyMessage(3);
				}

			}
			// Reached on every path because parse errors are caught above, so the dialog is always
			// dismissed.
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

	/**
	 * Sleeps one second per step and publishes 90, 89, … 0, giving 91 steps and about 91 seconds;
	 * the button is updated in onProgressUpdate.
	 */
	private class CountdownTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {

			for (int i = 90; i >= 0; i--) {
				try {
					Thread.sleep(1000);
					// If sleep is interrupted, the publish for that step is skipped but the loop
					// keeps going.
					publishProgress(i);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Zero ends the wait: requests are allowed again, the button offers a new code, and
			// the time label is hidden.
			if (values[0] == 0) {
				canGetCode = true;
				get_auth_code.setText("重新获取验证码");
				get_auth_code
						.setBackgroundResource(R.drawable.updatepwd);
				reset_password_code_time.setVisibility(View.INVISIBLE);
			} else {
				get_auth_code.setText(values[0] + " 秒");
				// The first tick, 90, swaps the button background once at the start of the
				// countdown.
				if (values[0] == 90) {
					get_auth_code
							.setBackgroundResource(R.drawable.search_knowledge_search_cancel_bkg);
				}
			}
		}

	}

}
