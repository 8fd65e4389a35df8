/*
 * Shows the stored user's membership level from the "ehealth" preferences, which some other screen
 * fills. It reads username, exp (amount spent), dxvip and isvip once in onCreate, and the only
 * action is the return button.
 */
package net.velrolia.ehealth;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import net.velrolia.ehealth.color.util.MyProgressBar;

public class VipActivity extends Activity {

	TextView exp, username, onevip, twovip, vipts;

	ImageView btn_return, vipico;

	ImageView o_zcvip, o_ptvip, o_jtvip;

	private SharedPreferences share = null;

	private SharedPreferences.Editor edit = null;

	MyProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip);
		// 数据源
		share = super.getSharedPreferences("ehealth", Activity.MODE_PRIVATE);
		edit = share.edit();
		exp = (TextView) findViewById(R.id.exp);
		btn_return = (ImageView) findViewById(R.id.btn_return);
		username = (TextView) findViewById(R.id.username);
		onevip = (TextView) findViewById(R.id.onevip);
		twovip = (TextView) findViewById(R.id.twovip);
		vipts = (TextView) findViewById(R.id.vipts);
		vipico = (ImageView) findViewById(R.id.vipico);
		o_zcvip = (ImageView) findViewById(R.id.o_zcvip);
		o_ptvip = (ImageView) findViewById(R.id.o_ptvip);
		o_jtvip = (ImageView) findViewById(R.id.o_jtvip);
		progressBar = (MyProgressBar) findViewById(R.id.MyProgressBar);

		btn_return.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		username.setText(share.getString("username", ""));
		// 已消费钱数
		if (share.getString("exp", "").equals("null")) {
			exp.setText("已消费：" + "0元");
		} else {
			String spent = "" + share.getString("exp", "");
			if ("".equals(spent)) {
				exp.setText("已消费：" + "0元");
			} else
				exp.setText("已消费：" + share.getString("exp", "") + "元");
		}

		// dxvip 为1时是集团VIP；isvip 为1时是普通会员
		if (share.getString("dxvip", "").equals("1")) {
			o_jtvip.setVisibility(View.VISIBLE);
			this.onevip.setText("注册会员");
			this.twovip.setText("集团VIP");
			vipts.setText("您已是最高会员等级");
			vipico.setImageResource(R.drawable.vipfor114);
			progressBar.setMax(100);
			progressBar.setProgress(100);
		} else {
			if (share.getString("isvip", "").equals("1")) {
				o_ptvip.setVisibility(View.VISIBLE);
				this.onevip.setText("普通会员");
				this.twovip.setText("VIP会员");
				vipts.setText("再消费1000元即可升级为VIP会员");
				vipico.setImageResource(R.drawable.vipfor114);
				progressBar.setMax(100);
				progressBar.setProgress(50);
				vipico.setImageResource(R.drawable.common_vip);
			} else {
				o_zcvip.setVisibility(View.VISIBLE);
				this.onevip.setText("注册会员");
				this.twovip.setText("普通会员");
				vipts.setText("任意一次消费即可升级为普通会员");
				vipico.setImageResource(R.drawable.vipfor114);
				progressBar.setMax(100);
				progressBar.setProgress(0);
				vipico.setImageResource(R.drawable.register_vip);
			}
		}
	}
}
