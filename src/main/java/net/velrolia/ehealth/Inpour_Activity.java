/*
 * Top-up screen for the card balance. A click on pays checks the typed amount, then a first
 * PayTask with c=recharge asks the server for an order id. On success PayClient.pay is called with
 * that id and amount, and only when it returns true does a second PayTask with c=recharge_done
 * report the order, show the new balance and close the screen. The amount travels through the
 * price field shared by the click handler and both tasks.
 */
package net.velrolia.ehealth;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import com.payservice.PayClient;

import net.velrolia.ehealth.service.HttpService;
import net.velrolia.ehealth.util.ExitManager;

import org.apache.http.HttpEntity;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

//健康卡余额充值
public class Inpour_Activity extends Activity {
	private static final String URL = "http://ehealth.example/interface/yjkapi.php";
	private SharedPreferences share = null;
	EditText money;
	Button pays;
	/**
	 * Set on each pays click and read later by PayTask both in the request and in the PayClient
	 * call, so it holds the trimmed text as typed, not the parsed number.
	 */
	String price;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inpour_);
		ExitManager.getInstance().addActivity(this);
		share = super.getSharedPreferences("ehealth", MODE_PRIVATE);
		money = (EditText) findViewById(R.id.money);
		pays = (Button) findViewById(R.id.pays);
		ImageView btn_return = (ImageView) findViewById(R.id.btn_return);
		btn_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Inpour_Activity.this.finish();
			}
		});
		pays.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				price = money.getText().toString().trim();
				// Unparseable text leaves p at 0, so it falls into the same rejection as zero or
				// negative input; e.g. "abc" and "-5" both show the prompt, while "10.5" starts an
				// order.
				double p = 0;
				try {
					p = Double.parseDouble(price);
				} catch (NumberFormatException e) {
				}
				if (p <= 0) {
					show("请输入正确的充值金额");
				} else {
					new PayTask().execute("recharge");
				}
			}
		});
	}

	private void show(String text) {
		Toast toast = Toast.makeText(Inpour_Activity.this, text, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	//c=recharge 下单，c=recharge_done 支付完成后到账
	private class PayTask extends AsyncTask<String, Integer, String> {
		/**
		 * Remembered from params[0] so onPostExecute can tell which of the two calls replied.
		 */
		String c;

		@Override
		protected String doInBackground(String... params) {
			c = params[0];
			try {
				ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
				list.add(new BasicNameValuePair("unit", "yjkclient"));
				list.add(new BasicNameValuePair("c", c));
				if ("recharge".equals(c)) {
					list.add(new BasicNameValuePair("uid", share.getString("user_id", "")));
					list.add(new BasicNameValuePair("random", share.getString("random", "")));
					list.add(new BasicNameValuePair("price", price));
				} else {
					// recharge_done sends only the order id from params[1], without the user id or
					// token.
					list.add(new BasicNameValuePair("orderid", params[1]));
				}
				HttpEntity entity = HttpService.getEntity(URL, list, 2);
				return HttpService.toString(entity);
			} catch (ConnectTimeoutException e) {
			} catch (IOException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				show("网络不给力，请稍后重试");
				return;
			}
			try {
				JSONObject jsonObject = new JSONObject(result);
				// Any nonzero err is shown as its errmsg whichever step failed, and the chain
				// stops there.
				if (jsonObject.getInt("err") != 0) {
					show(jsonObject.getString("errmsg"));
				} else if ("recharge".equals(c)) {
					String orderid = jsonObject.getString("orderid");
					// PayClient.pay is called on the UI thread; its boolean alone decides whether
					// the order is confirmed to the server.
					if (PayClient.pay(Inpour_Activity.this, orderid, price)) {
						new PayTask().execute("recharge_done", orderid);
					} else {
						show("支付未完成");
					}
				} else {
					// The balance comes from the money field of the recharge_done reply, e.g.
					// money "50.00" shows as ￥50.00, after which the screen finishes.
					show("充值成功！当前余额：￥" + jsonObject.getString("money"));
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
