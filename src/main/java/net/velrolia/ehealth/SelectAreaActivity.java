/*
 * Drives a four-step booking picker in which the user chooses a city, then a hospital, then a
 * department (the ks list) and finally a date, each from a dropdown ListView. Each pick is
 * committed to the "ehealth" SharedPreferences and starts a background thread that posts a form to
 * the API. That thread stores the raw reply in a shared String field and posts a message whose
 * what value (1 hospitals, 2 departments, 3 dates) tells the main-thread handler which list to
 * parse and rebuild. Timeouts and other I/O failures go to errhandler instead. A new upstream
 * reply blanks the later choices, and onClick will not open a later dropdown or continue to
 * DoctorPageActivity until every earlier text is filled. On a later launch onCreate restores the
 * saved selections and cached lists instead of starting from the first city.
 */
package net.velrolia.ehealth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import net.velrolia.ehealth.service.HttpService;
import net.velrolia.ehealth.util.ExitManager;

import org.apache.http.HttpEntity;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectAreaActivity extends Activity {
	/**
	 * Dropdowns for the city, hospital and department steps. Each is shown together with its
	 * matching *_layout, and the paired *view is visible instead while the list is collapsed.
	 */
	ListView city;
	ListView hospital;
	ListView ks;
	ImageView cityimg,hospitalimg,ksimg ,dateimg;
	RelativeLayout city_layout, hospital_layout,ks_layout,date_layout;
	/**
	 * Row data for the four adapters, each row a map: city/cityId, hosname/hosid/status,
	 * name/subsetid and countopen/tagdate. The last three stay null until their first reply is
	 * parsed, which is why the handler and onClick test them for null before use.
	 */
	ArrayList<HashMap<String, String>> citylists;
	ArrayList<HashMap<String, String>> hospitalslists;
	ArrayList<HashMap<String, String>> subsetlist;
	ArrayList<HashMap<String, String>> datelist;
	/**
	 * Parallel arrays of city names and their ids. Index i of one pairs with index i of the other,
	 * so both must keep the same length and order.
	 */
	private String[] arr,arrId;
	/**
	 * Selected row index for the city, hospital, ks and date lists. The adapters highlight the row
	 * whose position equals it. city_pos is also stored as "citycur_pos", so it is an index into
	 * arr and arrId.
	 */
	private int city_pos = 0;
	/**
	 * Highlighted rows of the hospital, department and date adapters. They are set on a tap, and
	 * for the hospital and department they are also restored in onCreate from the saved *cur_pos
	 * strings.
	 */
	private int hospital_pos = 0;
	private int ks_pos = 0;
	private int date_pos = 0;
	/**
	 * Toggle flags for the four text rows. onClick opens a dropdown when its flag is 0 and closes
	 * it when the flag is 1, then flips the flag. Branches that open a list for a missing earlier
	 * step also set that step's flag to 1.
	 */
	int citytxtstatus = 0;
	int hospitaltxtstatus = 0;
	int kstxtstatus = 0;
	int datetxtstatus = 0 ;
	/**
	 * hospitals, subset and date receive raw reply bodies on worker threads and are read back by
	 * handler. hosid and cityId carry the chosen ids into the request threads. The tap listeners
	 * reset their reply field to null before requesting, so after a failed request the handler
	 * sees null rather than the previous reply.
	 */
	String hospitals, subset, hosid,date ,cityId;
	/**
	 * Preferences handle and its single editor, both created in onCreate before any read. Every
	 * write here ends with commit(), which also makes the values readable through share by the
	 * request threads.
	 */
	private SharedPreferences share = null;
	private SharedPreferences.Editor edit = null;
	private static final String FILENAME = "ehealth";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_area);
		ExitManager.getInstance().addActivity(this);
		share = super.getSharedPreferences(FILENAME, MODE_PRIVATE);
		edit = share.edit();

		// Views are looked up before either branch below runs, because both branches write to
		// citytxt, hospitaltxt and kstxt, and the restore branch also installs adapters on
		// hospital and ks.
		cityview = findViewById(R.id.cityview);
		hospitalview = findViewById(R.id.hospitalview);
		ksview = findViewById(R.id.ksview);
		dateview = findViewById(R.id.dateview);
		citytxt = (TextView) findViewById(R.id.citytxt);
		city_layout = (RelativeLayout) findViewById(R.id.city_layout);
		city = (ListView) findViewById(R.id.city);
		cityimg = (ImageView) findViewById(R.id.cityimg);
		cityimg.setImageResource(R.drawable.down);
		hospitaltxt = (TextView) findViewById(R.id.hospitaltxt);
		hospital_layout = (RelativeLayout) findViewById(R.id.hospital_layout);
		hospital = (ListView) findViewById(R.id.hospital);
		hospitalimg = (ImageView) findViewById(R.id.hospitalimg);
		hospitalimg.setImageResource(R.drawable.down);
		ks_layout = (RelativeLayout) findViewById(R.id.ks_layout);
		date_layout = (RelativeLayout) findViewById(R.id.date_layout);
		ks = (ListView) findViewById(R.id.ks);
		kstxt = (TextView) findViewById(R.id.kstxt);
		ksimg = (ImageView) findViewById(R.id.ksimg);
		ksimg.setImageResource(R.drawable.down);
		datetxt = (TextView) findViewById(R.id.datetxt);
		datelists = (ListView) findViewById(R.id.datelist);
		dateimg = (ImageView) findViewById(R.id.dateimg);
		dateimg.setImageResource(R.drawable.down);
		for (int i = 0; i <7; i++) {
			long d = System.currentTimeMillis()  + 86400;
			long d1=d*i;
			Log.i("当前", System.currentTimeMillis()+"");
			Log.i("时间", d+"");
			Log.i("时间d", d1+"");
			 SimpleDateFormat sdf =   new SimpleDateFormat("yyyy-MM-dd" );
			String date = sdf.format( new  Date(d1));
			System.out.println( date);
			try {
				dayForWeek(date);
				Log.i("星期",dayForWeek(date)+"");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Covers the initial request. It is dismissed by handler on message 1, by errhandler on a
		// failure, or by the date thread on the restore path, since handler's message 3 branch
		// does not dismiss it.
		startDialog = ProgressDialog.show(SelectAreaActivity.this, "", "稍等一会...",
				true);
		startDialog.setCancelable(true);
		startDialog.setCanceledOnTouchOutside(false);
		Log.i("你好1", share.getString("citycur_pos", "") + "");
		Log.i("你好2", share.getString("hospitalcur_pos", "") + "");
		Log.i("你好3", share.getString("kscur_pos", "") + "");
		// 监听，默认选中
				if (share.getString("citycur_pos", "").equals("")
						|| share.getString("hospitalcur_pos", "").equals("")
						|| share.getString("kscur_pos", "").equals("")) {
					// Fresh start, taken when any of the three saved positions is empty. The first
					// entry of arr and arrId (position "0", id "0731") is shown and saved, so the
					// hospital request and later restores agree with the city list built below.
					citytxt.setText("长沙");
					edit.putString("citycur_pos", "0");
					edit.putString("cityId", "0731");
					edit.putString("city", "长沙");
					edit.commit();
					// Fetches the hospitals of the default city. Message 1 is sent whether or not
					// the request succeeded, so the handler always runs and dismisses startDialog.
					// After a failure hospitals is still null, and the handler empties the
					// hospital list.
					new Thread() {
						public void run() {
							Log.i("测试1", "1");
							ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
							BasicNameValuePair c = new BasicNameValuePair("c",
									"list_hospital");
							BasicNameValuePair unit = new BasicNameValuePair("unit",
									"yjkclient");
							BasicNameValuePair city = new BasicNameValuePair("city",
									"0731");
							params.add(c);
							params.add(unit);
							params.add(city);
							HttpEntity entity;
							try {
								entity = HttpService.getEntity(
										"http://api.example/interface/yjkapi.php",
										params, 2);
								hospitals = HttpService.toString(entity);
								Log.i("hospitals", hospitals);
							} catch (ConnectTimeoutException e) {
								e.printStackTrace();
								errhandler.sendEmptyMessage(3);
							} catch (IOException e) {
								e.printStackTrace();
								errhandler.sendEmptyMessage(4);
							}

							Message m = new Message();
							m.what = 1;
							handler.sendMessage(m);
						};
					}.start();
					
				} else {
					// Restore path. The saved strings hold decimal indices written by the tap
					// listeners or by the default branch, so they parse back into the highlight
					// positions the adapters compare against.
					city_pos = Integer.parseInt(share.getString("citycur_pos", ""));
					hospital_pos = Integer.parseInt(share
							.getString("hospitalcur_pos", ""));
					ks_pos = Integer.parseInt(share.getString("kscur_pos", ""));
					try {
						// Rebuilds the hospital list from the reply that handler cached under
						// "hospitalslist". The reply is an object whose "hospital" array holds
						// entries with name, id and status. A missing or malformed cache raises
						// JSONException, which is caught and leaves hospitalslists null, so
						// tapping the hospital row then shows the choose-city toast.
						JSONObject json = new JSONObject(share
								.getString("hospitalslist", ""));
						JSONArray jsonArray = json.getJSONArray("hospital");
						hospitalslists = new ArrayList<HashMap<String, String>>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonhos = (JSONObject) jsonArray.opt(i);
							String hosname = jsonhos.getString("name");
							String hosid = jsonhos.getString("id");
							String status = jsonhos.getString("status");
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("hosname", hosname);
							map.put("hosid", hosid);
							map.put("hosid", hosid);
							map.put("status", status);
							hospitalslists.add(map);
						}
						HospitalAdapter adapter = new HospitalAdapter();
						hospital.setAdapter(adapter);
						hospital.setChoiceMode(ListView.CHOICE_MODE_SINGLE);// 让列表支持只能选择一项
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					try {
						// Rebuilds the departments the same way from the "subsetlist" cache, whose
						// "subset" array holds name and subsetid entries.
						JSONObject json = new JSONObject(share
								.getString("subsetlist", ""));
						JSONArray jsonArray = json.getJSONArray("subset");
						subsetlist = new ArrayList<HashMap<String, String>>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject item = (JSONObject) jsonArray.opt(i);
							String subsetname = item.getString("name");
							String subsetid = item.getString("subsetid");
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("name", subsetname);
							map.put("subsetid", subsetid);
							Log.i("配不上", subsetid);
							subsetlist.add(map);
						}
						SubsetAdapter adapter = new SubsetAdapter();
						ks.setAdapter(adapter);
						ks.setChoiceMode(ListView.CHOICE_MODE_SINGLE);// 让列表支持只能选择一项
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					Log.i("city", share.getString("city", ""));
					Log.i("hosname", share.getString("hosname", ""));
					Log.i("DIV_name", share.getString("DIV_name", ""));
					// The visible texts come from the saved names, so the gates in onClick treat
					// city, hospital and department as done. The date text stays empty until a
					// date is tapped.
					citytxt.setText(share.getString("city", ""));
					hospitaltxt.setText(share.getString("hosname", ""));
					kstxt.setText(share.getString("DIV_name", ""));
					
					// Requests the bookable dates for the saved hospital_id and subsetid. This
					// thread dismisses startDialog itself, because handler's message 3 branch does
					// not touch it.
					new Thread() {
						public void run() {
							Log.i("测试1", "1");
							ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
							BasicNameValuePair c = new BasicNameValuePair("c",
									"get_sub_date");
							BasicNameValuePair unit = new BasicNameValuePair("unit",
									"yjkclient");
							BasicNameValuePair hospitalid = new BasicNameValuePair("hospitalid",
								share.getString("hospital_id", ""));
							BasicNameValuePair subset = new BasicNameValuePair("subsetid",
									share.getString("subsetid", ""));
							params.add(c);
							params.add(unit);
							params.add(hospitalid);
							params.add(subset);
							Log.i("datelog",
									"http://api.example/interface/yjkapi.php" + params);
							HttpEntity entity;
							try {
								entity = HttpService
										.getEntity(
												"http://api.example/interface/yjkapi.php",
												params, 2);
								date = HttpService.toString(entity);
							} catch (ConnectTimeoutException e) {
								e.printStackTrace();
								errhandler.sendEmptyMessage(3);
								startDialog.dismiss();
							} catch (IOException e) {
								e.printStackTrace();
								errhandler.sendEmptyMessage(4);
								startDialog.dismiss();
							}

							Message m = new Message();
							m.what = 3;
							handler.sendMessage(m);
							startDialog.dismiss();
						};
					}.start();
				}

		// 城市
		citylists = new ArrayList<HashMap<String, String>>();
		arr = new String[] { "长沙", "株洲", "湘潭", "邵阳", "衡阳", "岳阳", "益阳", "郴州",
				"永州", "怀化", "娄底", "湘西州", };
		arrId = new String[] { "0731", "0733", "0732", "0739", "0734", "0730",
				"0737", "0735", "0746", "0745", "0738", "0743" };
		for (int i = 0; i < arr.length; i++) {
			HashMap<String, String> map = new HashMap<String, String>();

			map.put("city", arr[i]);
			map.put("cityId", arrId[i]);
			citylists.add(map);
		}
		CityAdapter adapter = new CityAdapter();
		city.setAdapter(adapter);
		city.setChoiceMode(ListView.CHOICE_MODE_SINGLE);// 让列表支持只能选择一项

		// City tap: save the choice, collapse the list and fetch that city's hospitals. The
		// progress dialog belongs to this tap only and is dismissed by the worker thread after the
		// message is posted.
		city.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int arg2,
					long arg3) {
				// 监听被选择的项
				final ProgressDialog dialog = ProgressDialog.show(
						SelectAreaActivity.this, "", "稍等一会...", true);
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);

				// Index, id and name are committed together, so the restore path in onCreate finds
				// a consistent set.
				city_pos = arg2;
				edit.putString("citycur_pos", "" + arg2);
				edit.putString("cityId", citylists.get(arg2).get("cityId"));
				edit.putString("city", citylists.get(arg2).get("city"));
				edit.commit();

				// cityId is the field the worker thread reads. It is assigned on the main thread
				// before start(), and Thread.start makes that write visible to the new thread.
				String citys = citylists.get(arg2).get("city");
				cityId = citylists.get(arg2).get("cityId");
				citytxt.setText(citys);
				cityimg.setImageResource(R.drawable.down);
				city.setVisibility(View.GONE);
				city_layout.setVisibility(View.GONE);
				cityview.setVisibility(View.VISIBLE);
				Log.i("city是", citys);
				new Thread() {
					public void run() {
						Log.i("测试1", "1");
						ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
						BasicNameValuePair c = new BasicNameValuePair("c",
								"list_hospital");
						BasicNameValuePair unit = new BasicNameValuePair("unit",
								"yjkclient");
						BasicNameValuePair city = new BasicNameValuePair("city",
								cityId);
						Log.i("id是", cityId);
						params.add(c);
						params.add(unit);
						params.add(city);
						// Cleared before the request so that a failure reaches handler as null.
						// The handler then empties the hospital list instead of re-parsing the
						// previous city's reply.
						hospitals = null;
						HttpEntity entity;
						try {
							entity = HttpService.getEntity(
									"http://api.example/interface/yjkapi.php",
									params, 2);
							hospitals = HttpService.toString(entity);
							Log.i("hospitals", hospitals);
						} catch (ConnectTimeoutException e) {
							e.printStackTrace();
							errhandler.sendEmptyMessage(3);
							dialog.dismiss();
						} catch (IOException e) {
							e.printStackTrace();
							errhandler.sendEmptyMessage(4);
							dialog.dismiss();
						}

						// Sent after success and failure alike. Handler message 1 also blanks the
						// hospital, department and date texts, so choosing a city always restarts
						// the later steps.
						Message m = new Message();
						m.what = 1;
						handler.sendMessage(m);
						dialog.dismiss();
					};
				}.start();

			}
		});

		// 医院监听
		hospital.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Hospital tap. The position, name and id are committed before the status test, so
				// they are saved even when the hospital turns out to be phone-only.
				hospital_pos = arg2;
				edit.putString("hospitalcur_pos", hospital_pos + "");
				edit.putString("hosname",
						hospitalslists.get(arg2).get("hosname"));
				edit.putString("hospital_id",
						"" + hospitalslists.get(arg2).get("hosid"));
				edit.commit();

				// A status of "0" ends here: a dialog offers to place a call through ACTION_CALL,
				// the list stays open, hospitaltxt is unchanged and no department request is made.
				// Any other status continues with the request below.
				if (hospitalslists.get(arg2).get("status").equals("0")) {
					new AlertDialog.Builder(SelectAreaActivity.this)
							.setTitle("该医院目前只可通过电话预约")
							.setMessage("是否拨打0731-114预约挂号？")
							.setPositiveButton("拨打",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											Intent intent = new Intent(
													Intent.ACTION_CALL, Uri
															.parse("tel:0731"
																	+ "114"));
											startActivity(intent);
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).show();
				} else {
					final ProgressDialog dialog = ProgressDialog.show(
							SelectAreaActivity.this, "", "稍等一会...", true);
					dialog.setCancelable(true);
					dialog.setCanceledOnTouchOutside(false);

					String hosname = hospitalslists.get(arg2).get("hosname");

					edit.putString("hospital_id",
							""+hospitalslists.get(arg2).get("hosid"));
					edit.commit();

					Log.i("医院", hosname);
					hospitaltxt.setText(hosname);
					// hosid is read by the worker thread below, so it must be set before the
					// thread starts.
					hosid = hospitalslists.get(arg2).get("hosid");

					// 收起列表
					hospital.setVisibility(View.GONE);
					hospital_layout.setVisibility(View.GONE);
					hospitalview.setVisibility(View.VISIBLE);
					hospitalimg.setImageResource(R.drawable.down);

					// 请求科室信息
					new Thread() {
						public void run() {
							Log.i("测试1", "1");
							ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
							BasicNameValuePair c = new BasicNameValuePair("c",
									"get_subset");
							BasicNameValuePair unit = new BasicNameValuePair(
									"unit", "yjkclient");
							BasicNameValuePair hospitalid = new BasicNameValuePair(
									"hospitalid", hosid);
							params.add(c);
							params.add(unit);
							params.add(hospitalid);
							// Reset to null for the same reason as hospitals in the city listener:
							// a failed request then clears the department list in handler.
							subset = null;
							HttpEntity entity;
							try {
								entity = HttpService.getEntity(
										"http://api.example/interface/yjkapi.php",
										params, 2);
								subset = HttpService.toString(entity);
							} catch (ConnectTimeoutException e) {
								e.printStackTrace();
								errhandler.sendEmptyMessage(3);
								dialog.dismiss();
							} catch (IOException e) {
								e.printStackTrace();
								errhandler.sendEmptyMessage(4);
								dialog.dismiss();
							}

							// Message 2 makes handler blank the department and date texts, so a
							// new hospital forces both to be chosen again.
							Message m = new Message();
							m.what = 2;
							handler.sendMessage(m);
							dialog.dismiss();
						};
					}.start();
				}
			}
		});

		// 科室监听
		ks.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Department tap. The name and subsetid are committed before the date request, and
				// that request reads hospital_id and subsetid back from share rather than from
				// fields.
				ks_pos = arg2;
				Log.i("ksname", subsetlist.get(arg2).get("name"));
				Log.i("subsetid", subsetlist.get(arg2).get("subsetid"));
				edit.putString("kscur_pos", ks_pos + "");
				edit.putString("DIV_name", subsetlist.get(arg2).get("name"));
				edit.putString("DIV_id", subsetlist.get(arg2).get("subsetid"));
				edit.putString("subsetid", subsetlist.get(arg2).get("subsetid"));
				edit.commit();

				final ProgressDialog dialog = ProgressDialog.show(
						SelectAreaActivity.this, "", "稍等一会...", true);
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);

				String ksname = subsetlist.get(arg2).get("name");
				edit.putString("DIV_name", ksname);
				edit.putString("DIV_id", subsetlist.get(arg2).get("subsetid"));
				edit.putString("subsetid", subsetlist.get(arg2).get("subsetid"));
				edit.commit();

				Log.i("科室", ksname);
				kstxt.setText(ksname);

				Log.i("科室id", hospitalslists.get(0).get("hosid"));
				hosid = hospitalslists.get(0).get("hosid");

				// 收起列表
				ks.setVisibility(View.GONE);
				ks_layout.setVisibility(View.GONE);
				ksview.setVisibility(View.VISIBLE);
				ksimg.setImageResource(R.drawable.down);

				// 请求可预约日期
				new Thread() {
					public void run() {
						Log.i("测试1", "1");
						ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
						BasicNameValuePair c = new BasicNameValuePair("c",
								"get_sub_date");
						BasicNameValuePair unit = new BasicNameValuePair("unit",
								"yjkclient");
						BasicNameValuePair hospitalid = new BasicNameValuePair("hospitalid",
								share.getString("hospital_id", ""));
						BasicNameValuePair subset = new BasicNameValuePair("subsetid",
								share.getString("subsetid", ""));
						params.add(c);
						params.add(unit);
						params.add(hospitalid);
						params.add(subset);
						Log.i("datelog",
								"http://api.example/interface/yjkapi.php" + params);
						date = null;
						HttpEntity entity;
						try {
							entity = HttpService
									.getEntity(
											"http://api.example/interface/yjkapi.php",
											params, 2);
							date = HttpService.toString(entity);
						} catch (ConnectTimeoutException e) {
							e.printStackTrace();
							errhandler.sendEmptyMessage(3);
							dialog.dismiss();
						} catch (IOException e) {
							e.printStackTrace();
							errhandler.sendEmptyMessage(4);
							dialog.dismiss();
						}

						Message m = new Message();
						m.what = 3;
						handler.sendMessage(m);
						dialog.dismiss();
					};
				}.start();

			}
		});

		//时间监听
		datelists.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// date_pos is set before the availability test, but DateAdapter only highlights a
				// row whose countopen is not "0".
				date_pos = arg2;
				// countopen "0" marks a date with no slots left. A toast asks for another time,
				// nothing is saved and the list stays open.
				if(datelist.get(arg2).get("countopen").equals("0")){
					Toast toast = Toast.makeText(SelectAreaActivity.this,"号已经被抢光了，请选择其他时间", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}else{
					
					// Only tagdate is saved. The label below adds the weekday from dayForWeek,
					// where 1 is Monday and 7 is Sunday. A tagdate that does not parse as
					// yyyy-MM-dd is only logged, which leaves datetxt unchanged and so keeps the
					// OK gate closed if no date was set before.
					edit.putString("tagdate", ""+datelist.get(arg2).get("tagdate"));
					edit.commit();
					try {
						if(dayForWeek(datelist.get(arg2).get("tagdate"))==1){
							datetxt.setText(datelist.get(arg2).get("tagdate")+" 星期一");
						}else if(dayForWeek(datelist.get(arg2).get("tagdate"))==2){
							datetxt.setText(datelist.get(arg2).get("tagdate")+" 星期二");
						}else if(dayForWeek(datelist.get(arg2).get("tagdate"))==3){
							datetxt.setText(datelist.get(arg2).get("tagdate")+" 星期三");
						}else if(dayForWeek(datelist.get(arg2).get("tagdate"))==4){
							datetxt.setText(datelist.get(arg2).get("tagdate")+" 星期四");
						}else if(dayForWeek(datelist.get(arg2).get("tagdate"))==5){
							datetxt.setText(datelist.get(arg2).get("tagdate")+" 星期五");
						}else if(dayForWeek(datelist.get(arg2).get("tagdate"))==6){
							datetxt.setText(datelist.get(arg2).get("tagdate")+" 星期六");
						}else if(dayForWeek(datelist.get(arg2).get("tagdate"))==7){
							datetxt.setText(datelist.get(arg2).get("tagdate")+" 星期天");
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					
					
		    		// 收起列表
		    		datelists.setVisibility(View.GONE);
		    		date_layout.setVisibility(View.GONE);
		    		dateview.setVisibility(View.VISIBLE);
		    		dateimg.setImageResource(R.drawable.down);
				}
			}
		});

	}
	
	/**
	 * Dispatches by view id. Every opening branch shows one ListView with its layout, hides its
	 * collapsed view and flips its arrow upward, then collapses the other lists. At most one
	 * dropdown is therefore open after a tap on a text row.
	 */
	public void onClick(View view) {
		// The city row toggles the city list on citytxtstatus. Both the opening and the closing
		// path collapse the other three lists.
		if (R.id.citytxt == view.getId()) {
			if (citytxtstatus == 0) {
				city.setVisibility(View.VISIBLE);
				city_layout.setVisibility(View.VISIBLE);
				cityview.setVisibility(View.GONE);
				cityimg.setImageResource(R.drawable.upward);

				// 别的隐藏
				datelists.setVisibility(View.GONE);
				date_layout.setVisibility(View.GONE);
				dateview.setVisibility(View.VISIBLE);
				dateimg.setImageResource(R.drawable.down);
				
				
				ks.setVisibility(View.GONE);
				ks_layout.setVisibility(View.GONE);
				ksview.setVisibility(View.VISIBLE);
				ksimg.setImageResource(R.drawable.down);

				hospital.setVisibility(View.GONE);
				hospital_layout.setVisibility(View.GONE);
				hospitalview.setVisibility(View.VISIBLE);
				hospitalimg.setImageResource(R.drawable.down);
				
				citytxtstatus = 1;
			} else if (citytxtstatus == 1) {
				city.setVisibility(View.GONE);
				city_layout.setVisibility(View.GONE);
				cityview.setVisibility(View.VISIBLE);
				cityimg.setImageResource(R.drawable.down);

				// 别的隐藏
				datelists.setVisibility(View.GONE);
				date_layout.setVisibility(View.GONE);
				dateview.setVisibility(View.VISIBLE);
				dateimg.setImageResource(R.drawable.down);

				ks.setVisibility(View.GONE);
				ks_layout.setVisibility(View.GONE);
				ksview.setVisibility(View.VISIBLE);
				ksimg.setImageResource(R.drawable.down);

				hospital.setVisibility(View.GONE);
				hospital_layout.setVisibility(View.GONE);
				hospitalview.setVisibility(View.VISIBLE);
				hospitalimg.setImageResource(R.drawable.down);

				
				citytxtstatus = 0;
			}
		} else if (R.id.hospitaltxt == view.getId()) {
			// The hospital list can open only once a hospital reply has produced rows. Otherwise a
			// toast asks for the city first and the city list is opened instead, with
			// citytxtstatus set to 1 so the next city tap closes it.
			if (hospitalslists != null && hospitalslists.size() != 0) {
				if (hospitaltxtstatus == 0) {
					hospital.setVisibility(View.VISIBLE);
					hospital_layout.setVisibility(View.VISIBLE);
					hospitalview.setVisibility(View.GONE);
					hospitalimg.setImageResource(R.drawable.upward);

					// 别的隐藏
					city.setVisibility(View.GONE);
					city_layout.setVisibility(View.GONE);
					cityview.setVisibility(View.VISIBLE);
					cityimg.setImageResource(R.drawable.down);

					datelists.setVisibility(View.GONE);
					date_layout.setVisibility(View.GONE);
					dateview.setVisibility(View.VISIBLE);
					dateimg.setImageResource(R.drawable.down);
					
					
					ks.setVisibility(View.GONE);
					ks_layout.setVisibility(View.GONE);
					ksview.setVisibility(View.VISIBLE);
					ksimg.setImageResource(R.drawable.down);
					
					hospitaltxtstatus = 1;
				} else if (hospitaltxtstatus == 1) {
					hospital.setVisibility(View.GONE);
					hospital_layout.setVisibility(View.GONE);
					hospitalview.setVisibility(View.VISIBLE);
					hospitalimg.setImageResource(R.drawable.down);

					// 别的隐藏
					city.setVisibility(View.GONE);
					city_layout.setVisibility(View.GONE);
					cityview.setVisibility(View.VISIBLE);
					cityimg.setImageResource(R.drawable.down);

					
					datelists.setVisibility(View.GONE);
					date_layout.setVisibility(View.GONE);
					dateview.setVisibility(View.VISIBLE);
					dateimg.setImageResource(R.drawable.down);
					

					ks.setVisibility(View.GONE);
					ks_layout.setVisibility(View.GONE);
					ksview.setVisibility(View.VISIBLE);
					ksimg.setImageResource(R.drawable.down);

					hospitaltxtstatus = 0;
				}
			} else {
				Toast toast = Toast.makeText(SelectAreaActivity.this,
						"不好意思！请先选择医院所在地", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				city.setVisibility(View.VISIBLE);
				city_layout.setVisibility(View.VISIBLE);
				cityview.setVisibility(View.GONE);
				cityimg.setImageResource(R.drawable.upward);

				// 别的隐藏

				
				datelists.setVisibility(View.GONE);
				date_layout.setVisibility(View.GONE);
				dateview.setVisibility(View.VISIBLE);
				dateimg.setImageResource(R.drawable.down);
				

				ks.setVisibility(View.GONE);
				ks_layout.setVisibility(View.GONE);
				ksview.setVisibility(View.VISIBLE);
				ksimg.setImageResource(R.drawable.down);

				hospital.setVisibility(View.GONE);
				hospital_layout.setVisibility(View.GONE);
				hospitalview.setVisibility(View.VISIBLE);
				hospitalimg.setImageResource(R.drawable.down);

				citytxtstatus = 1;
			}

		} else if (R.id.kstxt == view.getId()) {
			Log.i("你好啊啊啊1", kstxtstatus + "");
			// The department row is gated on the earlier steps in order: an empty city text opens
			// the city list, and an empty hospital text opens the hospital list. Only with both
			// filled does the tap toggle the department list on kstxtstatus. Concatenating with ""
			// turns the CharSequence from getText into a String for the comparison.
			if ("".equals(citytxt.getText() + "")) {
				Log.i("你好啊啊啊2", kstxtstatus + "");
				Toast toast = Toast.makeText(SelectAreaActivity.this,
						"请先完善预约信息！", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				city.setVisibility(View.VISIBLE);
				city_layout.setVisibility(View.VISIBLE);
				cityview.setVisibility(View.GONE);
				cityimg.setImageResource(R.drawable.upward);

				// 别的隐藏
				
				datelists.setVisibility(View.GONE);
				date_layout.setVisibility(View.GONE);
				dateview.setVisibility(View.VISIBLE);
				dateimg.setImageResource(R.drawable.down);
				

				ks.setVisibility(View.GONE);
				ks_layout.setVisibility(View.GONE);
				ksview.setVisibility(View.VISIBLE);
				ksimg.setImageResource(R.drawable.down);

				hospital.setVisibility(View.GONE);
				hospital_layout.setVisibility(View.GONE);
				hospitalview.setVisibility(View.VISIBLE);
				hospitalimg.setImageResource(R.drawable.down);

				citytxtstatus = 1;
			} else if ("".equals(hospitaltxt.getText() + "")) {
				Log.i("你好啊啊啊2", kstxtstatus + "");
				Toast toast = Toast.makeText(SelectAreaActivity.this,
						"请先完善预约信息！", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				hospital.setVisibility(View.VISIBLE);
				hospital_layout.setVisibility(View.VISIBLE);
				hospitalview.setVisibility(View.GONE);
				hospitalimg.setImageResource(R.drawable.upward);

				// 别的隐藏
				city.setVisibility(View.GONE);
				city_layout.setVisibility(View.GONE);
				cityview.setVisibility(View.VISIBLE);
				cityimg.setImageResource(R.drawable.down);

				
				datelists.setVisibility(View.GONE);
				date_layout.setVisibility(View.GONE);
				dateview.setVisibility(View.VISIBLE);
				dateimg.setImageResource(R.drawable.down);
				

				ks.setVisibility(View.GONE);
				ks_layout.setVisibility(View.GONE);
				ksview.setVisibility(View.VISIBLE);
				ksimg.setImageResource(R.drawable.down);

				
				hospitaltxtstatus = 1;

			} else if ("".equals(kstxt.getText() + "")) {
				Log.i("你好啊啊啊3", kstxtstatus + "");
				if (kstxtstatus == 1) {
					ks.setVisibility(View.GONE);
					ks_layout.setVisibility(View.GONE);
					ksview.setVisibility(View.VISIBLE);
					ksimg.setImageResource(R.drawable.down);
					kstxtstatus = 0;
				} else {
					ks.setVisibility(View.VISIBLE);
					ks_layout.setVisibility(View.VISIBLE);
					ksview.setVisibility(View.GONE);
					ksimg.setImageResource(R.drawable.upward);

					hospital.setVisibility(View.GONE);
					hospital_layout.setVisibility(View.GONE);
					hospitalview.setVisibility(View.VISIBLE);
					hospitalimg.setImageResource(R.drawable.down);

					// 别的隐藏
					city.setVisibility(View.GONE);
					city_layout.setVisibility(View.GONE);
					cityview.setVisibility(View.VISIBLE);
					cityimg.setImageResource(R.drawable.down);

					

					
					datelists.setVisibility(View.GONE);
					date_layout.setVisibility(View.GONE);
					dateview.setVisibility(View.VISIBLE);
					dateimg.setImageResource(R.drawable.down);
					
					
					hospital.setVisibility(View.GONE);
					hospitalimg.setImageResource(R.drawable.down);

					kstxtstatus = 1;
				}
			} else {
				Log.i("你好啊啊啊44", kstxtstatus + "");
				if (kstxtstatus == 0) {
					ks.setVisibility(View.VISIBLE);
					ks_layout.setVisibility(View.VISIBLE);
					ksview.setVisibility(View.GONE);
					ksimg.setImageResource(R.drawable.upward);

					hospital.setVisibility(View.GONE);
					hospital_layout.setVisibility(View.GONE);
					hospitalview.setVisibility(View.VISIBLE);
					hospitalimg.setImageResource(R.drawable.down);

					
					
					// 别的隐藏
					city.setVisibility(View.GONE);
					city_layout.setVisibility(View.GONE);
					cityview.setVisibility(View.VISIBLE);
					cityimg.setImageResource(R.drawable.down);

					
					datelists.setVisibility(View.GONE);
					date_layout.setVisibility(View.GONE);
					dateview.setVisibility(View.VISIBLE);
					dateimg.setImageResource(R.drawable.down);
					
					
					hospital.setVisibility(View.GONE);
					hospitalimg.setImageResource(R.drawable.down);

					kstxtstatus = 1;

				} else if (kstxtstatus == 1) {
					Log.i("你好啊啊啊45", kstxtstatus + "");
					ks.setVisibility(View.GONE);
					ks_layout.setVisibility(View.GONE);
					ksview.setVisibility(View.VISIBLE);
					ksimg.setImageResource(R.drawable.down);

					hospital.setVisibility(View.GONE);
					hospital_layout.setVisibility(View.GONE);
					hospitalview.setVisibility(View.VISIBLE);
					hospitalimg.setImageResource(R.drawable.down);


					
					// 别的隐藏
					city.setVisibility(View.GONE);
					city_layout.setVisibility(View.GONE);
					cityview.setVisibility(View.VISIBLE);
					cityimg.setImageResource(R.drawable.down);

					

					
					datelists.setVisibility(View.GONE);
					date_layout.setVisibility(View.GONE);
					dateview.setVisibility(View.VISIBLE);
					dateimg.setImageResource(R.drawable.down);
					
					
					hospital.setVisibility(View.GONE);
					hospitalimg.setImageResource(R.drawable.down);

					kstxtstatus = 0;
				}

			}
		}
		 else if (R.id.datetxt == view.getId()) {
			// The date row uses the same ordered gate as the department row, with one more step:
			// an empty department text opens the department list. Only when city, hospital and
			// department are all filled does the tap toggle the date list on datetxtstatus.
			if ("".equals(citytxt.getText() + "")) {
				Toast toast = Toast.makeText(SelectAreaActivity.this,
						"请先完善预约信息！", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				city.setVisibility(View.VISIBLE);
				city_layout.setVisibility(View.VISIBLE);
				cityview.setVisibility(View.GONE);
				cityimg.setImageResource(R.drawable.upward);

				// 别的隐藏
				
				datelists.setVisibility(View.GONE);
				date_layout.setVisibility(View.GONE);
				dateview.setVisibility(View.VISIBLE);
				dateimg.setImageResource(R.drawable.down);
				

				ks.setVisibility(View.GONE);
				ks_layout.setVisibility(View.GONE);
				ksview.setVisibility(View.GONE);
				ksimg.setImageResource(R.drawable.down);

				hospital.setVisibility(View.GONE);
				hospital_layout.setVisibility(View.GONE);
				hospitalview.setVisibility(View.VISIBLE);
				hospitalimg.setImageResource(R.drawable.down);

				citytxtstatus = 1;
			} else if ("".equals(hospitaltxt.getText() + "")) {
				Toast toast = Toast.makeText(SelectAreaActivity.this,
						"请先完善预约信息！", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				hospital.setVisibility(View.VISIBLE);
				hospital_layout.setVisibility(View.VISIBLE);
				hospitalview.setVisibility(View.GONE);
				hospitalimg.setImageResource(R.drawable.upward);

				// 别的隐藏
				city.setVisibility(View.GONE);
				city_layout.setVisibility(View.GONE);
				cityview.setVisibility(View.VISIBLE);
				cityimg.setImageResource(R.drawable.down);

				
				datelists.setVisibility(View.GONE);
				date_layout.setVisibility(View.GONE);
				dateview.setVisibility(View.VISIBLE);
				dateimg.setImageResource(R.drawable.down);
				

				ks.setVisibility(View.GONE);
				ks_layout.setVisibility(View.GONE);
				ksview.setVisibility(View.VISIBLE);
				ksimg.setImageResource(R.drawable.down);

				
				hospitaltxtstatus = 1;

			} else if ("".equals(kstxt.getText() + "")) {
				ks.setVisibility(View.VISIBLE);
				ks_layout.setVisibility(View.VISIBLE);
				ksview.setVisibility(View.GONE);
				ksimg.setImageResource(R.drawable.upward);

				hospital.setVisibility(View.GONE);
				hospital_layout.setVisibility(View.GONE);
				hospitalview.setVisibility(View.VISIBLE);
				hospitalimg.setImageResource(R.drawable.down);

				
				
				// 别的隐藏
				city.setVisibility(View.GONE);
				city_layout.setVisibility(View.GONE);
				cityview.setVisibility(View.VISIBLE);
				cityimg.setImageResource(R.drawable.down);

				
				datelists.setVisibility(View.GONE);
				date_layout.setVisibility(View.GONE);
				dateview.setVisibility(View.VISIBLE);
				dateimg.setImageResource(R.drawable.down);
				
				
				hospital.setVisibility(View.GONE);
				hospitalimg.setImageResource(R.drawable.down);
				
				kstxtstatus = 1;

			} else {
				if (datetxtstatus == 0) {
					datelists.setVisibility(View.VISIBLE);
					date_layout.setVisibility(View.VISIBLE);
					dateview.setVisibility(View.GONE);
					dateimg.setImageResource(R.drawable.upward);

					// 别的隐藏
					
					ks.setVisibility(View.GONE);
					ks_layout.setVisibility(View.GONE);
					ksview.setVisibility(View.VISIBLE);
					ksimg.setImageResource(R.drawable.down);
					
					hospital.setVisibility(View.GONE);
					hospital_layout.setVisibility(View.GONE);
					hospitalview.setVisibility(View.VISIBLE);
					hospitalimg.setImageResource(R.drawable.down);
					
					city.setVisibility(View.GONE);
					city_layout.setVisibility(View.GONE);
					cityview.setVisibility(View.VISIBLE);
					cityimg.setImageResource(R.drawable.down);

					
					hospital.setVisibility(View.GONE);
					hospital_layout.setVisibility(View.GONE);
					hospitalview.setVisibility(View.VISIBLE);
					hospitalimg.setImageResource(R.drawable.down);
					
					datetxtstatus = 1;
					Log.i("你嘛2", datetxtstatus+"");
				} else if (datetxtstatus == 1) {
					datelists.setVisibility(View.GONE);
					date_layout.setVisibility(View.GONE);
					dateview.setVisibility(View.VISIBLE);
					dateimg.setImageResource(R.drawable.down);

					
					ks.setVisibility(View.GONE);
					ks_layout.setVisibility(View.GONE);
					ksview.setVisibility(View.VISIBLE);
					ksimg.setImageResource(R.drawable.down);
					hospital.setVisibility(View.GONE);
					hospital_layout.setVisibility(View.GONE);
					hospitalview.setVisibility(View.VISIBLE);
					hospitalimg.setImageResource(R.drawable.down);
					// 别的隐藏
					city.setVisibility(View.GONE);
					city_layout.setVisibility(View.GONE);
					cityview.setVisibility(View.VISIBLE);
					cityimg.setImageResource(R.drawable.down);

					
					hospital.setVisibility(View.GONE);
					hospital_layout.setVisibility(View.GONE);
					hospitalview.setVisibility(View.VISIBLE);
					hospitalimg.setImageResource(R.drawable.down);
					
					datetxtstatus = 0;
					Log.i("你嘛2", datetxtstatus+"");
				}

			}
		}else if (R.id.ok == view.getId()) {
			// OK checks the four steps in order and opens the first one whose text is empty.
			// Because handler blanks every later text whenever an earlier reply arrives, a changed
			// city, hospital or department always sends the user back through the later steps
			// before DoctorPageActivity starts.
			if ("".equals(citytxt.getText() + "")) {
				Toast toast = Toast.makeText(SelectAreaActivity.this,
						"请先完善预约信息！", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				city.setVisibility(View.VISIBLE);
				city_layout.setVisibility(View.VISIBLE);
				cityview.setVisibility(View.GONE);
				cityimg.setImageResource(R.drawable.upward);

				// 别的隐藏

				datelists.setVisibility(View.GONE);
				date_layout.setVisibility(View.GONE);
				dateview.setVisibility(View.VISIBLE);
				dateimg.setImageResource(R.drawable.down);
				
				
				ks.setVisibility(View.GONE);
				ks_layout.setVisibility(View.GONE);
				ksview.setVisibility(View.VISIBLE);
				ksimg.setImageResource(R.drawable.down);
				
				
				hospital.setVisibility(View.GONE);
				hospital_layout.setVisibility(View.GONE);
				hospitalview.setVisibility(View.VISIBLE);
				hospitalimg.setImageResource(R.drawable.down);

				
				citytxtstatus = 1;
			} else if ("".equals(hospitaltxt.getText() + "")) {
				Toast toast = Toast.makeText(SelectAreaActivity.this,
						"请先完善预约信息！", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				hospital.setVisibility(View.VISIBLE);
				hospital_layout.setVisibility(View.VISIBLE);
				hospitalview.setVisibility(View.GONE);
				hospitalimg.setImageResource(R.drawable.upward);

				// 别的隐藏
				city.setVisibility(View.GONE);
				city_layout.setVisibility(View.GONE);
				cityview.setVisibility(View.VISIBLE);
				cityimg.setImageResource(R.drawable.down);

				
				datelists.setVisibility(View.GONE);
				date_layout.setVisibility(View.GONE);
				dateview.setVisibility(View.VISIBLE);
				dateimg.setImageResource(R.drawable.down);
				

				ks.setVisibility(View.GONE);
				ks_layout.setVisibility(View.GONE);
				ksview.setVisibility(View.VISIBLE);
				ksimg.setImageResource(R.drawable.down);

				
				
				hospitaltxtstatus = 1;

			} else if ("".equals(kstxt.getText() + "")) {
				ks.setVisibility(View.VISIBLE);
				ks_layout.setVisibility(View.VISIBLE);
				ksview.setVisibility(View.GONE);
				ksimg.setImageResource(R.drawable.upward);

				hospital.setVisibility(View.GONE);
				hospital_layout.setVisibility(View.GONE);
				hospitalview.setVisibility(View.VISIBLE);
				hospitalimg.setImageResource(R.drawable.down);

				
				
				// 别的隐藏
				city.setVisibility(View.GONE);
				city_layout.setVisibility(View.GONE);
				cityview.setVisibility(View.VISIBLE);
				cityimg.setImageResource(R.drawable.down);

				
				datelists.setVisibility(View.GONE);
				date_layout.setVisibility(View.GONE);
				dateview.setVisibility(View.VISIBLE);
				dateimg.setImageResource(R.drawable.down);
				
				
				hospital.setVisibility(View.GONE);
				hospital_layout.setVisibility(View.GONE);
				hospitalview.setVisibility(View.VISIBLE);
				hospitalimg.setImageResource(R.drawable.down);

				
				kstxtstatus = 1;

			}else if ("".equals(datetxt.getText() + "")) {
				datelists.setVisibility(View.VISIBLE);
				date_layout.setVisibility(View.VISIBLE);
				dateview.setVisibility(View.GONE);
				dateimg.setImageResource(R.drawable.upward);

				// 别的隐藏
				ks.setVisibility(View.GONE);
				ks_layout.setVisibility(View.GONE);
				ksview.setVisibility(View.VISIBLE);
				ksimg.setImageResource(R.drawable.down);
				
				hospital.setVisibility(View.GONE);
				hospital_layout.setVisibility(View.GONE);
				hospitalview.setVisibility(View.VISIBLE);
				hospitalimg.setImageResource(R.drawable.down);
				
				city.setVisibility(View.GONE);
				city_layout.setVisibility(View.GONE);
				cityview.setVisibility(View.VISIBLE);
				cityimg.setImageResource(R.drawable.down);

				
				hospital.setVisibility(View.GONE);
				hospital_layout.setVisibility(View.GONE);
				hospitalview.setVisibility(View.VISIBLE);
				hospitalimg.setImageResource(R.drawable.down);
				
				datetxtstatus = 1;
				Log.i("你嘛4", datetxtstatus+"");
			}else {
				// All four texts are filled. The choices reach DoctorPageActivity only through the
				// preferences committed by the listeners, since this intent carries no extras.
				Intent intent = new Intent(SelectAreaActivity.this,
						DoctorPageActivity.class);
				startActivity(intent);
			}
		} else if (R.id.btn_return == view.getId()) {
			finish();
		} else if (R.id.cityimg == view.getId()) {
			city.setVisibility(View.GONE);
			city_layout.setVisibility(View.GONE);
			cityview.setVisibility(View.VISIBLE);
			cityimg.setImageResource(R.drawable.down);
		} else if (R.id.hospitalimg == view.getId()) {
			hospital_layout.setVisibility(View.GONE);
			hospitalview.setVisibility(View.VISIBLE);
			hospital.setVisibility(View.GONE);
			hospitalimg.setImageResource(R.drawable.down);
		} else if (R.id.ksimg == view.getId()) {
			ks_layout.setVisibility(View.GONE);
			ksview.setVisibility(View.VISIBLE);
			ks.setVisibility(View.GONE);
			ksimg.setImageResource(R.drawable.down);
		}else if (R.id.dateimg == view.getId()) {
			date_layout.setVisibility(View.GONE);
			dateview.setVisibility(View.VISIBLE);
			datelists.setVisibility(View.GONE);
			dateimg.setImageResource(R.drawable.down);
		}else if (R.id.tel == view.getId()) {
			// Phone booking: the call intent is started only after the user confirms, and the
			// negative button just closes the dialog.
			new AlertDialog.Builder(this)
					.setTitle("电话预约")
					.setMessage("是否拨打0731-114预约挂号？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent intent = new Intent(
											Intent.ACTION_CALL, Uri
													.parse("tel:0731" + "114"));
									startActivity(intent);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
		}
	}

	// 城市列表适配器
	private class CityAdapter extends BaseAdapter {
		/**
		 * City rows come straight from citylists, and the item id is the row position.
		 */
		@Override
		public int getCount() {
			return citylists.size();
		}

		@Override
		public Object getItem(int position) {
			return citylists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is not used. A row therefore
			// never carries a colour or tick from an earlier binding, and the else branch has no
			// need to reset them.
			View view = getLayoutInflater().inflate(R.layout.item_yygh, null);
			MyHolder holder = new MyHolder();
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.tick = (ImageView) view.findViewById(R.id.tick);

			// The selected row gets the highlight colour and tick. A change to city_pos shows only
			// in rows drawn afterwards.
			if (position == city_pos) {
				holder.name.setText((citylists.get(position).get("city")));
				// Selected rows use the orange RGB 252,91,33 and show the tick. Every adapter here
				// uses the same highlight.
				holder.name.setTextColor(Color.rgb(252, 91, 33));
				holder.tick.setVisibility(View.VISIBLE);
			} else {
				holder.name.setText((citylists.get(position).get("city")));
			}

			return view;
		}

		// ViewHolder
		class MyHolder {
			/**
			 * The holder exists only for the length of one getView call and is not attached to the
			 * row.
			 */
			private TextView name;
			private ImageView tick;
		}
	}

	// 医院列表适配器
	private class HospitalAdapter extends BaseAdapter {
		/**
		 * Hospital adapter over hospitalslists. The selected row is hospital_pos.
		 */
		@Override
		public int getCount() {
			// Reads the outer hospitalslists field at call time. After handler replaces the list,
			// the adapter it installs therefore sees the new rows.
			return hospitalslists.size();
		}

		@Override
		public Object getItem(int position) {
			return hospitalslists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Builds rows the same way as CityAdapter, with hospital_pos choosing the highlighted
			// row. hospital_pos keeps its value across a city change, so the old index is applied
			// to the new list.
			View view = getLayoutInflater().inflate(R.layout.item_yygh, null);
			MyHolder holder = new MyHolder();
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.tick = (ImageView) view.findViewById(R.id.tick);

			if (position == hospital_pos) {
				holder.name.setText((hospitalslists.get(position)
						.get("hosname")));
				Log.i("hospital_pos", hospital_pos + "");
				holder.name.setTextColor(Color.rgb(252, 91, 33));
				holder.tick.setVisibility(View.VISIBLE);
			} else {
				holder.name.setText((hospitalslists.get(position)
						.get("hosname")));
			}
			return view;
		}

		// ViewHolder
		class MyHolder {
			private TextView name;
			private ImageView tick;
		}
	}

	// 科室列表适配器
	private class SubsetAdapter extends BaseAdapter {
		/**
		 * Department adapter over subsetlist. The selected row is ks_pos.
		 */
		@Override
		public int getCount() {
			return subsetlist.size();
		}

		@Override
		public Object getItem(int position) {
			return subsetlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Builds rows the same way as HospitalAdapter, using ks_pos and the name key.
			View view = getLayoutInflater().inflate(R.layout.item_yygh, null);
			MyHolder holder = new MyHolder();
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.tick = (ImageView) view.findViewById(R.id.tick);

			if (position == ks_pos) {
				holder.name.setText((subsetlist.get(position).get("name")));
				holder.name.setTextColor(Color.rgb(252, 91, 33));
				holder.tick.setVisibility(View.VISIBLE);
			} else {
				holder.name.setText((subsetlist.get(position).get("name")));
			}
			return view;
		}

		// ViewHolder
		class MyHolder {
			private TextView name;
			private ImageView tick;
		}
	}

	/**
	 * Receives failure codes from every request thread: 3 for a connection timeout and 4 for any
	 * other I/O failure. Both codes dismiss startDialog and show a centred toast, while per-tap
	 * dialogs are dismissed by their own threads. Because this Handler is created with the
	 * activity, it runs on the main thread, where toasts and dialogs may be used.
	 */
	Handler errhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				startDialog.dismiss();
				Toast toast3 = Toast.makeText(SelectAreaActivity.this,
						"网络不给力，请稍后重试", Toast.LENGTH_LONG);
				toast3.setGravity(Gravity.CENTER, 0, 0);
				toast3.show();
				break;

			case 4:
				startDialog.dismiss();
				Toast toast2 = Toast.makeText(SelectAreaActivity.this,
						"网络连接不可用", Toast.LENGTH_LONG);
				toast2.setGravity(Gravity.CENTER, 0, 0);
				toast2.show();
				break;
			}
		}
	};

	/**
	 * Main-thread consumer of the request results, chosen by msg.what: 1 hospitals, 2 departments,
	 * 3 dates. Each branch first blanks the text of its own step and every later step. A null
	 * reply becomes an emptied list; otherwise the JSON is parsed into a new list and a new
	 * adapter is installed.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				// startDialog is dismissed here, so on a fresh start the spinner closes as soon as
				// the hospital reply is handled.
				startDialog.dismiss();
				try {
					Log.i("测试", "" + hospitals);
					
					// Blanking these texts makes the gates in onClick reopen the hospital step,
					// even when the same city was tapped again.
					datetxt.setText("");
					kstxt.setText("");
					hospitaltxt.setText("");
					
					// Old department and date rows are emptied in place, whichever of the two
					// lists exists.
					if(subsetlist != null && datelist!=null){
						subsetlist.clear();
						datelist.clear();
					}else if(subsetlist != null){
						subsetlist.clear();
					}else if(datelist!=null){
						datelist.clear();
					}

					// A failed request leaves no hospitals for the new city.
					if(hospitals==null){
						if(hospitalslists != null){
							hospitalslists.clear();
						}
						return;
					}
					// The reply is cached so the restore path in onCreate can rebuild this list.
					if(hospitals!=null){
						edit.putString("hospitalslist", hospitals);
						edit.commit();
					}
					
					JSONObject json;
					if("".equals(share.getString("hospitalslist", ""))){
						json = new JSONObject(hospitals);
					}else{
						json = new JSONObject(share.getString("hospitalslist", ""));
					}
					// Expects an object with a "hospital" array whose entries carry name, id and
					// status. A missing key throws JSONException, which is caught after the texts
					// have already been blanked.
					JSONArray jsonArray = json.getJSONArray("hospital");
					hospitalslists = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonhos = (JSONObject) jsonArray.opt(i);
						String hosname = jsonhos.getString("name");
						String hosid = jsonhos.getString("id");
						String status = jsonhos.getString("status");
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("hosname", hosname);
						map.put("hosid", hosid);
						map.put("hosid", hosid);
						map.put("status", status);
						hospitalslists.add(map);
					}
					// A new adapter per reply, rather than a change notification, makes the
					// ListView read the new hospitalslists from scratch.
					HospitalAdapter adapter = new HospitalAdapter();
					hospital.setAdapter(adapter);
					hospital.setChoiceMode(ListView.CHOICE_MODE_SINGLE);// 让列表支持只能选择一项
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (msg.what == 2) {
				try {
					
					datetxt.setText("");
					kstxt.setText("");
					
					if(datelist!=null){
						datelist.clear();
					}
					// A failed department request empties the list and skips the cache write, so
					// the previous "subsetlist" cache stays in preferences.
					if(subset==null){
						if(subsetlist != null){
							subsetlist.clear();
						}
						return;
					}
					
					if(subset!=null){
						// Cached so the restore path in onCreate can rebuild the department list
						// on the next launch.
						edit.putString("subsetlist", subset);
						edit.commit();
					}	
					
					JSONObject json;
					if("".equals(share.getString("subsetlist", ""))){
						json = new JSONObject(subset);
					}else{
						json = new JSONObject(share.getString("subsetlist", ""));
					}
					
					Log.i("subset", subset);
					// An err equal to 1 is handled as having no departments, and the old rows are
					// cleared. Any other value leads to parsing the "subset" array. A reply
					// without err throws JSONException and is caught.
					int err = json.getInt("err");
					if(err!=1){
						JSONArray jsonArray = json.getJSONArray("subset");
						subsetlist = new ArrayList<HashMap<String, String>>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject item = (JSONObject) jsonArray.opt(i);
							String subsetname = item.getString("name");
							String subsetid = item.getString("subsetid");
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("name", subsetname);
							map.put("subsetid", subsetid);
							Log.i("配不上", subsetid);
							subsetlist.add(map);
						}
						SubsetAdapter adapter = new SubsetAdapter();
						ks.setAdapter(adapter);
						ks.setChoiceMode(ListView.CHOICE_MODE_SINGLE);// 让列表支持只能选择一项
					}else{
						if(subsetlist != null){
							subsetlist.clear();
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(msg.what == 3){
				try {
					datetxt.setText("");
					// Dates are never cached. A null reply clears the date list and leaves
					// startDialog untouched.
					if(date==null){
						if(datelist!=null){
							datelist.clear();
						}
						return;
					}
					// Expects an object whose "list" array holds countopen and tagdate strings for
					// each date.
					JSONObject json = new JSONObject(date);
					
					Log.i("date", date);
						JSONArray jsonArray = json.getJSONArray("list");
						datelist = new ArrayList<HashMap<String, String>>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject item = (JSONObject) jsonArray.opt(i);
							String countopen = item.getString("countopen");
							String tagdate = item.getString("tagdate");
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("countopen", countopen);
							map.put("tagdate", tagdate);
							datelist.add(map);
						}
						DateAdapter adapter = new DateAdapter();
						datelists.setAdapter(adapter);
						datelists.setChoiceMode(ListView.CHOICE_MODE_SINGLE);// 让列表支持只能选择一项
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	// 日期列表适配器
		private class DateAdapter extends BaseAdapter {
			/**
			 * Date adapter over datelist. Full dates are greyed and marked (无号), available dates
			 * are shown plainly, and the available row at date_pos is highlighted.
			 */
			@Override
			public int getCount() {
				// Counts datelist, which handler replaces wholesale before setting this adapter.
				return datelist.size();
			}

			@Override
			public Object getItem(int position) {
				return datelist.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// Labels are chosen by comparing dayForWeek up to seven times, and each call
				// parses tagdate again. If parsing throws, the exception is logged and the row
				// keeps the layout's default text.
				View view = getLayoutInflater().inflate(R.layout.item_yygh, null);
				MyHolder holder = new MyHolder();
				holder.name = (TextView) view.findViewById(R.id.name);
				holder.tick = (ImageView) view.findViewById(R.id.tick);

				if(datelist.get(position).get("countopen").equals("0")){
					try {
						if(dayForWeek(datelist.get(position).get("tagdate"))==1){
							holder.name.setText("星期一"+"   "+datelist.get(position).get("tagdate") + "(无号)");
							holder.name.setTextColor(Color.rgb(196, 203, 222));
						}else if(dayForWeek(datelist.get(position).get("tagdate"))==2){
							holder.name.setText("星期二"+"   "+datelist.get(position).get("tagdate") + "(无号)");
							holder.name.setTextColor(Color.rgb(208, 208, 208));
						}else if(dayForWeek(datelist.get(position).get("tagdate"))==3){
							holder.name.setText("星期三"+"   "+datelist.get(position).get("tagdate") + "(无号)");
							holder.name.setTextColor(Color.rgb(208, 208, 208));
						}else if(dayForWeek(datelist.get(position).get("tagdate"))==4){
							holder.name.setText("星期四"+"   "+datelist.get(position).get("tagdate") + "(无号)");
							holder.name.setTextColor(Color.rgb(208, 208, 208));
						}else if(dayForWeek(datelist.get(position).get("tagdate"))==5){
							holder.name.setText("星期五"+"   "+datelist.get(position).get("tagdate") + "(无号)");
							holder.name.setTextColor(Color.rgb(208, 208, 208));
						}else if(dayForWeek(datelist.get(position).get("tagdate"))==6){
							holder.name.setText("星期六"+"   "+datelist.get(position).get("tagdate") + "(无号)");
							holder.name.setTextColor(Color.rgb(208, 208, 208));
						}else if(dayForWeek(datelist.get(position).get("tagdate"))==7){
							holder.name.setText("星期天"+"   "+datelist.get(position).get("tagdate") + "(无号)");
							holder.name.setTextColor(Color.rgb(208, 208, 208));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					// The chosen available row gets the orange colour and tick inside the same try
					// block. If dayForWeek throws, the catch skips the colour and tick as well as
					// the label.
					if (position == date_pos) {
						try {
							if(dayForWeek(datelist.get(position).get("tagdate"))==1){
								holder.name.setText("星期一"+"   "+datelist.get(position).get("tagdate") );
							}else if(dayForWeek(datelist.get(position).get("tagdate"))==2){
								holder.name.setText("星期二"+"   "+datelist.get(position).get("tagdate") );
							}else if(dayForWeek(datelist.get(position).get("tagdate"))==3){
								holder.name.setText("星期三"+"   "+datelist.get(position).get("tagdate") );
							}else if(dayForWeek(datelist.get(position).get("tagdate"))==4){
								holder.name.setText("星期四"+"   "+datelist.get(position).get("tagdate") );
							}else if(dayForWeek(datelist.get(position).get("tagdate"))==5){
								holder.name.setText("星期五"+"   "+datelist.get(position).get("tagdate") );
							}else if(dayForWeek(datelist.get(position).get("tagdate"))==6){
								holder.name.setText("星期六"+"   "+datelist.get(position).get("tagdate") );
							}else if(dayForWeek(datelist.get(position).get("tagdate"))==7){
								holder.name.setText("星期天"+"   "+datelist.get(position).get("tagdate") );
							}
							holder.name.setTextColor(Color.rgb(252, 91, 33));
							holder.tick.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try {
							if(dayForWeek(datelist.get(position).get("tagdate"))==1){
								holder.name.setText("星期一"+"   "+datelist.get(position).get("tagdate") );
							}else if(dayForWeek(datelist.get(position).get("tagdate"))==2){
								holder.name.setText("星期二"+"   "+datelist.get(position).get("tagdate") );
							}else if(dayForWeek(datelist.get(position).get("tagdate"))==3){
								holder.name.setText("星期三"+"   "+datelist.get(position).get("tagdate") );
							}else if(dayForWeek(datelist.get(position).get("tagdate"))==4){
								holder.name.setText("星期四"+"   "+datelist.get(position).get("tagdate") );
							}else if(dayForWeek(datelist.get(position).get("tagdate"))==5){
								holder.name.setText("星期五"+"   "+datelist.get(position).get("tagdate") );
							}else if(dayForWeek(datelist.get(position).get("tagdate"))==6){
								holder.name.setText("星期六"+"   "+datelist.get(position).get("tagdate") );
							}else if(dayForWeek(datelist.get(position).get("tagdate"))==7){
								holder.name.setText("星期天"+"   "+datelist.get(position).get("tagdate") );
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				return view;
			}

			// ViewHolder
			class MyHolder {
				private TextView name;
				private ImageView tick;
			}
		}

	
	/**
	 * Collapsed placeholders for the four dropdowns and the text rows that show each choice;
	 * onClick treats an empty text as an unfinished step. datelists is the date ListView, while
	 * datelist holds its row data.
	 */
	View cityview;
	TextView hospitaltxt;
	View hospitalview;
	TextView kstxt;
	View ksview;
	TextView citytxt;
	TextView datetxt;
	View dateview;
	ListView datelists;
	
	/**
	 * Spinner opened in onCreate for the first request. It is shared with errhandler and handler,
	 * which dismiss it.
	 */
	ProgressDialog startDialog;

	// 将 yyyy-MM-dd 格式的日期转为时间戳
	public static long toTimestamp(String arg) {
		       // Parses a yyyy-MM-dd string in the device's default time zone and returns the
		       // epoch milliseconds of that day's local midnight.
		       SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		       Date date = null;
		       
		       try {
		              date = format.parse(arg);
		       } catch (ParseException e) {
		              e.printStackTrace();
		       }
		       return date.getTime();
		     }
	
	// 返回星期几，星期一为 1，星期天为 7
	public static int dayForWeek(String pTime) throws Exception {
        // Converts Calendar.DAY_OF_WEEK, where Sunday is 1 and Saturday is 7, to a Monday-first
        // scale of 1 to 7. Sunday 1 becomes 7 and every other day drops by one, so Monday 2
        // becomes 1 and Saturday 7 becomes 6. A string that does not parse throws ParseException
        // to the caller, and every caller here catches it.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        c.setTime(format.parse(pTime));
        int dayForWeek = 0;
        if (c.get(Calendar.DAY_OF_WEEK) == 1) {
            dayForWeek = 7;
        } else {
            dayForWeek = c.get(Calendar.DAY_OF_WEEK) - 1;
        }
        return dayForWeek;
    }
		
}
