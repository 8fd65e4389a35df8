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

    public void onClick(View view) {
        if (view.getId() == R.id.accept) {
            Intent intent = new Intent(this, PassDatePageActivity.class);
            startActivity(intent);
            finish();
        } else if (view.getId() == R.id.cancel) {
            Intent intent2 = new Intent(this, YYDatePageActivity.class);
            startActivity(intent2);
            finish();
        } else if (view.getId() == R.id.btn_return) {
            Intent intent3 = new Intent(this, YYDatePageActivity.class);
            startActivity(intent3);
            finish();
        }
    }
}
