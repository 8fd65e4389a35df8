/*
 * Shows an agreement screen whose onClick routes by view id. Accepting opens PassDatePageActivity,
 * while cancel or return goes to YYDatePageActivity. Every route finishes this activity so it does
 * not stay behind on the back stack.
 */
package net.velrolia.ehealth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class CovenantActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_covenant);
    }

    /**
     * Ids other than these three are ignored.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.accept) {
            startActivity(new Intent(this, PassDatePageActivity.class));
            finish();
        } else if (view.getId() == R.id.cancel) {
            startActivity(new Intent(this, YYDatePageActivity.class));
            finish();
        } else if (view.getId() == R.id.btn_return) {
            startActivity(new Intent(this, YYDatePageActivity.class));
            finish();
        }
    }
}
