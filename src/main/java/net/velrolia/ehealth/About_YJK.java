/*
 * Shows the static about screen from the about_yjk layout; the return image closes it with
 * finish(), and onCreate also hands the activity to the shared ExitManager instance.
 */
package net.velrolia.ehealth;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import net.velrolia.ehealth.util.ExitManager;

//关于我们
public class About_YJK extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_yjk);
		ExitManager.getInstance().addActivity(this);
		ImageView btn_return = (ImageView) findViewById(R.id.btn_return);
		btn_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				About_YJK.this.finish();
			}
		});
	}
}
