/*
 * Home screen with an auto-scrolling ad carousel and a row of action buttons. On create, a worker
 * thread posts the fixed query parameters to the API and stores the raw reply in result, then
 * sends message 1 to the handler. The handler runs on the main thread, parses the JSON and, on err
 * 0, fills adlists and starts the gallery with the image URLs. A gallery click opens AdActivity
 * with the matching entry's url, since list index and carousel position line up. The carousel
 * timer stops in onStop and restarts in onRestart. The back key asks before exiting through
 * ExitManager.
 */
package net.velrolia.ehealth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.velrolia.ehealth.color.util.MyAdGallery;
import net.velrolia.ehealth.color.util.isNetworkConnected;
import net.velrolia.ehealth.service.HttpService;
import net.velrolia.ehealth.util.ExitManager;
import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridLayoutActivity extends Activity {

	/**
	 * Opened on the "ehealth" preferences file in onCreate.
	 */
	private SharedPreferences share = null;
	private SharedPreferences.Editor edit = null;
	private MyAdGallery gallery;
	
	/**
	 * Backs MyAdapter; each map's "ItemImage" value must parse as an int drawable id.
	 */
	private ArrayList<HashMap<String, Object>> menuList;
	
	//预留的本地Imageid
	private int[] imageId = new int[] {R.drawable.activation };
	 /**
	  * Written by the worker thread and read by the handler; the message is sent only after the
	  * assignment, so the handler sees the full reply.
	  */
	 String result;
		/**
		 * Rebuilt on every message 1; its index order matches the carousel, so a click's curIndex
		 * selects the right url.
		 */
		ArrayList<HashMap<String,String>> adlists;

	/**
	 * Created as a field during activity construction on the main thread, so handleMessage runs
	 * where the gallery may be touched.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			int what=msg.what;
			try {
				if(what==1){
					JSONObject json=new JSONObject(result);
					adlists = new ArrayList<HashMap<String, String>>();
					// Any err other than 0 leaves adlists empty and the carousel unstarted.
					int retCode=json.getInt("err");
					if(retCode==0){
						
					JSONArray jsonArray=json.getJSONArray("focus");
					
						for(int i=0;i<jsonArray.length();i++){
							
							JSONObject item=(JSONObject)jsonArray.opt(i);
					
							HashMap<String,String> maps=new HashMap<String, String>();
							// getString throws JSONException if img or url is missing; the catch
							// below then abandons the list partway and the gallery is not started.
							maps.put("img", item.getString("img"));
							maps.put("url", item.getString("url"));
							adlists.add(maps);
								
						}
						Log.i("ssss", ""+adlists.size());
				// Parallel to adlists: three entries give imageUrls[0..2] holding their img
				// values.
				String[] imageUrls=new String[adlists.size()];
				for(int i=0;i<imageUrls.length;i++){
					imageUrls[i]=adlists.get(i).get("img");
					Log.i("img"+(i+1), imageUrls[i]);
				}
						//这里创建实例
					FinalBitmap.create(GridLayoutActivity.this);
					 gallery.start(GridLayoutActivity.this, imageUrls, 
							 imageId,3000, 
							 R.drawable.dot_focused, R.drawable.dot_normal);

				}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.grid_main);
		     ExitManager.getInstance().addActivity(this);
			share = super.getSharedPreferences("ehealth", Context.MODE_PRIVATE);
			edit = share.edit();
			
			gallery=(MyAdGallery)findViewById(R.id.adgallery);

			// The request runs off the main thread because Android rejects network calls on it.
			new Thread(){
				
				@Override
					public void run() {
						ArrayList<NameValuePair> list=new ArrayList<NameValuePair>();
							list.add(new BasicNameValuePair("unit", "yjkclient"));
					list.add(new BasicNameValuePair("c","yjk_focus"));
						try {
							HttpEntity entity=HttpService.getEntity("http://ehealth.example/interface/yjkapi.php?", list,2);
							result=HttpService.toString(entity);
							Log.i("你好", result);
							Message msg=new Message();
							msg.what=1;
							handler.sendMessage(msg);
							
						} catch (ConnectTimeoutException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
					}
				}.start();
				
			// curIndex indexes adlists, so this relies on the list built by the handler.
			gallery.setMyOnItemClickListener(new MyAdGallery.MyOnItemClickListener() {
						public void onItemClick(int curIndex) {
							Intent intent = new Intent(GridLayoutActivity.this,
									AdActivity.class);
							intent.putExtra("forwhat", "ad");
							Log.i("ad地址", adlists.get(curIndex).get("url"));
							intent.putExtra("url",
									adlists.get(curIndex).get("url"));
							startActivity(intent);

						}
					});
	
	}
	/**
	 * Dispatches by view id; registration first checks connectivity and shows a toast instead of
	 * opening SelectAreaActivity when offline.
	 */
	public void onClick(View v){

		if(R.id.registration==v.getId()){
			isNetworkConnected isnet = new isNetworkConnected();
			if (isnet.isNetworkAvailable(GridLayoutActivity.this)) {
				Intent intent=new Intent(GridLayoutActivity.this,SelectAreaActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(GridLayoutActivity.this, "当前没有可访问的网络，请连接网络再重试", Toast.LENGTH_LONG)
						.show();
			}
			
		}else if(R.id.store==v.getId()){
			Toast.makeText(this, "正在开发中，敬请期待...", Toast.LENGTH_SHORT).show();
		}else if(R.id.call_vip==v.getId()){
			// ACTION_CALL dials immediately rather than opening the dialer, which needs the
			// CALL_PHONE permission.
			Intent intent = new Intent(
                    Intent.ACTION_CALL,Uri.parse("tel:12345678"));
            startActivity(intent);
		}

	}
	
	/**
	 * Grid adapter over menuList using the view-holder pattern.
	 */
	class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return menuList.size();
		}

		@Override
		public Object getItem(int position) {
			return menuList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyHolder holder = null;
			// Inflates only when no recycled view is offered; the holder is cached in the view's
			// tag so later calls skip findViewById.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.meunitem,
						null);
				holder = new MyHolder();
	
				holder.iv = (ImageView) convertView
						.findViewById(R.id.ItemImage);
				convertView.setTag(holder);
			} else {
				holder = (MyHolder) convertView.getTag();
			}
			convertView.setBackgroundResource(R.color.bg_yjk);
			// Concatenating with "" then parsing accepts the value whether it was stored as an
			// Integer or a String.
			holder.iv.setBackgroundResource(Integer.parseInt("" + menuList
					.get(position).get("ItemImage")));

			return convertView;
		}
		
		class MyHolder {
			private ImageView iv ;
		}
		
	
	}
	
	
	@Override
	protected void onStop() {
		// Stops the carousel timer while the screen is hidden; onRestart, which only follows
		// onStop, starts it again.
		gallery.stopTimer();
		super.onStop();
		
	}
	@Override
	protected void onRestart() {
		
		gallery.startTimer();

		super.onRestart();
		
	}

		/**
		 * Skipping super.onKeyDown for back means the activity stays open unless the dialog is
		 * confirmed.
		 */
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
					new AlertDialog.Builder(this)
							.setTitle("确定退出悦健康吗？")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											// Hands off to ExitManager, with which onCreate
											// registered this activity.
											ExitManager.getInstance().exit();
										}
									}).setNegativeButton("取消", null).show();
				return false;

			} else {
				return super.onKeyDown(keyCode, event);
			}

		}
		
		
}
