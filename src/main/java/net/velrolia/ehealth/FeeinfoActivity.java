/*
 * Shows the user's payment and recharge records. onCreate builds the request from the stored user
 * id and "random" token and runs MyTask, which fetches the list in the background and then, on the
 * main thread, filters the records into listinfo and attaches MyAdapter. Type 1 records are kept
 * only when their status is 1, and records of other types are always kept. An err of 1 either
 * reveals the empty-state text or shows the server's message, and a null result means the request
 * failed. getTime is a separate helper that turns a yyyy-MM-dd string into epoch milliseconds.
 */
package net.velrolia.ehealth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.velrolia.ehealth.service.HttpService;

import org.apache.http.HttpEntity;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//缴费明细的列表页面
public class FeeinfoActivity extends Activity {
	ImageView btn_return;
	private SharedPreferences share = null;
	private SharedPreferences.Editor edit = null;
	private final static String FILENAME = "ehealth";
	/**
	 * Built in onCreate before the task starts and read by doInBackground.
	 */
	private ArrayList<BasicNameValuePair> paypairs;
	ListView feeinfo_list;
	/**
	 * Records that passed the filter, each holding price, acttime, desc and type as strings.
	 */
	private ArrayList<HashMap<String,String>> listinfo;
	TextView errmsg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feeinfo);
		share = super.getSharedPreferences(FILENAME, MODE_PRIVATE);
		edit = share.edit();
		
		feeinfo_list=(ListView) findViewById(R.id.feeinfo_list);
		errmsg=(TextView) findViewById(R.id.errmsg);
		//点击返回按钮
		btn_return = (ImageView) findViewById(R.id.btn_return);
		btn_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FeeinfoActivity.this.finish();
			}
		});
		//全部需要的参数
		paypairs = new ArrayList<BasicNameValuePair>();
		BasicNameValuePair unit = new BasicNameValuePair("unit","yjkclient");
		BasicNameValuePair c = new BasicNameValuePair("c","recharge_list");
		// Sent as an empty string when no user id has been stored.
		BasicNameValuePair uid = new BasicNameValuePair("uid",""+share.getString("user_id", ""));
		paypairs.add(new BasicNameValuePair("random", share.getString("random", "")+""));
		paypairs.add(unit);paypairs.add(c);paypairs.add(uid);
		MyTask mTask = new MyTask();
		mTask.execute("http://health-api.example/interface/yjkapi.php");
	}
	//在AsyncTask中进行数据获取
	private class MyTask extends AsyncTask<String, Integer, String> {
		/**
		 * Shown as soon as the task is constructed in onCreate; onPostExecute cancels it first
		 * thing.
		 */
		final ProgressDialog dialog = ProgressDialog.show(FeeinfoActivity.this, "", "正在获取您的明细中...", true);
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				Log.i("测试", "" + String.valueOf(paypairs)); 
				// Both failure types are swallowed and fall through to return null, which
				// onPostExecute turns into a generic network toast.
				HttpEntity entity = HttpService.getEntity(params[0],
						paypairs,2);
				String s = HttpService.toString(entity);
				Log.i("测试结果result1", s); 
				return s ;			
				
			} catch (ConnectTimeoutException e) {

			} catch (IOException e) {

			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progresses) {
			
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.cancel();
			if (result!=null) {
				try {
					JSONObject jsonObject=new JSONObject(result);
					Log.i("打印的明细", result);
					 int retCode = jsonObject.getInt("err");
						if (retCode == 0) {
							
							// Rebuilt on each successful response, so the adapter never sees rows
							// from an earlier call.
							listinfo = new ArrayList<HashMap<String,String>>();
							JSONArray jsonArray=jsonObject.getJSONArray("list");
							for (int i=0;i<jsonArray.length();i++) {
								JSONObject jsons=(JSONObject) jsonArray.opt(i);
								HashMap<String, String> map = new HashMap<String, String>();
								
								//type为1的记录只显示status为1的
								if (jsons.getString("type").equals("1")) {
									if (jsons.getString("status").equals("1")) {
										map.put("price", jsons.getString("price"));
										map.put("acttime", jsons.getString("acttime"));
										map.put("desc", jsons.getString("desc"));
										map.put("type", jsons.getString("type"));
										listinfo.add(map);
									}
									
								}
								
								else {
									
									map.put("price", jsons.getString("price"));
									map.put("acttime", jsons.getString("acttime"));
									map.put("desc", jsons.getString("desc"));
									map.put("type", jsons.getString("type"));
									listinfo.add(map);
								}
								
							}
							MyAdapter m = new MyAdapter();  
							feeinfo_list.setAdapter(m); 
							
							
						}else if(retCode==1){
							// Only this exact server message reveals the empty-state text; any
							// other err 1 message is shown as a centred toast.
							if (jsonObject.getString("errmsg").equals("暂无数据")) {
								errmsg.setVisibility(View.VISIBLE);
							}
							else {
								Toast toast = Toast.makeText(getApplicationContext(),
										jsonObject.getString("errmsg"), Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}

						}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// A null result comes from a failed request in doInBackground.
				Toast.makeText(getApplicationContext(), "网络不给力，请稍后重试", Toast.LENGTH_LONG).show();
			}
		}
		protected void onCancelled(){

		}
	}
	  private class MyAdapter extends BaseAdapter{  
          
        
          //返回listview的item总数  
          @Override  
          public int getCount() {  
       
       // listinfo is always set before this adapter is attached, because both happen in the err 0
       // branch.
       return listinfo.size();  
          }  
      
          //返回对应位置的item  
          @Override  
          public Object getItem(int position) {  
              return listinfo.get(position);  
          }  
      
          //返回position  
          @Override  
          public long getItemId(int position) {  
              return position;  
          }  
      
          //返回每个item的View对象  
          //getView()的三个参数  
          //position项目位置，从0开始    
          //convertView 旧视图，即在前一个位置滚出屏幕的视图
          //parent 和此项目绑定在一起的视图组  
          @Override  
          public View getView(int position, View convertView, ViewGroup parent) {  
       
	    	  // Inflates a new view on every call and ignores convertView, so each MyHolder is
	    	  // used for one row only.
	    	  convertView = getLayoutInflater().inflate(R.layout.item_feeinfo, null);
				MyHolder holder = new MyHolder();
				holder.comm_name=(TextView) convertView.findViewById(R.id.comm_name);
				holder.comm_fee=(TextView) convertView.findViewById(R.id.comm_fee);
				holder.comm_date=(TextView) convertView.findViewById(R.id.comm_date);
				holder.comm_name.setText(listinfo.get(position).get("desc"));
				
				// Type 2 prices get a custom colour; all other types keep the layout's default
				// colour.
				if (listinfo.get(position).get("type").equals("2")) {
					holder.comm_fee.setText(listinfo.get(position).get("price"));
					 holder.comm_fee.setTextColor(Color.rgb(29, 164, 182));
				}
				else {
					holder.comm_fee.setText(listinfo.get(position).get("price"));
				}
               
				holder.comm_date.setText(listinfo.get(position).get("acttime"));
          
       return convertView;  
          }  
		
	//三个文本控件的持有类
    class MyHolder{
       private TextView comm_name;
       private TextView comm_fee;
       private TextView comm_date;
   }
}
/**
 * Parses with the device's default time zone; if parsing fails, the exception is printed, d stays
 * null and the last line throws NullPointerException.
 */
public static long getTime(String user_time) {
  SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
  Date d = null;
  try {
      d = format.parse(user_time);
  } catch (ParseException e) {
      e.printStackTrace();
  }
  return d.getTime();
} 
}
