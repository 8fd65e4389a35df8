/*
 * Screen for changing the phone number of a family member whose name, ID card and sex are read
 * from the "ehealth" preferences. Submitting checks the number against a mobile-number pattern.
 * MyAsyncTask then posts it with the stored user_id and familyid, showing a progress dialog until
 * the reply arrives. A reply with err 0 closes this screen and opens MyQFamilyActivity; any other
 * err shows the server's errmsg.
 */
package net.velrolia.ehealth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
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

public class UpdateFamilyActivity extends Activity {
	TextView user_name,id_card,sex;
	EditText user_tel;
	ImageView btn_return;
	Button submit;
	private SharedPreferences share = null;
	private SharedPreferences.Editor edit = null;
	private final static String FILENAME="ehealth";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_family);
		share = super.getSharedPreferences(FILENAME,MODE_PRIVATE);
		edit = share.edit();
		user_name = (TextView) findViewById(R.id.user_name);
		id_card = (TextView) findViewById(R.id.id_card);
		sex = (TextView) findViewById(R.id.sex);
		user_tel = (EditText) findViewById(R.id.user_tel);
		btn_return = (ImageView) findViewById(R.id.btn_return);
		submit = (Button) findViewById(R.id.submit);
		btn_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				UpdateFamilyActivity.this.finish();
			}

			
		});
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Accepts exactly 11 digits beginning 13x, 18x, or 15x where x is any digit except
				// 4. For example 13912345678 passes, while 15412345678 and the 10-digit 1391234567
				// fail.
				String regest_phone ="^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$";
				// Appending "" turns the Editable into a String; the empty case is checked first
				// so it gets its own message.
				String phone = user_tel.getText()+"";
				if(phone.equals("")){
					Toast toast = Toast.makeText(UpdateFamilyActivity.this, "请输入手机号码", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}else if(!phone.matches(regest_phone)){
					Toast toast = Toast.makeText(UpdateFamilyActivity.this, "请输入正确的手机号码", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					
				}else{
					
					MyAsyncTask task = new MyAsyncTask();  
			        task.execute("http://app.example/interface/yjkapi.php");
				}
				
				
			}

			
		});
		user_name.setText(""+share.getString("user_names", ""));
		id_card.setText(""+share.getString("user_idcard", ""));
		// Only "1" shows 男; any other value, including a missing key, shows 女.
		if(share.getString("sex","").equals("1")){
			sex.setText("男");
		}else{
			sex.setText("女");
		}
		Log.i("tag", share.getString("familyid", ""));
	}
	
	
	

	/**
     * 修改手机号码
     */
    private class MyAsyncTask extends AsyncTask<String, Integer, String> {
    	/**
    	 * Built when the task object is constructed inside the click handler on the main thread,
    	 * so the indeterminate dialog is already showing before execute is called.
    	 */
    	final ProgressDialog dialog = ProgressDialog.show(UpdateFamilyActivity.this, "", "正在修改中...", true);  
   	   	protected void onPreExecute() {  
        	super.onPreExecute(); 
        }  
  
   	   	protected String doInBackground(String... params) {
   		   // Returns the raw reply, or null after a timeout or I/O error; in those cases the
   		   // dialog is closed here and a toast is posted to the UI thread.
   		   String string = null;
   		   try {
   			   ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
   			   list.add(new BasicNameValuePair("c","mod_reservation"));
   			   // A missing user_id or familyid is sent as an empty string.
   			   list.add(new BasicNameValuePair("uid", share.getString("user_id","")));
   			   list.add(new BasicNameValuePair("unit", "yjkclient"));
   			   list.add(new BasicNameValuePair("id", ""+share.getString("familyid","")));
   			   // The phone is read from the field again at send time rather than passed in from
   			   // the validated string.
   			   list.add(new BasicNameValuePair("phone", user_tel.getText()+""));
   			   Log.i("tag", params[0]+list);
   			   HttpEntity entity= HttpService.getEntity(params[0],list,2);
   			   string = HttpService.toString(entity); 
   		        return string; 	 
   		   } catch (ConnectTimeoutException e) {
  					dialog.dismiss();
  					runOnUiThread(new Runnable() {
  						public void run() {
  							Toast.makeText(UpdateFamilyActivity.this, "网络连接超时!请重试", Toast.LENGTH_LONG).show();
  						}
  					});
   		   } catch (IOException e) {
  					dialog.dismiss();
  					runOnUiThread(new Runnable() {
  						public void run() {
  							Toast.makeText(UpdateFamilyActivity.this, "网络连接超时!请重试", Toast.LENGTH_LONG).show();
  						}
  					});
   		   }
   		   return null;  
   	   	}  
	   
	  	protected void onPostExecute(String result) {
	  		// The dialog is cancelled on every outcome; a null result from a failed request is
	  		// otherwise ignored.
	  		dialog.cancel();
	  		if(result!=null){
	    	  	System.out.println(result);
	    	  	try {
	    				JSONObject jsonObject = new JSONObject(result);
   			   		// A reply that is not JSON or lacks a numeric err ends in the catch below.
   			   		int retCode = jsonObject.getInt("err");
   			   		if(retCode == 0) {//成功
   			   			dialog.dismiss();
   			   		    Toast.makeText(UpdateFamilyActivity.this, "修改成功！", Toast.LENGTH_SHORT).show();
   			   		    // finish only schedules the close, so the startActivity that follows still
   			   		    // opens MyQFamilyActivity.
   			   		    UpdateFamilyActivity.this.finish();
   			   		    Intent intent = new Intent(UpdateFamilyActivity.this,MyQFamilyActivity.class);
   			   		    startActivity(intent);
   			   			
   			   		}else {
   			   			// getString throws JSONException when errmsg is absent, which falls into
   			   			// the catch and shows the timeout toast.
   			   			Toast.makeText(UpdateFamilyActivity.this, jsonObject.getString("errmsg"), Toast.LENGTH_SHORT).show();
   			   		}
	    	  	}catch (JSONException e) {
  					e.printStackTrace();
  					Toast.makeText(UpdateFamilyActivity.this, "网络连接超时!请重试", Toast.LENGTH_LONG).show();
	    	  	}	  						
	  		}
	  	}
 
 	   	protected void onProgressUpdate(Integer... values) {
   	    	super.onProgressUpdate(values);
   	   	}
    }

	
	
}
