/*
 * Runs the phone-number registration screen, where a user asks for an SMS verification code and
 * then submits a number, a password, the code and an optional referrer. One click listener serves
 * both buttons and checks the fields before starting a MyTask, which does the network call off the
 * UI thread. The taskName, authCodeSent and canGetCode fields carry state from the click handler
 * to MyTask.onPostExecute and CountdownTask. Network failures reach the screen through the
 * handler, which shows them as toasts.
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
import android.view.View.OnClickListener;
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
 * 用户注册界面
 */
public class UserRegisterActivity extends Activity {
	private ImageView btn_return;// 返回按钮
	private TextView reset_password_code_time;// 显示验证码时间
	private EditText tjr_name;// 推荐人
	private Button signin_button;// 注册按钮
	private EditText username_edit;// 用户名输入框
	private EditText EditText01;// 再次输入密码
	private EditText password_edit;// 密码输入框
	private EditText input_auth_code;// 输入验证码
	private Button get_auth_code;// 获取验证码

	/**
	 * Created in onCreate on the main thread, so messages sent from MyTask.doInBackground run
	 * handleMessage on the UI thread. A what of 3 is a connect timeout or an unparsable reply, and
	 * 4 is any other I/O failure.
	 */
	private Handler handler;// handler异步消息处理类

	/**
	 * Holds "auth_code" or "regest". It is set just before a MyTask starts and is read in
	 * onPostExecute to choose how the JSON reply is handled.
	 */
	private String taskName = null;// 任务标识
	/**
	 * Starts at 0 and becomes 1 only after a code request returns err 0. Registration is refused
	 * while it is 0.
	 */
	private int authCodeSent = 0;// 是否获取了短信验证码
	/**
	 * Cleared when a code request starts and restored when it finishes. It is cleared again on
	 * success and stays false until CountdownTask reaches 0.
	 */
	private boolean canGetCode = true;// 是否可以获取验证码（倒计时结束）

