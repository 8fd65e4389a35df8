/*
 * Collects a family member's name, phone, ID card and sex, checks them after a confirm dialog, and
 * posts them from a worker thread. The worker stores the response body in the shared result field
 * and sends message 1, or 3 on a connect timeout and 4 on any other IO failure. The handler then
 * parses the JSON on the UI thread. When err is "0" it caches the entered values in the "ehealth"
 * preferences and navigates away. Return, back and success all branch on the "add_yuyue_info"
 * extra: "true" leads to PassDatePageActivity, and anything else leads to MyQFamilyActivity.
 */
package net.velrolia.ehealth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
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

public class AddQFamilyActivity extends Activity {
    /**
     * The preferences file name is used both for reading random, user_id and family and for
     * writing the cached user fields.
     */
    private static final String FILENAME = "ehealth";
    ImageView btn_return;
    EditText id_card;
    TextView one_add;
    /**
     * Written by the worker thread before it sends message 1, and read only by the handler for
     * that message.
     */
    String result;
    RadioGroup sex;
    /**
     * Holds "1" for the man radio button and "2" for women. onCreate sets it to "1" so an
     * untouched group still sends a value.
     */
    String sex_int;
    Button submit;
    EditText user_name;
    EditText user_tel;
    private SharedPreferences share = null;
    private SharedPreferences.Editor edit = null;
    private String url = "http://jk.app-vendor.example/interface/yjkapi.php?";
    /**
     * Created as a field initializer on the UI thread, so handleMessage runs there and may touch
     * views and show toasts.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                try {
                    // A malformed body or a missing "err" key lands in the JSONException branch.
                    // Values of err other than "0" or "1" produce no feedback at all.
                    JSONObject json = new JSONObject(result);
                    String err = json.getString("err");
                    if (err.equals("0")) {
                        // Stores what the fields hold when the reply arrives, not a snapshot taken
                        // at submission.
                        edit.putString("user_names", user_name.getText().toString());
                        edit.putString("user_phone", user_tel.getText().toString());
                        edit.putString("user_idcard", id_card.getText().toString());
                        edit.commit();
                        Toast.makeText(AddQFamilyActivity.this, "添加成功", Toast.LENGTH_LONG).show();
                        // The constant is compared first, so a missing extra (null) simply takes
                        // the else branch.
                        if ("true".equals(getIntent().getStringExtra("add_yuyue_info"))) {
                            Intent intent = new Intent(AddQFamilyActivity.this, PassDatePageActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            finish();
                            Intent intent = new Intent(AddQFamilyActivity.this, MyQFamilyActivity.class);
                            // Only the presence of "update_family" is passed on; the forwarded
                            // value is always an empty string.
                            if (getIntent().getStringExtra("update_family") != null) {
                                intent.putExtra("update_family", "");
                            }
                            startActivity(intent);
                        }
                    } else if (err.equals("1")) {
                        Toast.makeText(AddQFamilyActivity.this, json.getString("errmsg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(AddQFamilyActivity.this, "网络不给力，请稍后重试", Toast.LENGTH_LONG).show();
                }
            } else if (msg.what == 3 || msg.what == 4) {
                // Message 3 comes from a connect timeout and 4 from any other IOException, so each
                // gets its own text.
                Toast.makeText(AddQFamilyActivity.this, msg.what == 3 ? "网络不给力，请稍后重试" : "网络连接不可用", Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_qfamily);
        this.share = super.getSharedPreferences(FILENAME, MODE_PRIVATE);
        // The editor is kept in a field so that the handler can write the saved user fields after
        // a successful reply.
        this.edit = this.share.edit();
        this.sex_int = "1";
        this.user_name = (EditText) findViewById(R.id.user_name);
        this.user_tel = (EditText) findViewById(R.id.user_tel);
        this.id_card = (EditText) findViewById(R.id.id_card);
        this.sex = (RadioGroup) findViewById(R.id.sex);
        this.submit = (Button) findViewById(R.id.submit);
        this.one_add = (TextView) findViewById(R.id.one_add);
        // The hint appears only when the stored "family" value equals "无预约人". A missing key reads
        // as "" and so hides it.
        if (this.share.getString("family", "").equals("无预约人")) {
            this.one_add.setVisibility(View.VISIBLE);
        } else {
            this.one_add.setVisibility(View.GONE);
        }
        this.btn_return = (ImageView) findViewById(R.id.btn_return);
        this.btn_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Follows the same routing as onKeyDown: with the extra set to "true" it goes to
                // PassDatePageActivity, otherwise it finishes and opens MyQFamilyActivity.
                if ("true".equals(getIntent().getStringExtra("add_yuyue_info"))) {
                    Intent intent = new Intent(AddQFamilyActivity.this, PassDatePageActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                }
                finish();
                Intent intent = new Intent(AddQFamilyActivity.this, MyQFamilyActivity.class);
                startActivity(intent);
            }
        });
        this.sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any other checked id leaves sex_int unchanged.
                switch (checkedId) {
                    case R.id.man:
                        sex_int = "1";
                        return;
                    case R.id.women:
                        sex_int = "2";
                        return;
                    default:
                        return;
                }
            }
        });
        this.submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs only after the user confirms, so an incomplete form still shows
                // this dialog first.
                new AlertDialog.Builder(AddQFamilyActivity.this).setTitle("温馨提示").setMessage("信息一经提交，无法修改!").setPositiveButton("确认提交", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // All three fields must be non-empty. Whitespace-only input passes this
                        // check.
                        if (user_name.getText() != null && !user_name.getText().toString().equals("") && user_tel.getText() != null && !user_tel.getText().toString().equals("") && id_card.getText() != null && !id_card.getText().toString().equals("")) {
                            String tel = user_tel.getText().toString();
                            // Mainland mobile numbers starting with 13x, 15x (except 154) or 18x
                            String regest_phone = "^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$";
                            // The text is trimmed before matching, but the untrimmed field text is
                            // what gets posted. For example, "13812345678" matches: "138" fits
                            // 13[0-9], and the remaining eight digits fit \d{8}, giving eleven
                            // digits in total.
                            boolean bb = tel.trim().matches(regest_phone);
                            // The request goes out only when the phone matches and the ID text is
                            // not exactly 8 characters long. An 18-character ID with a valid phone
                            // proceeds.
                            if (bb && id_card.getText().length() != 8) {
                                // This is a modal, indeterminate progress dialog. Each caught
                                // outcome in the worker dismisses it.
                                final ProgressDialog dialogs = ProgressDialog.show(AddQFamilyActivity.this, "", "加载中...", true);
                                new Thread() {
                                    @Override
                                    public void run() {
                                        // random and uid come from preferences and are sent as ""
                                        // if they were never stored.
                                        ArrayList<BasicNameValuePair> list = new ArrayList<>();
                                        list.add(new BasicNameValuePair("c", "add_family"));
                                        list.add(new BasicNameValuePair("unit", "yjkclient"));
                                        list.add(new BasicNameValuePair("name", user_name.getText().toString()));
                                        list.add(new BasicNameValuePair("random", share.getString("random", "")));
                                        list.add(new BasicNameValuePair("phone", user_tel.getText().toString()));
                                        list.add(new BasicNameValuePair("idcard", id_card.getText().toString()));
                                        list.add(new BasicNameValuePair("sex", sex_int));
                                        list.add(new BasicNameValuePair("uid", share.getString("user_id", "")));
                                        list.add(new BasicNameValuePair("type", "2"));
                                        try {
                                            Log.i("添加提交", url);
                                            HttpEntity entity = HttpService.getEntity(url, list, 2);
                                            // result must be assigned before message 1 is sent,
                                            // because the handler reads the field as soon as it
                                            // handles that message.
                                            result = HttpService.toString(entity);
                                            Message msg = new Message();
                                            msg.what = 1;
                                            handler.sendMessage(msg);
                                            dialogs.dismiss();
                                        } catch (ConnectTimeoutException e) {
                                            e.printStackTrace();
                                            handler.sendEmptyMessage(3);
                                            dialogs.dismiss();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            handler.sendEmptyMessage(4);
                                            dialogs.dismiss();
                                        }
                                    }
                                }.start();
                            } else if (!bb) {
                                Toast toast = Toast.makeText(AddQFamilyActivity.this, "请输入正确手机号", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                            // This runs independently of the phone check, so a bad phone together
                            // with an 8-character ID shows both toasts.
                            if (id_card.getText().length() == 8) {
                                Toast toast = Toast.makeText(AddQFamilyActivity.this, "请填写正确的身份证", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                return;
                            }
                            return;
                        }
                        // Reached only when at least one of the three fields is empty.
                        Toast toast = Toast.makeText(AddQFamilyActivity.this, "请填写完整信息", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }).setNegativeButton("取消提交", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key gets the same routing as the return image.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ("true".equals(getIntent().getStringExtra("add_yuyue_info"))) {
                Intent intent = new Intent(this, PassDatePageActivity.class);
                startActivity(intent);
                finish();
            } else {
                finish();
                Intent intent = new Intent(this, MyQFamilyActivity.class);
                startActivity(intent);
            }
        }
        // Returns false for every key, reporting the event as not consumed even after back has
        // navigated.
        return false;
    }
}
