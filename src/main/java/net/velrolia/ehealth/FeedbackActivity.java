/*
 * Shows a screen where the user submits feedback text and pages through earlier feedback along
 * with any reply. onCreate calls init to bind views and listeners, then starts a worker thread
 * that requests the first page and posts what=1 to listHandler, which parses the JSON into
 * feedbacks and installs MyAdapter. Scrolling to the bottom starts another thread that requests a
 * larger page and posts what=2, which swaps the adapter's rows through refreshData. The threads
 * and handlers share result, listParams, pagesize and loadingMore, and network failures send 3 or
 * 4 to handler for a toast. Submitting runs MyTask, which on success restarts this activity so the
 * list is fetched again.
 */
package net.velrolia.ehealth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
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

//首页点我要吐槽以及吐槽记录的列表
public class FeedbackActivity extends Activity {
	private EditText et_user_feedback;
	private ImageView btn_return;
	private TextView tv_user_feedback;
	/**
	 * Backed by the "ehealth" preferences file, read in init for the stored user name and later
	 * for the "random" value sent with a submission.
	 */
	private SharedPreferences share = null;
	private final static String FILENAME = "ehealth";
	private String userName;
	/**
	 * Parameters for the submit request, cleared and refilled on each click and read by MyTask on
	 * its background thread.
	 */
	private ArrayList<BasicNameValuePair> lists;
	LinearLayout load_more;
	
	//吐槽记录存放的列表
	private ListView mylist;
	 MyAdapter adapter; 
	private Handler handler;
	/**
	 * Raw response body written by a worker thread just before it posts to listHandler, which
	 * parses it on the main thread; it is the only channel carrying the data between them.
	 */
	private String result;
	private ArrayList<BasicNameValuePair> listParams;
	/**
	 * Never changed in this class, so every load-more request asks for page 1.
	 */
	private int totalpage = 1;
	/**
	 * Row count for the next load-more request, doubled just before each one, so successive
	 * requests ask for 20, 40, 80 rows; it is also compared with totalnum to decide whether more
	 * rows exist.
	 */
	private int pagesize = 10;
	/**
	 * Set on the main thread and cleared either on a worker thread after a failure or in the
	 * what=2 branch, hence volatile; it stops onScroll, which fires repeatedly at the bottom, from
	 * starting a second request while one is pending.
	 */
	private volatile boolean loadingMore = false;
	