	/** Called when the activity is first created. */
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.user_register);

		btn_return = (ImageView) this.findViewById(R.id.btn_return);
		btn_return.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UserRegisterActivity.this.finish();

			}
		});

		init();// 初始化

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 3:
					Toast toast1 = Toast.makeText(UserRegisterActivity.this, "网络不给力，请稍后重试", Toast.LENGTH_LONG);
					toast1.setGravity(Gravity.CENTER, 0, 0); // 设置toast显示的位置
					toast1.show();
					break;
				case 4:
					Toast toast2 = Toast.makeText(UserRegisterActivity.this, "网络连接不可用", Toast.LENGTH_LONG);
					toast2.setGravity(Gravity.CENTER, 0, 0); // 设置toast显示的位置
					toast2.show();
					break;
				default:
					break;
				}
			}

		};
	}

	/**
	 * 初始化
	 */
	private void init() {
		get_auth_code = (Button) findViewById(R.id.get_auth_code);
		input_auth_code = (EditText) findViewById(R.id.input_auth_code);

		username_edit = (EditText) findViewById(R.id.username_edit);
		password_edit = (EditText) findViewById(R.id.password_edit);
		EditText01 = (EditText) findViewById(R.id.EditText01);
		tjr_name = (EditText) findViewById(R.id.tjr_name);
		username_edit.setInputType(InputType.TYPE_CLASS_NUMBER);// 数字输入框
		signin_button = (Button) findViewById(R.id.signin_button);
		reset_password_code_time = (TextView) findViewById(R.id.reset_password_code_time);
		signin_button.setOnClickListener(new OnClickListenerImpl());
		get_auth_code.setOnClickListener(new OnClickListenerImpl());
	};

	/**
	 * 点击监听
	 */
	public class OnClickListenerImpl implements OnClickListener {

		@Override
		public void onClick(View v) {
			// The phone pattern accepts 11 digits starting with 13, 15 (not 154) or 18. For
			// example, 13812345678 passes and 17012345678 fails. The password must be 6 to 20
			// characters and the code exactly 6.
			String regest_phone = "^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$";// 验证是否为电话
			String regest_password = "^(\\d|\\w|\\D){6,20}$";// 验证密码长度
			String regest_code = "^(\\d|\\w|\\D){6}$";// 验证验证码长度
			// Concatenating with "" turns the Editable into a String, and the result is never
			// null.
			String username = username_edit.getText() + "";
			String password = password_edit.getText() + "";
			String password2 = EditText01.getText() + "";
			String input = input_auth_code.getText().toString();
			// Hides the soft keyboard first so the toasts below are not covered.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			// The same listener is attached to both buttons, and the view id picks the path.
			if (v.getId() == R.id.get_auth_code) {
				if (username == null
						|| "".equals(username)) {
					Toast toast5 = Toast.makeText(UserRegisterActivity.this, "请输入手机号码", Toast.LENGTH_LONG);
					toast5.setGravity(Gravity.CENTER, 0, 0); // 设置toast显示的位置
					toast5.show();
				} else if (!username.matches(regest_phone)) {
					Toast toast5 = Toast.makeText(UserRegisterActivity.this, "请输入正确的手机号码", Toast.LENGTH_LONG);
					toast5.setGravity(Gravity.CENTER, 0, 0); // 设置toast显示的位置
					toast5.show();
				} else if (canGetCode) {
					// The no-argument constructor leaves the parameter list empty, so
					// doInBackground takes its no-list branch. canGetCode is cleared at once so a
					// second tap during the request shows the wait toast.
					MyTask myTask = new MyTask();
					taskName = "auth_code";
					String page = "http://service.example/interface/yjkapi.php?c=get_code&unit=yjkclient&type=0&phone="
							+ username.trim();
					myTask.execute(page);
					canGetCode = false;
				} else {
					Toast toast5 = Toast.makeText(UserRegisterActivity.this, "请在90S后点击重新获取", Toast.LENGTH_LONG);
					toast5.setGravity(Gravity.CENTER, 0, 0); // 设置toast显示的位置
					toast5.show();
				}

			} else {
				// Checks run in this order, and only the first one that fails shows its toast.
				// Nothing is sent unless every check passes.
				if (input == null || "".equals(input)) {
					Toast toast5 = Toast.makeText(UserRegisterActivity.this, "请输入验证码", Toast.LENGTH_LONG);
					toast5.setGravity(Gravity.CENTER, 0, 0); // 设置toast显示的位置
					toast5.show();
				} else if (username == null
						|| "".equals(username)) {
					Toast toast5 = Toast.makeText(UserRegisterActivity.this, "请输入手机号码", Toast.LENGTH_LONG);
					toast5.setGravity(Gravity.CENTER, 0, 0); // 设置toast显示的位置
					toast5.show();
				} else if (password == null || "".equals(password)) {
					Toast toast5 = Toast.makeText(UserRegisterActivity.this, "请输入密码", Toast.LENGTH_LONG);
					toast5.setGravity(Gravity.CENTER, 0, 0); // 设置toast显示的位置
					toast5.show();
				} else if (password2 == null || "".equals(password2)) {
					Toast toast5 = Toast.makeText(UserRegisterActivity.this, "请再次输入密码", Toast.LENGTH_LONG);
					toast5.setGravity(Gravity.CENTER, 0, 0); // 设置toast显示的位置
					toast5.show();
				} else if (!username.matches(regest_phone)) {
					Toast toast5 = Toast.makeText(UserRegisterActivity.this, "请输入正确的手机号码", Toast.LENGTH_LONG);
					toast5.setGravity(Gravity.CENTER, 0, 0); // 设置toast显示的位置
					toast5.show();
				} else if (!password.equals(password2)) {
					Toast toast5 = Toast.makeText(UserRegisterActivity.this, "两次输入密码不一致", Toast.LENGTH_LONG);
					toast5.setGravity(Gravity.CENTER, 0, 0); // 设置toast显示的位置
					toast5.show();
				} else if (!password.matches(regest_password)) {
					Toast toast5 = Toast.makeText(UserRegisterActivity.this, "请输入6位数以上密码", Toast.LENGTH_LONG);
					toast5.setGravity(Gravity.CENTER, 0, 0); // 设置toast显示的位置
					toast5.show();
				} else if (authCodeSent == 0) {
					Toast toast5 = Toast.makeText(UserRegisterActivity.this, "请先获取短信验证码！", Toast.LENGTH_LONG);
					toast5.setGravity(Gravity.CENTER, 0, 0); // 设置toast显示的位置
					toast5.show();
				} else if (input == null
						|| "".equals(input)) {
					Toast toast5 = Toast.makeText(UserRegisterActivity.this, "请输入验证码！", Toast.LENGTH_LONG);
					toast5.setGravity(Gravity.CENTER, 0, 0); // 设置toast显示的位置
					toast5.show();
				} else if (!input.matches(regest_code)) {
					Toast toast5 = Toast.makeText(UserRegisterActivity.this, "请输入正确的验证码！", Toast.LENGTH_LONG);
					toast5.setGravity(Gravity.CENTER, 0, 0); // 设置toast显示的位置
					toast5.show();
				} else {
					// Must be set before execute, because onPostExecute reads it to handle the
					// reply as a registration.
					taskName = "regest";
					ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
					// 用户名
					list.add(new BasicNameValuePair("username", username.trim()));
					// 用户密码
					list.add(new BasicNameValuePair("password", password.trim()));
					// 单位
					list.add(new BasicNameValuePair("unit", "yjkclient"));
					// 验证码
					list.add(new BasicNameValuePair("code", input.trim()));
					// 推荐人
					list.add(new BasicNameValuePair("referee", tjr_name.getText() + ""));
					// The list always holds five pairs, so doInBackground takes the list branch.
					MyTask myTask = new MyTask(list);
					myTask.execute("http://service.example/interface/yjkapi.php?c=register");
				}
			}
		}
	}

	/**
	 * 线程 网络请求
	 */
	private class MyTask extends AsyncTask<String, Integer, String> {

		/**
		 * Shown in the constructor, so it appears as soon as the task is created. onPostExecute
		 * cancels it on every outcome, including a null result.
		 */
		final ProgressDialog dialog;
		private ArrayList<BasicNameValuePair> lists;

		public MyTask() {
			dialog = ProgressDialog.show(UserRegisterActivity.this, "", "短信正在发送中", true);
			lists = new ArrayList<BasicNameValuePair>();
		}

		public MyTask(ArrayList<BasicNameValuePair> list) {
			dialog = ProgressDialog.show(UserRegisterActivity.this, "", "正在注册...", true);
			if (list != null) {
				this.lists = list;
			} else {
				this.lists = new ArrayList<BasicNameValuePair>();
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				String result = null;
				HttpEntity httpEntity = null;
				// A non-empty list (registration) is passed with mode 2, and an empty list (code
				// request) passes null with mode 1.
				if (lists.size() > 0) {
					httpEntity = HttpService.getEntity(params[0], lists, 2);
					 result = HttpService.toString(httpEntity);
				}else{
					Log.i("params[0]", params[0]);
					httpEntity = HttpService.getEntity(params[0], null, 1);
					 result = HttpService.toString(httpEntity);
				}
				return result;
			} catch (ConnectTimeoutException e) {
				handler.sendEmptyMessage(3);
			} catch (IOException e) {
				handler.sendEmptyMessage(4);
			}
			// A null result tells onPostExecute to skip parsing, after the handler has already
			// shown the error.
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {

			// Restored before the result is checked, so a failed or errored code request lets the
			// user retry immediately.
			if ("auth_code".equals(taskName)) {
				canGetCode = true;
			}
			if (result != null) {
				try {
					JSONObject jsonObject = new JSONObject(result);

					// A reply without an integer "err" throws JSONException and ends up as handler
					// message 3. A value of 0 means success for both task kinds.
					int retCode = jsonObject.getInt("err");

					if ("regest".equals(taskName)) {
						if (retCode == 0) {
							Toast toast2 = Toast.makeText(UserRegisterActivity.this, "注册成功", Toast.LENGTH_LONG);
							toast2.setGravity(Gravity.CENTER, 0, 0); // 设置toast显示的位置
							toast2.show();
							UserRegisterActivity.this.finish();
						} else {
							String errmsg = jsonObject.getString("errmsg");
							Toast error = Toast.makeText(UserRegisterActivity.this, errmsg, Toast.LENGTH_LONG);
							error.setGravity(Gravity.CENTER, 0, 0); // 设置toast显示的位置
							error.show();
						}
					}

					if ("auth_code".equals(taskName)) {
						if (retCode == 0) {
							authCodeSent = 1;
							Toast toast2 = Toast.makeText(UserRegisterActivity.this,
									"获取成功，请注意手机查收", Toast.LENGTH_LONG);
							toast2.setGravity(Gravity.CENTER, 0, 0); // 设置toast显示的位置
							toast2.show();
							input_auth_code.setVisibility(View.VISIBLE);
							// The countdown runs on the thread pool executor so its 90-second loop
							// does not hold up other AsyncTasks on the default serial executor.
							CountdownTask countdownTask = new CountdownTask();
							countdownTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
							canGetCode = false;
						} else {
							String errmsg = jsonObject.getString("errmsg");
							Toast error = Toast.makeText(UserRegisterActivity.this, errmsg, Toast.LENGTH_LONG);
							error.setGravity(Gravity.CENTER, 0, 0); // 设置toast显示的位置
							error.show();
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(3);
				}
			}
			dialog.cancel();
		}
	}

	/**
	 * 线程 验证码倒计时
	 */
	private class CountdownTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			// Sleeps one second before each publish. The button therefore shows "90 秒" after about
			// one second and reaches 0 after about 91 seconds. An interrupt only skips that
			// second's wait.
			for (int i = 90; i >= 0; i--) {
				try {
					Thread.sleep(1000);
					publishProgress(i);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// At 0 the button is re-enabled for a new request and its label and background are
			// reset. At 90 the background switches to the waiting look once.
			if (values[0] == 0) {
				canGetCode = true;
				get_auth_code.setText("重新获取验证码");
				get_auth_code.setBackgroundResource(R.drawable.updatepwd);
				reset_password_code_time.setVisibility(View.INVISIBLE);
			} else {
				get_auth_code.setText(values[0] + " 秒");
				if (values[0] == 90) {
					get_auth_code.setBackgroundResource(R.drawable.search_knowledge_search_cancel_bkg);
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
}
