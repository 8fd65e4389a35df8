/*
 * Runs an about screen where a return image closes the activity and one public onClick(View)
 * routes button taps by view id. Depending on the id, a tap opens settings, feedback, an info
 * page, a disclaimer or a web page, starts an update check, shares a text message, or offers a
 * support call. onClick(View) is never registered in this class; it only receives whatever view
 * was tapped.
 */
package net.velrolia.ehealth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import net.velrolia.ehealth.color.util.isNetworkConnected;
import net.velrolia.ehealth.util.UpdateVersionService;

public class AboutActivity extends Activity {
    /**
     * This is the version-description location handed to UpdateVersionService on every update tap.
     */
    private static final String UPDATEVERSIONXMLPATH = "http://m.app-vendor.example/android/app/version.xml";
    /**
     * A new service is built on each update tap, and this field keeps only the latest one.
     */
    private UpdateVersionService updateVersionService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ImageView btn_return = (ImageView) findViewById(R.id.btn_return);
        btn_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity.this.finish();
            }
        });
    }

    /**
     * Compares the tapped id against each known button in turn. An id that matches none of them
     * does nothing.
     */
    public void onClick(View view) {
        if (R.id.setting == view.getId()) {
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
        } else if (R.id.feedback == view.getId()) {
            // Feedback opens only when the helper reports a usable network. Otherwise a long toast
            // is centred on screen and nothing is started.
            isNetworkConnected isNet = new isNetworkConnected();
            if (isNet.isNetworkAvailable(this)) {
                startActivity(new Intent(this, FeedbackActivity.class));
            } else {
                Toast toast = Toast.makeText(this, "当前网络不可用", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else if (R.id.update == view.getId()) {
            // The Handler binds to the looper of the thread running onClick. A zero delay still
            // defers building the service and calling checkUpdate until after this click handler
            // has returned.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AboutActivity.this.updateVersionService = new UpdateVersionService(AboutActivity.UPDATEVERSIONXMLPATH, AboutActivity.this, null);
                    AboutActivity.this.updateVersionService.checkUpdate();
                }
            }, 0L);
        } else if (R.id.about_yjk == view.getId()) {
            startActivity(new Intent(this, About_YJK.class));
        } else if (R.id.follow_wb == view.getId()) {
        } else {
            if (R.id.share == view.getId()) {
                // ACTION_SEND with text/plain carries a subject and a body, and createChooser
                // lists the apps that accept it each time.
                Intent shareintent = new Intent(Intent.ACTION_SEND);
                shareintent.setType("text/plain");
                shareintent.putExtra(Intent.EXTRA_SUBJECT, "给你分享一款好用的应用程序");
                shareintent.putExtra(Intent.EXTRA_TEXT, "嗨 小伙伴！我发现了一款非常不错的应用程序！现在推荐给你，赶快去下载吧！下载地址是：http://url.cn/SkN254");
                startActivity(Intent.createChooser(shareintent, "分享悦健康给您的朋友"));
            } else if (R.id.disclaimer == view.getId()) {
                startActivity(new Intent(this, YJKDeclareActivity.class));
            } else if (R.id.tel == view.getId()) {
                // The call is placed only after confirmation. ACTION_CALL dials directly instead
                // of opening the dialer, so it needs the CALL_PHONE permission. The negative
                // button does nothing beyond closing the dialog.
                new AlertDialog.Builder(this).setMessage("是否拨打悦健康客服电话：010-12345678？").setPositiveButton("拨打", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:010-12345678"));
                        AboutActivity.this.startActivity(intent);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            } else if (R.id.web == view.getId()) {
                startActivity(new Intent(this, YjkWebActivity.class));
            }
        }
    }
}
