/*
 * Splash screen that reports the device to a stats endpoint. It then either starts a version check
 * or, with no network, opens MainActivity after two seconds. onCreate stores a startMainActivity
 * flag in the "ehealth" preferences and fires MyTask with the device ID, app name and versionCode.
 * It then picks its path from isNetworkAvailable. The shared handler is passed to
 * UpdateVersionService and acts only on message 100, which schedules the same delayed jump to
 * MainActivity. The start button is wired only when onCreate does not return early; it sends a
 * phone-based install ping on a worker thread and then runs the same version check.
 */
package net.velrolia.ehealth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.velrolia.ehealth.service.HttpService;
import net.velrolia.ehealth.util.ExitManager;
import net.velrolia.ehealth.util.MyMD5Util;
import net.velrolia.ehealth.util.UpdateVersionService;

import org.apache.http.HttpEntity;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class StartMainActivity extends Activity {
    private Button button;
    private SharedPreferences share = null;
    private SharedPreferences.Editor edit = null;
    private final static String FILENAME = "ehealth";
 // 本地版本文件的路径。
    private final static String UPDATEVERSIONXMLPATH = "123";
	private UpdateVersionService updateVersionService;
	/**
	 * Created in onCreate before MyTask or UpdateVersionService can use it; MyTask posts codes 3
	 * and 4 to it from its worker thread, and handleMessage has no case for either.
	 */
	private Handler handler;
	@SuppressLint("HandlerLeak")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.start_main);
        ExitManager.getInstance().addActivity(this);
				share = super.getSharedPreferences(FILENAME,MODE_PRIVATE);
				edit = share.edit();
				edit.putString("startMainActivity","true");
				// The flag is committed here before it is read further down, so that later check
				// always sees "true".
				edit.commit();
				//获取当前应用的版本号
				int version = 0;
	    		try {
	        		version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
	    		} catch (PackageManager.NameNotFoundException e1) {
	        		System.out.println("获取版本号失败！");
	    		}
				
				handler = new Handler(){
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case 100:
							// Waits 2000 ms, then opens MainActivity with the extra start=yes,
							// stores the flag again and finishes this screen so it leaves the back
							// stack.
							new Handler().postDelayed(new Runnable() {
						        @Override
								public void run() {
						        	Intent intent = new Intent(StartMainActivity.this, MainActivity.class);
							        intent.putExtra("start", "yes");
							        startActivity(intent);
							        edit.putString("startMainActivity","true");
							        edit.commit();
		            				finish();
								} 
						     }, 2000);
							break;
						}
					}
				};
				
				TelephonyManager tel = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
				String eqid = tel.getDeviceId();
				MyTask myTask = new MyTask();
			    // The query carries the device ID, the app_name string and the versionCode; MyTask
			    // fetches it off the main thread and handles the reply in onPostExecute.
			    myTask.execute("http://stats.example/api/jiekou.php?eqid="+eqid+"&project_name="+this.getString(R.string.app_name)+"&version="+version);
			    
 	        	// Always true here because the same key was committed as "true" just above.
 	        	if("true".equals(share.getString("startMainActivity", ""))){
    				if(isNetworkAvailable(StartMainActivity.this)){
    							// A zero delay defers the version check until after onCreate has
    							// returned and the layout is shown.
    							new Handler().postDelayed(new Runnable() {
    						        @Override
    								public void run() {
    								updateVersionService = new UpdateVersionService(UPDATEVERSIONXMLPATH,StartMainActivity.this,handler);
    								updateVersionService.checkUpdate();
    								} 
    						     }, 0);
    							// Returning here skips initView, so on this path the start button
    							// never gets its click listener.
    							return;
    	      		  }else {
    	      			// With no connected network the update check is skipped and MainActivity
    	      			// opens after 2000 ms.
    	      			new Handler().postDelayed(new Runnable() {
					        @Override
							public void run() {
					        	Intent intent = new Intent(StartMainActivity.this, MainActivity.class);
						        intent.putExtra("start", "yes");
						        startActivity(intent);
						        edit.putString("startMainActivity","true");
						        edit.commit();
	            				finish();
							} 
    	      			}, 2000);
    	      		  }
    	      		}
    			      
 	        // Reached only on the no-network path, where the delayed jump to MainActivity is
 	        // already scheduled.
 	        initView();
 	        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);  
 	       System.out.println(tm.getDeviceId());
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    }
    
    //初始化控件   
    private void initView(){
    	button = (Button) this.findViewById(R.id.startBtn);
    	button.setOnClickListener(onClick);
    }
    
  //button控件点击监听的方法  
    private View.OnClickListener onClick = new View.OnClickListener(){
    	public void onClick(View v) {
	    	Intent intent;
	    	switch (v.getId()){
			case R.id.button1:
				intent = new Intent(StartMainActivity.this, UserLoginActivity.class);
				startActivity(intent);
				break;
			case R.id.button2:
				intent = new Intent(StartMainActivity.this, UserRegisterActivity.class);
				startActivity(intent);
				break;
			case R.id.startBtn:
				// The ping runs on its own thread because getEntity performs network I/O, which
				// Android does not allow on the main thread; failures are only printed and do not
				// stop the update check below.
				new Thread(){
					@Override
					public void run() {
						
						SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");       
			    		String date = sDateFormat.format(new Date());
			    		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						String tel = tm.getLine1Number();
						MyMD5Util m=new MyMD5Util();
			    		// tk is the six characters at indices 6 to 11 of MyMD5Util.MD5 over the
			    		// line number followed by the yyyy-MM-dd date, so it changes daily. The
			    		// hash must be at least 12 characters or subSequence throws. A null line
			    		// number is hashed as the text "null".
			    		String tk = m.MD5(tel+date).subSequence(6, 12).toString();
						ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
						list.add(new BasicNameValuePair("m", "app"));
						list.add(new BasicNameValuePair("c", "install"));
						list.add(new BasicNameValuePair("mobile", tel));
						list.add(new BasicNameValuePair("tk", tk));
						try {
							HttpService.getEntity("http://app.example/weixin/index.php?",list,2);
	
						} catch (ConnectTimeoutException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}.start();
				// Starts the same update check as the networked startup path, without waiting for
				// the install ping to finish.
				new Handler().postDelayed(new Runnable() {
			        @Override
					public void run() {
						updateVersionService = new UpdateVersionService(UPDATEVERSIONXMLPATH,StartMainActivity.this,handler);
						updateVersionService.checkUpdate();
					} 
			     }, 0);
				break;
			}
    	}
    };
	 /**
     * 上报设备信息，成功后记录标记
     */
    private class MyTask extends AsyncTask<String, Integer, String> {
   	   @Override
   	   protected void onPreExecute() {
   	     super.onPreExecute();
   	   }
  
   	   @Override
   	   protected String doInBackground(String... params) {   
   		   // Stays null on either network failure, which makes onPostExecute do nothing.
   		   String string = null;
   		   try {
   			   HttpEntity entity= HttpService.getEntity(params[0],null,1);
   			   string = HttpService.toString(entity); 
   		   } catch (ConnectTimeoutException e) {
  					// The distinct codes 3 and 4 separate a connect timeout from other I/O errors.
  					handler.sendEmptyMessage(3);
   		   } catch (IOException e) {
  					handler.sendEmptyMessage(4);
   		   }
   		   return string; 
   	   }
   	   
	    @Override
	    protected void onPostExecute(String result) {
	       if(result!=null){ 
	    	   try {
    			   JSONObject jsonObject = new JSONObject(result);
    			   // getInt throws JSONException if err is missing or not numeric, and that
    			   // exception is only printed.
    			   int retCode = jsonObject.getInt("err");
    			   if(retCode == 0) {//成功                    
    				   // number=true records a successful report; any other err value leaves the
    				   // preferences unchanged.
    				   edit.putString("number","true");
    				   edit.commit();
    			   }
   		   	   }catch (JSONException e) {
  					e.printStackTrace();
   		   	   }  
	   		}
	    }
 
   	   @Override
   	   protected void onProgressUpdate(Integer... values) {
   	      super.onProgressUpdate(values);
   	   }
    }
    /** 
     * 判断网络连接是否已开 
     * true 已打开 false 未打开 
     * */  
	public boolean isNetworkAvailable(Activity activity)   
	{    
		ConnectivityManager connectivity = (ConnectivityManager) activity.getApplicationContext()  
	            .getSystemService(Context.CONNECTIVITY_SERVICE);  
	    if (connectivity == null)   
	    {    
	        return false;
	    }   
	    else   
	    {    
	        // 获取NetworkInfo对象   
	        NetworkInfo[] networkInfo = connectivity.getAllNetworkInfo();   
	        if (networkInfo != null && networkInfo.length > 0)   
	        {    
	            for (int i = 0; i < networkInfo.length; i++)   
	            {     
	            	System.out.println(i + "===状态===" + networkInfo[i].getState());     
	                System.out.println(i + "===类型===" + networkInfo[i].getTypeName());     
	                // 判断当前网络状态是否为连接状态   
	                if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED)   
	                {     
	                    return true;
	                }    
	            }   
	        }   
	    }   
	    // Reached when no network reports CONNECTED, including when the array is null or empty.
	    return false;
	}
}
