/*
 * Shows a doctor's profile and schedule, and lets the user pick an appointment slot. onCreate
 * fills the profile from the shared preferences file. When the intent extra again is "true", it
 * refetches the doctor through MyDoctorTask, which then starts PlanTask; otherwise it shows a
 * cached photo and starts PlanTask directly. PlanTask turns the server's plan list into sorted row
 * maps in dateData, which ItemAdapter displays; tapping a row calls loadSlots, whose SourceTask
 * fetches that plan's slots and offers them in a single-choice dialog. The chosen slot is written
 * to preferences, and the ispay flag decides which activity opens next.
 */
package net.velrolia.ehealth;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.velrolia.ehealth.color.util.MyAlertDialog;
import net.velrolia.ehealth.util.BitmapUtil;
import net.velrolia.ehealth.util.ExitManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YYDatePageActivity extends BaseActivity {
	String imageurl;
	/**
	 * Photo decoded by the download thread in MyDoctorTask; handler reads it on the UI thread once
	 * message 1 arrives.
	 */
	Bitmap bm;
	private ImageView image;
	private TextView name, sex, speciality, introduction, rank, no_plan;

	/**
	 * Preferences file FILENAME serves two purposes: it supplies the doctor and hospital chosen
	 * earlier, and it carries the selected plan and slot to later screens.
	 */
	private SharedPreferences share = null;
	private SharedPreferences.Editor edit = null;
	private static final String FILENAME = "ehealth";

	/**
	 * Runs on the thread that created the activity. The photo thread posts what 1 only after bm is
	 * set, so the ImageView is touched only on the UI thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			if (msg.what == 1) {
				image.setImageBitmap(bm);

			}
		}
	};

	/**
	 * Parallel arrays that SourceTask builds from the slot list. Index k in each array belongs to
	 * the k-th slot, and chNum picks the same index in every array.
	 */
	private String[] slotTimes;
	private String[] selDateData;
	private String[] selSourceData;
	private String[] sourceXh;
	private String[] tagtimes;

	/**
	 * Index of the checked slot in the choice dialog; reset to 0 before each dialog so it matches
	 * the dialog's default checked item.
	 */
	private int chNum = 0;
	private String[] pids;
	/**
	 * Date of the plan row last tapped; loadSlots sets it, and it is saved as tagdate when a slot
	 * is confirmed.
	 */
	private String selDate;

	private ListView mDateList;
	/**
	 * Plan rows shown in the list. Each map holds count_id, fee_id, doctor_id, doctor_name_id,
	 * stime_id, etime_id, tagdate_id and pid, all stored as strings.
	 */
	private List<HashMap<String, Object>> dateData;
	/**
	 * Slot maps for the tapped plan, each holding source_id, source_xh, yyjztime, yyjzdate and
	 * pid.
	 */
	private List<HashMap<String, Object>> yyjzData;
	private String pid, tagdate;
	private HashMap<String, Object> planMap;
	private ImageView btn_return;

	/**
	 * Payment flag taken from the slot list. Only the last slot's value is kept, and it decides
	 * which activity follows confirmation.
	 */
	String ispay;
	/**
	 * Progress dialog shown in onCreate; it is dismissed by whichever task ends the loading path,
	 * on success or failure.
	 */
	ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.four_main);
		ExitManager.getInstance().addActivity(this);
		// Shown before any request, so the user waits until MyDoctorTask or PlanTask has finished.
		dialog = ProgressDialog.show(YYDatePageActivity.this, "正在加载中",
				"请等待...", true);
		btn_return = (ImageView) findViewById(R.id.btn_return);
		btn_return.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The return button hands this activity to ExitManager instead of finishing it
				// here.
				ExitManager.getInstance().remove(YYDatePageActivity.this);
			}
		});
		share = super.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		edit = share.edit();
		// init must run before the branches below, because the else branch writes to image, which
		// init looks up.
		init();
		mDateList = (ListView) findViewById(R.id.yydatelist);
		dateData = new ArrayList<HashMap<String, Object>>();
		String hosidString = share.getString("hospital_id", "");
		String ysidString = share.getString("doctor_id", "");
		tagdate = share.getString("tagdate", "");
		PlanTask planTask = new PlanTask();
		String again = this.getIntent().getStringExtra("again");
		// With again set to "true", the doctor is reloaded from the server and MyDoctorTask starts
		// the plan request itself. Otherwise the photo saved as yjk/doctor.jpg under the storage
		// path from BitmapUtil is shown, and the plan request carries the stored tagdate.
		if (again != null && again.equals("true")) {
			MyDoctorTask doctor = new MyDoctorTask();
			doctor.execute("http://health-api.example/interface/yjkapi.php?c=get_doctor&unit=yjkclient&doctorid="
					+ ysidString);
		} else {
			BitmapUtil util = new BitmapUtil();
			String str = util.getSDPath();
			Bitmap bm = BitmapUtil.getBitmap(str + "/yjk" + "/doctor.jpg");
			image.setImageBitmap(bm);
			planTask.execute("http://health-api.example/interface/yjkapi.php?c=get_plan&unit=yjkclient&doctorid="
					+ ysidString + "&hospitalid=" + hosidString + "&tagdate=" + tagdate);
		}

	}

	/**
	 * 初始化
	 */
	private void init() {
		// Looks up the profile views and fills them from doctor fields stored in preferences; a
		// missing key shows as empty text.
		image = (ImageView) findViewById(R.id.doctor_img);
		name = (TextView) findViewById(R.id.doctor_name);
		sex = (TextView) findViewById(R.id.doctor_sex);
		speciality = (TextView) findViewById(R.id.doctor_speciality);
		introduction = (TextView) findViewById(R.id.introduction);
		rank = (TextView) findViewById(R.id.doctor_rank);
		no_plan = (TextView) findViewById(R.id.no_plan);
		name.setText(share.getString("doctor_name", ""));
		rank.setText(share.getString("doctor_rank", ""));
		sex.setText(share.getString("doctor_sex", ""));
		speciality.setText("擅长" + share.getString("doctor_speciality", ""));
		Log.i("introduction", share.getString("introduction", ""));
		introduction.setText(share.getString("introduction", "") + "");
	}

	/**
	 * Remembers the tapped row as planMap and its date as selDate, then asks the server for the
	 * slots matching this doctor, hospital, date and the row's pid.
	 */
	private void loadSlots(int position) {
		planMap = dateData.get(position);
		selDate = planMap.get("tagdate_id") + "";

		SourceTask sourceTask = new SourceTask();
		String hosidString = share.getString("hospital_id", "");
		String ysidString = share.getString("doctor_id", "");
		String fee = planMap.get("fee_id") + "";
		Log.i("测试", fee);
		// Only staged on the editor; it reaches the file when a later commit on the same editor
		// runs, such as the ones in SourceTask.
		edit.putString("fee", fee);
		sourceTask.execute("http://health-api.example/interface/yjkapi.php?c=get_source&unit=yjkclient&doctorid="
						+ ysidString
						+ "&hospitalid=" + hosidString + "&tagdate=" + selDate + "&pid=" + planMap.get("pid"));
	}

	/**
	 * Fetches the doctor's record, fills the profile views from it, downloads the photo, and then
	 * starts PlanTask.
	 */
	private class MyDoctorTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
		}

		// 这里的String返回值对应AsyncTask的第三个参数
		@Override
		protected String doInBackground(String... params) {
			try {

				// Reads the whole body into memory in 1 KB chunks and decodes it as GB2312. Any
				// status other than 200, or any exception, yields null, which onPostExecute
				// reports as a network error.
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(params[0]);
				Log.i("提交排版", params[0] + "");
				HttpResponse response = client.execute(get);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					// 取出使用GB2312编码的流
					InputStream is = entity.getContent();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					int length = 0;
					while ((length = is.read(buf)) != -1) {
						baos.write(buf, 0, length);
					}
					client.getConnectionManager().shutdown();
					return new String(baos.toByteArray(), "gb2312");
				} else {
					return null;
				}
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			List<HashMap<String, Object>> rtsData = new ArrayList<HashMap<String, Object>>();
			// A null result closes the progress dialog, shows the network toast and skips parsing.
			if (result == null) {
				dialog.dismiss();
				Toast.makeText(YYDatePageActivity.this, "网络不给力，请稍后重试", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				Log.i("result", result);
				JSONObject jsonObject = new JSONObject(result);
				// err 0 means success; any other code only closes the progress dialog.
				int retCode = jsonObject.getInt("err");
				if (retCode == 0) {
					JSONArray jsonArray = jsonObject.getJSONArray("doctor");
					// Each entry in doctor overwrites the same views, so when there are several
					// entries the last one is shown.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject item = (JSONObject) jsonArray.opt(i);
						rank.setText(item.getString("rank"));
						name.setText(item.getString("name"));
						speciality.setText(item.getString("speciality"));
						introduction.setText(item.getString("introduction"));
						imageurl = item.getString("photo");
						// An empty photo URL shows a bundled placeholder. Otherwise the image is
						// downloaded on a separate thread, since network calls cannot run on the
						// UI thread, and the bitmap comes back through handler.
						if (imageurl.equals("")) {
							image.setImageResource(R.drawable.none2);
						} else {
							new Thread() {

								public void run() {
									try {
										Log.i("imageurl", imageurl);
										URL url = new URL(imageurl);
										HttpURLConnection conn = (HttpURLConnection) url
												.openConnection();
										conn.setDoInput(true);
										conn.connect();
										InputStream inputStream = conn
												.getInputStream();
										bm = BitmapFactory
												.decodeStream(inputStream);
										inputStream.close();
										conn.disconnect();
										// Posting through handler moves the setImageBitmap call
										// back onto the UI thread.
										Message msg = new Message();
										msg.what = 1;
										handler.sendMessage(msg);
									} catch (MalformedURLException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}.start();
						}
						String hosidString = share.getString("hospital_id", "");
						String ysidString = share.getString("doctor_id", "");
						share.getString("tagdate", "");
						PlanTask planTask = new PlanTask();

						// Requests the plans for this doctor and hospital without a tagdate
						// parameter.
						planTask.execute("http://health-api.example/interface/yjkapi.php?c=get_plan&unit=yjkclient&doctorid="
								+ ysidString + "&hospitalid=" + hosidString + "");
						// The progress dialog is closed once the plan request has been sent.
						dialog.dismiss();
					}
				} else {
					dialog.dismiss();
				}

			} catch (JSONException e) {
				e.printStackTrace();
				dialog.dismiss();
			}

		}

		@Override
		protected void onCancelled() {
		}

	}

	/**
	 * Fetches the doctor's schedule, turns each plan into a row map for ItemAdapter, sorts the
	 * rows by date and wires row taps to loadSlots.
	 */
	private class PlanTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
		}

		// 这里的String返回值对应AsyncTask的第三个参数
		@Override
		protected String doInBackground(String... params) {
			// Same download and GB2312 decoding as in MyDoctorTask; null signals failure.
			try {

				HttpClient client = new DefaultHttpClient();

				HttpGet get = new HttpGet(params[0]);
				Log.i("提交排版", params[0] + "");
				HttpResponse response = client.execute(get);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					// 取出使用GB2312编码的流
					InputStream is = entity.getContent();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					int length = 0;
					while ((length = is.read(buf)) != -1) {
						baos.write(buf, 0, length);
					}
					client.getConnectionManager().shutdown();
					return new String(baos.toByteArray(), "gb2312");
				} else {
					return null;
				}
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {

			// Stays empty when err is non-zero, so an error reply leaves the list with no rows.
			List<HashMap<String, Object>> rtsData = new ArrayList<HashMap<String, Object>>();
			if (result == null) {
				dialog.dismiss();
				Toast.makeText(YYDatePageActivity.this, "网络不给力，请稍后重试", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONObject jsonObject = new JSONObject(result);
				Log.i("打印返回的", result);
				int retCode = jsonObject.getInt("err");
				if (retCode == 0) {
					JSONArray jsonArray = jsonObject.getJSONArray("plan");
					for (int i = 0; i < jsonArray.length(); i++) {
						HashMap<String, Object> hashMap = new HashMap<String, Object>();
						JSONObject item = (JSONObject) jsonArray.opt(i);

						String doctorid = item.getString("doctorid");
						String doctorname = item.getString("doctorname");
						String fee = item.getString("fee");
						String txfee = item.getString("txfee");
						String ghfee = item.getString("ghfee");
						Log.i("测试x", fee);
						String stime = item.getString("stime");
						String etime = item.getString("etime");
						String tagdate = item.getString("tagdate");
						String count = item.getString("countopen");
						String feedesc = item.getString("feedesc");
						String hospitalname = item.getString("hospitalname");
						String subsetname = item.getString("subsetname");
						// Each plan writes its fee and name fields to preferences and commits.
						// After the loop they hold the last plan's values, and the pid field
						// likewise ends as the last plan's pid.
						edit.putString("feedesc", feedesc);
						edit.putString("txfee", txfee);
						edit.putString("ghfee", ghfee);
						edit.putString("hospitalname", hospitalname);
						edit.putString("subsetname", subsetname);
						edit.putString("doctorname", doctorname);
						edit.commit();
						pid = item.getString("pid");

						Log.i("pid", pid);
						// The server may send the literal text null for count or fee; either then
						// falls back to "0", which getView shows as no slots left.
						if (count != null && !"null".equals(count)) {
							hashMap.put("count_id", count);
						} else {
							hashMap.put("count_id", "0");
						}
						if (fee != null && !"null".equals(fee)) {
							hashMap.put("fee_id", fee);
						} else {
							hashMap.put("fee_id", "0");
						}
						hashMap.put("doctor_id", doctorid);
						hashMap.put("doctor_name_id", doctorname);
						// Drops the seconds: "08:30:00" splits into three parts and becomes
						// "08:30", while "08:30" splits into two and is kept unchanged.
						String[] s1 = stime.split(":");
						if (s1.length == 3) {
							stime = s1[0] + ":" + s1[1];
						}
						hashMap.put("stime_id", stime);
						String[] s2 = etime.split(":");
						if (s2.length == 3) {
							etime = s2[0] + ":" + s2[1];
						}
						hashMap.put("etime_id", etime);
						hashMap.put("tagdate_id", tagdate);
						hashMap.put("pid", pid);
						rtsData.add(hashMap);
					}
					// Rows are sorted by date before they reach the adapter.
					setSort((ArrayList<HashMap<String, Object>>) rtsData);
				} else {
					String s = jsonObject.getString("errmsg");
					// A not-found message becomes an inline notice naming the stored tagdate; any
					// other message is shown as a toast.
					if ("没有找到相关数据".equals(s)) {
						no_plan.setText("该医生" + tagdate + "日没有排班");
						no_plan.setVisibility(View.VISIBLE);
					} else {
						Toast.makeText(YYDatePageActivity.this, s, Toast.LENGTH_SHORT).show();
					}
				}
				// Runs for every parsed reply, success or error code, so the list always reflects
				// the latest response.
				dateData = rtsData;
				mDateList.setAdapter(new ItemAdapter());
				mDateList
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								loadSlots(position);
							}
						});
				dialog.dismiss();

			} catch (JSONException e) {
				e.printStackTrace();
				dialog.dismiss();
			}

		}

		@Override
		protected void onCancelled() {
		}

	}

	/**
	 * Renders one plan row per dateData entry; getItem returns the position, not the map.
	 */
	class ItemAdapter extends BaseAdapter // 需要从基类继承
	{

		@Override
		public int getCount() {
			return dateData.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;// 自定义的视图项
			// A new row view is inflated only when there is none to recycle; its child views are
			// cached in a ViewHolder stored as the view's tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.yydate_item,
						parent, false);

				holder = new ViewHolder();// 有视图，但是没有视图项
				holder.source_bg = (ImageView) convertView
						.findViewById(R.id.source_bg);
				holder.count_id = (TextView) convertView
						.findViewById(R.id.yydate_source_id);
				holder.doctor_id = (TextView) convertView
						.findViewById(R.id.yydate_doc_id);
				holder.stime_id = (TextView) convertView
						.findViewById(R.id.yydate_stime_id);
				holder.etime_id = (TextView) convertView
						.findViewById(R.id.yydate_etime_id);
				holder.tagdate_id = (TextView) convertView
						.findViewById(R.id.yydate_date_id);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag(); // 取出作为查找缓存存储
			}
			HashMap hMap = dateData.get(position);
			// A count of "0" shows grey text on a grey image; any other count shows white text on
			// an orange fill.
			if (hMap.get("count_id").equals("0")) {
				holder.count_id.setTextColor(Color.rgb(109, 109, 109));
				holder.count_id.setText(hMap.get("count_id") + "");
				holder.source_bg.setImageResource(R.drawable.gray_no_yjk);
			} else {
				holder.count_id.setTextColor(Color.WHITE);
				holder.count_id.setText(hMap.get("count_id") + "");
				holder.source_bg.setImageDrawable(new ColorDrawable(Color.rgb(245, 125, 31)));
			}

			holder.doctor_id.setText(hMap.get("doctor_id") + "");
			String stime_id = hMap.get("stime_id") + "";
			String time;
			// For the one hospital id checked here, the hour may have a single digit. "8:30"
			// starts with 8, which is greater than 2, so the hour is "8"; "14:00" starts with 1,
			// so the first two characters, "14", are used. Other hospitals always take two
			// characters.
			if (share.getString("hospital_id", "").equals("90553")) {
				// 该医院的开始时间小时可能只有一位数字
				if (Integer.parseInt(stime_id.subSequence(0, 1).toString()) > 2) {
					time = stime_id.subSequence(0, 1).toString();
				} else {
					time = stime_id.subSequence(0, 2).toString();
				}
			} else {
				time = stime_id.subSequence(0, 2).toString();
			}

			Log.i(time, time);
			// An hour of 12 or more gets the afternoon label, otherwise the morning label; the
			// opening parenthesis is closed after the end time on the next view.
			if (Integer.parseInt(time) >= 12) {
				holder.stime_id.setText("下午 (" + hMap.get("stime_id"));
			} else {
				holder.stime_id.setText("上午 (" + hMap.get("stime_id"));
			}

			holder.etime_id.setText(hMap.get("etime_id") + ")");
			try {
				// dayForWeek returns 1 for Monday through 7 for Sunday. The label shows characters
				// 5 to 10 of a yyyy-MM-dd date, which is MM-dd, followed by the weekday name. A
				// parse failure is logged and leaves the date view unchanged.
				if (dayForWeek("" + hMap.get("tagdate_id")) == 1) {
					String dates = ("" + hMap.get("tagdate_id")).subSequence(5,
							10).toString();
					holder.tagdate_id.setText(dates + "(星期一)");
				} else if (dayForWeek("" + hMap.get("tagdate_id")) == 2) {
					String dates = ("" + hMap.get("tagdate_id")).subSequence(5,
							10).toString();
					holder.tagdate_id.setText(dates + "(星期二)");
				} else if (dayForWeek("" + hMap.get("tagdate_id")) == 3) {
					String dates = ("" + hMap.get("tagdate_id")).subSequence(5,
							10).toString();
					holder.tagdate_id.setText(dates + "(星期三)");
				} else if (dayForWeek("" + hMap.get("tagdate_id")) == 4) {
					String dates = ("" + hMap.get("tagdate_id")).subSequence(5,
							10).toString();
					holder.tagdate_id.setText(dates + "(星期四)");
				} else if (dayForWeek("" + hMap.get("tagdate_id")) == 5) {
					String dates = ("" + hMap.get("tagdate_id")).subSequence(5,
							10).toString();
					holder.tagdate_id.setText(dates + "(星期五)");
				} else if (dayForWeek("" + hMap.get("tagdate_id")) == 6) {
					String dates = ("" + hMap.get("tagdate_id")).subSequence(5,
							10).toString();
					holder.tagdate_id.setText(dates + "(星期六)");
				} else if (dayForWeek("" + hMap.get("tagdate_id")) == 7) {
					String dates = ("" + hMap.get("tagdate_id")).subSequence(5,
							10).toString();
					holder.tagdate_id.setText(dates + "(星期天)");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

		/**
		 * Caches a row's child views on its tag, so findViewById runs only when a row is first
		 * inflated.
		 */
		private class ViewHolder {
			public ImageView source_bg;
			public TextView count_id;
			public TextView doctor_id;
			public TextView stime_id;
			public TextView etime_id;
			public TextView tagdate_id;
		}

	}

	
	/**
	 * Sorts plan rows in place by tagdate_id, earliest first. Each date is parsed as yyyy-MM-dd
	 * and reformatted as a yyyyMMdd number, so a later day, month or year always gives a larger
	 * number and the difference has the sign of their order. A date that fails to parse makes the
	 * comparison 0 and shows a toast.
	 */
	private void setSort(ArrayList<HashMap<String, Object>> lists){
		Comparator<HashMap<String, Object>> mComparator=new Comparator<HashMap<String, Object>>() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public int compare(HashMap<String, Object> hs1, HashMap<String, Object> hs2) {
				String s1=hs1.get("tagdate_id")+"", s2=hs2.get("tagdate_id")+"";
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");  
				int abs=0;
				try {
					Date d1=format.parse(s1);
					Date d2=format.parse(s2);
					SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMdd");
					abs=(int) (Long.parseLong(format1.format(d1))-Long.parseLong(format1.format(d2)));
				} catch (ParseException e) {
					Toast.makeText(YYDatePageActivity.this, "预约时间解析错误！", Toast.LENGTH_SHORT).show();
				}
				return abs;
			}
		};
		Collections.sort(lists, mComparator);
	}
	
	/**
	 * Calendar numbers Sunday as 1 and Saturday as 7; this shifts the result so Monday is 1 and
	 * Sunday is 7. For example, DAY_OF_WEEK 2 (Monday) gives 1, and 1 (Sunday) gives 7. Throws if
	 * pTime does not parse as yyyy-MM-dd.
	 */
	public static int dayForWeek(String pTime) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		c.setTime(format.parse(pTime));
		int dayForWeek;
		if (c.get(Calendar.DAY_OF_WEEK) == 1) {
			dayForWeek = 7;
		} else {
			dayForWeek = c.get(Calendar.DAY_OF_WEEK) - 1;
		}
		return dayForWeek;
	}

	/**
	 * Fetches the slots for one plan, fills the parallel arrays and offers them in a single-choice
	 * dialog; confirming stores the slot and opens the next screen.
	 */
	private class SourceTask extends AsyncTask<String, Integer, String> {

		/**
		 * Shown when loadSlots creates the task object, before execute, so it covers the whole
		 * request.
		 */
		final ProgressDialog dialog1 = ProgressDialog.show(
				YYDatePageActivity.this, "正在加载中", "请等待...", true);

		@Override
		protected void onPreExecute() {
		}

		// 这里的String返回值对应AsyncTask的第三个参数
		@Override
		protected String doInBackground(String... params) {
			// Same download and GB2312 decoding as the other tasks; null signals failure.
			try {
				Log.i("提交给服务器", "" + params[0]);
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(params[0]);
				HttpResponse response = client.execute(get);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					// 取出使用GB2312编码的流
					InputStream is = entity.getContent();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					int length = 0;
					while ((length = is.read(buf)) != -1) {
						baos.write(buf, 0, length);
					}
					client.getConnectionManager().shutdown();
					return new String(baos.toByteArray(), "gb2312");
				} else {
					return null;
				}
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			List<HashMap<String, Object>> rtsData = new ArrayList<HashMap<String, Object>>();
			if (result == null) {
				// Both progress dialogs are closed before the network toast.
				dialog.dismiss();
				dialog1.dismiss();
				Toast.makeText(YYDatePageActivity.this, "网络不给力，请稍后重试", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONObject jsonObject = new JSONObject(result);
				Log.i("info", jsonObject.toString());
				int retCode = jsonObject.getInt("err");
				String errmsg = "";
				// err 1 shows the server's message; the arrays below are then built empty and no
				// choice dialog opens.
				if (1 == retCode) {
					dialog.dismiss();
					dialog1.dismiss();
					errmsg = jsonObject.getString("errmsg");
					Toast.makeText(YYDatePageActivity.this, errmsg + "", Toast.LENGTH_SHORT)
							.show();
				} else {
					if (retCode == 0) {
						JSONArray jsonArray = jsonObject.getJSONArray("source");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject item = (JSONObject) jsonArray.opt(i);
							String source_id = item.getString("id");
							// tagid is read with optString, so it may be absent. A missing key for
							// any of the other fields throws JSONException, which ends parsing in
							// the catch below.
							String source_xh = item.optString("tagid");
							String yyjztime = item.getString("tagtime");
							String yyjzdate = item.getString("tagdate");
							String pid = item.getString("pid");
							Log.i("pidd", pid);

							// Overwritten and committed for every slot, so ispay ends as the last
							// slot's flag.
							ispay = item.getString("ispay");
							edit.putString("ispay", ispay);
							edit.commit();
							Log.i("测试测试从市场上", "测试测试菜市场");

							HashMap<String, Object> hashMap = new HashMap<String, Object>();
							hashMap.put("source_id", source_id);
							hashMap.put("source_xh", source_xh);
							hashMap.put("yyjztime", yyjztime);
							hashMap.put("yyjzdate", yyjzdate);
							hashMap.put("pid", pid);
							rtsData.add(hashMap);
						}

					}
				}
				yyjzData = rtsData;
				// Every array is sized to the slot count and filled in slot order, keeping the
				// indexes aligned.
				pids = new String[yyjzData.size()];
				slotTimes = new String[yyjzData.size()];
				selDateData = new String[yyjzData.size()];
				tagtimes = new String[yyjzData.size()];
				selSourceData = new String[yyjzData.size()];
				sourceXh = new String[yyjzData.size()];

				for (int k = 0; k < yyjzData.size(); k++) {

					HashMap hMap = yyjzData.get(k);
					String atimeString = (String) hMap.get("yyjztime");
					String source_id = (String) hMap.get("source_id");
					String yyjzdate = (String) hMap.get("yyjzdate");
					String source_xh = (String) hMap.get("source_xh");
					String pid = (String) hMap.get("pid");
					Log.i("piid", pid);
					String tagtime = (String) hMap.get("yyjztime");
					pids[k] = pid;
					slotTimes[k] = atimeString;
                    // Combines the slot's date and time, separated by two spaces, into the value
                    // saved as selectDate.
                    selDateData[k] = yyjzdate + "  " + atimeString;
					selSourceData[k] = source_id;
					sourceXh[k] = source_xh;
					tagtimes[k] = tagtime;
				}

				if (retCode == 0) {
					// Matches the default checked item 0, so confirming without tapping picks the
					// first slot.
					chNum = 0;
					new MyAlertDialog.Builder(YYDatePageActivity.this)
							.setTitle("请选择详细的预约时间？")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which1) {
									// Stores the chosen slot only when there is at least one. The
									// tapped plan's selDate is saved as tagdate together with the
									// slot's time, source id, pid and tag id.
									if (yyjzData.size() > 0) {
										String selectDate = selDateData[chNum];
										String selSource = selSourceData[chNum];
										String sourcexh = sourceXh[chNum];
										String pid = pids[chNum];
										String tagtime = tagtimes[chNum];

										edit.putString("tagdate", selDate);
										edit.putString("tagtime", tagtime);
										edit.putString("selSource", selSource);
										edit.putString("selectDate",
												selectDate);
										edit.putString("pid", pid);
										edit.putString("sourceXh", sourcexh);
										edit.commit();

									}
									// ispay "1" opens CovenantActivity and "0" opens
									// PassDatePageActivity; any other value opens nothing.
									if (yyjzData.size() > 0 && ispay.equals("1")) {
										Intent intent = new Intent(
												YYDatePageActivity.this,
												CovenantActivity.class);
										startActivity(intent);
									} else if (yyjzData.size() > 0 && ispay.equals("0")) {
										Intent intent = new Intent(
												YYDatePageActivity.this,
												PassDatePageActivity.class);
										startActivity(intent);
									}
								}
							})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which1) {
								}

							})
							.setSingleChoiceItems(slotTimes, 0,
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which1) {
									// Records the tapped index; the positive button reads every
									// array at this index.
									chNum = which1;
								}
							}).create().show();
					// Both progress dialogs are closed once the choice dialog is showing.
					dialog.dismiss();
					dialog1.dismiss();
					}

			} catch (JSONException e) {
				// A malformed reply or a missing required field is logged, and both progress
				// dialogs are closed.
				e.printStackTrace();
				dialog.dismiss();
				dialog1.dismiss();
			}
		}

		@Override
		protected void onCancelled() {
		}

	}

}