	/**
	 * Rows currently shown, each map holding content, datetime and fcontent; it stays null until a
	 * non-empty first page is parsed, and the scroll listener skips loading more while it is null.
	 */
	private ArrayList<HashMap<String, Object>> feedbacks;
	private ArrayList<HashMap<String, Object>> moreFeedbacks;
	/**
	 * Taken from "totalcount" in the first-page response only; later pages do not update it.
	 */
	int totalnum;
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch the
	 * list view.
	 */
	Handler listHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Code 1 is the first page from onCreate, code 2 a load-more response.
			if (msg.what==1) {
			
				try {
					JSONObject jsonObject=new JSONObject(result);	
					
					// Read before the list, so a response without "totalcount" falls into the
					// JSONException branch and shows the timeout toast.
					totalnum=jsonObject.getInt("totalcount");
					
					
						Log.i("测试", result);
						
						JSONArray jsonArray = jsonObject.getJSONArray("list");
						// An empty list leaves feedbacks null and sets no adapter, so scrolling
						// never asks for more.
						if (jsonArray.length() > 0) {
					
					feedbacks = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < jsonArray.length(); i++) {
						
						JSONObject json = (JSONObject) jsonArray.opt(i);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("content", json
								.getString("content"));
						map.put("datetime", json
								.getString("datetime"));
					// org.json returns the text "null" for a JSON null, so a missing reply becomes
					// an empty string rather than being shown with the reply prefix.
					if (json
							.getString("fcontent").equals("null")) {
						map.put("fcontent", "");
							
					}	
					else {
						map.put("fcontent","悦健康回复："+ json
								.getString("fcontent"));
					}
						
					feedbacks.add(map);
					
					}
					// A fresh adapter is installed for the first page; later pages reuse it
					// through refreshData.
					adapter=new MyAdapter();
					mylist.setAdapter(adapter);

			
				
				}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(3);
				}
			}else if(msg.what==2){
				// Cleared before parsing, so a malformed response still lets the next scroll
				// retry.
				loadingMore = false;
				try {
					JSONObject jsonObject=new JSONObject(result);	
				
					
					
						Log.i("测试", result);
						
						JSONArray jsonArray = jsonObject.getJSONArray("list");
						if (jsonArray.length() > 0) {
					
					// Collects the whole larger page, which starts from row 1 and so already
					// includes the rows shown before.
					moreFeedbacks = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < jsonArray.length(); i++) {
						
						JSONObject json = (JSONObject) jsonArray.opt(i);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("content", json
								.getString("content"));
						map.put("datetime", json
								.getString("datetime"));
						if (json
								.getString("fcontent").equals("null")) {
							map.put("fcontent", "");
								
						}	
						else {
							map.put("fcontent","悦健康回复："+ json
									.getString("fcontent"));
						}
						
					moreFeedbacks.add(map);
					
					}
					// Replaces the shown rows rather than appending; an empty response leaves the
					// old rows in place.
					adapter.refreshData(FeedbackActivity.this, moreFeedbacks);
			
				
				}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(3);
				}
			
			}
		};
	};
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		//初始化对象
		init();
		// Cancelable with the back key but not by touching outside; it is dismissed from the
		// worker thread once the request ends.
		final ProgressDialog dialog = ProgressDialog.show(this, "", "获取吐槽中...", true);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		
		// Network calls run off the main thread; results come back only through messages.
		new Thread(){
			public void run() {
				//初始化列表数据
				listParams=new ArrayList<BasicNameValuePair>();
				listParams.add(new BasicNameValuePair("c","yjk_feedback_list"));
				listParams.add(new BasicNameValuePair("unit","yjkclient"));
				// Matches the starting value of pagesize, so the first load-more doubling to 20
				// re-requests these rows plus the next ten.
				listParams.add(new BasicNameValuePair("ppp","10"));
				listParams.add(new BasicNameValuePair("page","1"));
				try {
					
					HttpEntity entity=HttpService.getEntity("http://health-api.example/interface/yjkapi.php?", listParams,2);
					Log.i("测试", "http://health-api.example/interface/yjkapi.php?"+String.valueOf(listParams));
					// Must be assigned before the message is sent, because listHandler reads this
					// field rather than the message.
					result=HttpService.toString(entity);
					Message msg=new Message();
					msg.what=1;
					listHandler.sendMessage(msg);
					dialog.dismiss();
				} catch (ConnectTimeoutException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(3);
					dialog.dismiss();
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(4);
					dialog.dismiss();
				}
			};
		}.start();
		
		
		// Maps code 3 to the timeout toast and code 4 to the no-network toast; any other code is
		// ignored.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 3:
					Toast.makeText(FeedbackActivity.this, "网络连接超时,请检查网络是否畅通...", Toast.LENGTH_SHORT).show();
					break;
				case 4:
					Toast.makeText(FeedbackActivity.this, "请先连接网络...", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
	}
	
	@SuppressLint("SimpleDateFormat")
	private void init() {
		
		lists = new ArrayList<BasicNameValuePair>();
		share = super.getSharedPreferences(FILENAME, MODE_PRIVATE);
		// Empty string when no user name has been stored.
		userName = share.getString("user_name", "");
		et_user_feedback = (EditText) findViewById(R.id.et_user_feedback);
		tv_user_feedback = (TextView) findViewById(R.id.tv_user_feedback);
		load_more=(LinearLayout) findViewById(R.id.load_more);
		mylist=(ListView) findViewById(R.id.mylist);
		//点击返回按钮
		btn_return = (ImageView) findViewById(R.id.btn_return);
		btn_return.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FeedbackActivity.this.finish();
			}
		});
		//点击吐槽按钮
		tv_user_feedback.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onClick(View v) {
				// All spaces are stripped before the emptiness check, so input made only of spaces
				// is rejected, and the stripped text is what gets sent.
				String et=et_user_feedback.getText().toString().replaceAll(" ", "");
				if(et != null && !"".equals(et)) {
					//全部需要的参数
					lists.clear();
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String time = df.format(new Date());
					// The command name travels in the URL itself, while the other fields go in
					// lists.
					String param = "http://health-api.example/interface/yjkapi.php?c=yjk_feedback";
					lists.add(new BasicNameValuePair("unit","yjkclient"));
					lists.add(new BasicNameValuePair("username", userName));
					lists.add(new BasicNameValuePair("content", et));
					lists.add(new BasicNameValuePair("datetime", time));
					lists.add(new BasicNameValuePair("random", share.getString("random", "")+""));
					MyTask task = new MyTask();
					// Constructing MyTask already shows its progress dialog, so this must stay on
					// the main thread.
					task.execute(param);
				}else {
					Toast.makeText(FeedbackActivity.this, "请输入反馈建议...", Toast.LENGTH_SHORT).show();
				}
			}
		});
		mylist.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			//滑到底部时加载更多吐槽记录
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (firstVisibleItem == 0) {
					Log.e("log", "滑到顶部");
				}

				// True when the last visible row is the last row, e.g. first 0 + visible 5 ==
				// total 5; this also holds when every row fits on screen.
				if (firstVisibleItem+visibleItemCount==totalItemCount) {
					
					Log.e("log", "滑到底部");
					
					Log.e("totalnum", totalnum+"");
					Log.e("pagesize", pagesize+"");

					if (feedbacks != null) {
						// With totalnum 15 and pagesize 10 a request is made; after pagesize
						// doubles to 20, each later visit to the bottom only shows this toast.
						if (totalnum <=pagesize ) {
							
							//已经没有更多数据了
							Toast.makeText(FeedbackActivity.this,
									"已经没有更多数据了", Toast.LENGTH_LONG).show();
						} else if (!loadingMore) {
							// Set before the thread starts so onScroll calls arriving during the
							// request fall through.
							loadingMore = true;
							final ProgressDialog dialog = ProgressDialog.show(FeedbackActivity.this, "", "获取吐槽中...", true);
							dialog.setCancelable(true);
							dialog.setCanceledOnTouchOutside(false);
							new Thread(){
								public void run() {
									//初始化列表数据
									listParams=new ArrayList<BasicNameValuePair>();
									listParams.add(new BasicNameValuePair("c","yjk_feedback_list"));
									listParams.add(new BasicNameValuePair("unit","yjkclient"));
									// Doubling happens on the worker thread, e.g. 10 becomes 20
									// for the first load-more.
									pagesize=pagesize+pagesize;
									listParams.add(new BasicNameValuePair("ppp",pagesize+""));
									listParams.add(new BasicNameValuePair("page",totalpage+""));
									try {
										
										HttpEntity entity=HttpService.getEntity("http://health-api.example/interface/yjkapi.php?", listParams,2);
										Log.i("测试", "http://health-api.example/interface/yjkapi.php?"+String.valueOf(listParams));
										result=HttpService.toString(entity);
										Message msg=new Message();
										msg.what=2;
										listHandler.sendMessage(msg);
										dialog.dismiss();
									} catch (ConnectTimeoutException e) {
										e.printStackTrace();
										handler.sendEmptyMessage(3);
										dialog.dismiss();
										loadingMore = false;
									} catch (IOException e) {
										e.printStackTrace();
										handler.sendEmptyMessage(4);
										dialog.dismiss();
										loadingMore = false;
									}
								};
							}.start();
						}
						
						
					}

					

				}

			
			}
		});
	}
	//吐槽记录的列表adapter
	private class MyAdapter extends BaseAdapter {

		/**
		 * Reads the outer feedbacks field on each call, so the list assigned by refreshData is
		 * seen once notifyDataSetChanged runs.
		 */
		@Override
		public int getCount() {
			 Log.i("长度", String.valueOf(feedbacks.size()));
			return feedbacks.size();

		}

		@Override
		public Object getItem(int position) {

			return feedbacks.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}
		/**
		 * Points the outer feedbacks field at items and tells the list to redraw; the context
		 * argument is not read.
		 */
		public void refreshData(Context context, ArrayList<HashMap<String, Object>> items){

            FeedbackActivity.this.feedbacks = items;

            this.notifyDataSetChanged();

        }

		/**
		 * Recycles convertView through the MyHolder tag; the reused item layout's four text views
		 * show the fixed user label, the time, the content and the reply.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyHolder holder = null;
			if (convertView == null) {

				convertView = getLayoutInflater().inflate(
						R.layout.my_yuyue_person_item, null);
				holder = new MyHolder();

				holder.name = (TextView) convertView
						.findViewById(R.id.person_name);
				holder.idcard = (TextView) convertView
						.findViewById(R.id.person_idcard);
				holder.phone = (TextView) convertView
						.findViewById(R.id.person_phone);
				holder.fcontent = (TextView) convertView
						.findViewById(R.id.person_card_id);
				
				convertView.setTag(holder);
			} else {
				holder = (MyHolder) convertView.getTag();
			}

			holder.name.setText("悦健康用户");
			holder.idcard.setText("时间："+feedbacks.get(position)
					.get("datetime") + "");
			holder.phone.setText(""+feedbacks.get(position)
					.get("content") + "");
			holder.fcontent.setText("" + feedbacks.get(position)
					.get("fcontent") + "");
			return convertView;
		}

		class MyHolder {
			private TextView name;
			private TextView idcard;
			private TextView phone;
			private TextView fcontent;
		}
	}
	//点击提交吐槽后，异步任务
	private class MyTask extends AsyncTask<String, Integer, String>{
		/**
		 * Shown when the task is constructed in onClick and cancelled at the end of onPostExecute
		 * on every path.
		 */
		final ProgressDialog dialog = ProgressDialog.show(FeedbackActivity.this, "", "正在提交...", true);
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			try {
				Log.i("info", "debug" + params[0]);
				// Sends the lists field filled by the click handler just before execute.
				HttpEntity entity = HttpService.getEntity(params[0], lists,2);
				return HttpService.toString(entity);
			} catch (ConnectTimeoutException e) {
				handler.sendEmptyMessage(3);
			} catch (IOException e) {
				handler.sendEmptyMessage(4);
			}
			// Reached only after a network failure has posted its toast code; onPostExecute then
			// skips parsing.
			return null;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		@Override
		protected void onPostExecute(String result){
			if(result != null) {
				Log.i("info", "debug" + result.toString());
				try {
					JSONObject jsonObject = new JSONObject(result);
					// An err of 0 means success; any other value shows the server's errmsg.
					int retCode = jsonObject.getInt("err");
					if (retCode == 0){
						/****
						 * 成功
						 ****/
						Toast.makeText(FeedbackActivity.this, "提交成功！谢谢您对我们真诚的帮助", Toast.LENGTH_SHORT).show();
						et_user_feedback.setText("");
						 //强制跳转
					    finish();
					    Intent intent = new Intent(FeedbackActivity.this, FeedbackActivity.class);
					    startActivity(intent);
					    
					}else {
						/****
						 * 失败
						 ****/
						String s = jsonObject.getString("errmsg");
						Toast.makeText(FeedbackActivity.this, s, Toast.LENGTH_SHORT).show();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			dialog.cancel();
		}
	}
}
