/*
 * Shows a booking-confirmation notice built from the hospital, department and doctor names passed
 * in by the caller, with a button that leaves this screen and opens UserMyYuyueActivity.
 */
package net.velrolia.ehealth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class RemindActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remind);
		TextView text = (TextView) findViewById(R.id.text);
		Intent intent = getIntent();
		// The launching intent must carry extras. A missing key returns null, and string
		// concatenation prints it as the literal text "null" inside the notice.
		Bundle bundle = intent.getExtras();
		String hospitalname = bundle.getString("hospitalname");
		String subsetname = bundle.getString("subsetname");
		String doctorname = bundle.getString("doctorname");
		text.setText("您已成功预约" + hospitalname + subsetname
				+ doctorname
				+ "专家的号，请注意查收手机提醒短信，请于就诊时间前1小时带本人身份证及就诊卡至各楼层自助机取号，逾时不取，视为爽约，不予退费。如需取消预约，请至少提前一天从原预约平台取消,如已支付过挂号费，挂号费将在10个工作日内原路退还到您的账户，其中通信服务费不退还。");
		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// finish() only schedules this screen's removal, so the new activity still starts.
				// The confirmation is then not left on the back stack.
				finish();
				Intent intent = new Intent(RemindActivity.this,
						UserMyYuyueActivity.class);
				startActivity(intent);
			}
		});
	}
}
