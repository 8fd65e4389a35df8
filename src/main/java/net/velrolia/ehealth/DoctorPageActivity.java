/*
 * Shows a list of doctors for the hospital, department and date saved in the "ehealth"
 * preferences, and opens the booking-date screen for the doctor the user taps. onCreate builds a
 * request URL from those stored ids and starts MyTask, which downloads a GB2312 JSON reply off the
 * main thread and turns each doctor into a HashMap with default values filled in. onPostExecute
 * stores that list in docData, attaches ItemAdapter to draw the rows with images loaded through
 * the shared imageLoader, and wires the row click. A click saves the row's photo to external
 * storage, writes the doctor's details into the same preferences and then starts
 * YYDatePageActivity, which reads them.
 */
package net.velrolia.ehealth;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.velrolia.ehealth.color.util.RoundAngleImageView;
import net.velrolia.ehealth.util.BitmapUtil;
import net.velrolia.ehealth.util.ExitManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorPageActivity extends BaseActivity {
	/**
	 * Name of the private preferences file that both supplies the query ids and receives the
	 * chosen doctor's details.
	 */
	private static final String FILENAME = "ehealth";
	private ListView mDoctorList;
	/**
	 * Holds one map per doctor, keyed by the *_id names that ItemAdapter and openDoctorSchedule
	 * read. It is replaced by the task result and is null after a failed download.
	 */
	private List<HashMap<String, Object>> docData;
	String[] imageUrls;
	private ImageView btn_return;
	/**
	 * Opened once in onCreate and reused by openDoctorSchedule, so every later write goes through
	 * this single editor.
	 */
	private SharedPreferences share = null;
	private SharedPreferences.Editor edit = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.three_main);

		// Registers with the ExitManager singleton; the back button below hands the same instance
		// back to it.
		ExitManager.getInstance().addActivity(this);

		btn_return = (ImageView)findViewById(R.id.btn_return);
		btn_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExitManager.getInstance().remove(DoctorPageActivity.this);
			}
		});
		
		mDoctorList = (ListView) findViewById(R.id.doctorlist);
		docData = new ArrayList<HashMap<String, Object>>();

		// The three ids default to empty strings when missing, so the request still goes out, just
		// with empty query values.
		share = super.getSharedPreferences(FILENAME, MODE_PRIVATE);
		edit = share.edit();
		String hospital_id = share.getString("hospital_id", "");
		String DIV_id = share.getString("DIV_id", "");
		String tagdate = share.getString("tagdate", "");
		
		MyTask mTask = new MyTask();
		// Each value is URL-encoded before it is joined in, so spaces or '&' in a stored id cannot
		// split the query string.
		mTask.execute("http://service.example/interface/yjkapi.php?c=get_doctor&unit=yjkclient&hospitalid="+encodeParam(hospital_id)+"&subsetid="+encodeParam(DIV_id)+"&tagdate="+encodeParam(tagdate));
		
		
		// onPostExecute runs on the main thread only after onCreate has returned, so options is
		// already built before any row is drawn.
		initImageLoader(getApplicationContext());
		//图片显示的参数设置
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.none2) //在图片未加载时显示的加载图片
		.showImageForEmptyUri(R.drawable.none2) //在uri或图片为空时显示的图片
		.showImageOnFail(R.drawable.none2) //在加载失败时显示的图片
		
		.cacheInMemory() //在加载图片时设置在内存中进行缓存
		.cacheOnDisc() //在加载图片时设置在硬盘中进行缓存
		.build();
	}

	/**
	 * URLEncoder with UTF-8 cannot really throw, because every Java platform must support that
	 * charset; returning the raw value only satisfies the checked exception.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	//item选择事件
	private void openDoctorSchedule(int position) {

		// position is the ListView row index, which matches the index in docData because the
		// adapter maps row n to docData.get(n).
		HashMap<String, Object> hosMap = docData.get(position);
		String docid = hosMap.get("doctor_id") + "";
		String docname = hosMap.get("doctor_name_id") + "";

		Intent intent = new Intent(this,YYDatePageActivity.class);

		// Preferences are rewritten only when a different doctor is picked. Tapping the same
		// doctor twice skips the second write, since doctor_id already matches.
		if (!docid.equals(share.getString("doctor_id", ""))) {
			edit.putString("doctor_speciality",hosMap.get("doctor_speciality_id")+ "");
			edit.putString("doctor_sex", hosMap.get("doctor_sex_id")+ "");
			edit.putString("doctor_rank", hosMap.get("doctor_rank_id")+ "");
			edit.putString("introduction", hosMap.get("introduction")+ "");

			edit.remove("doctor_name");
			edit.remove("doctor_id");
			edit.putString("doctor_name",docname);
			edit.putString("doctor_id",docid);
			// commit writes synchronously, so the values are on disk before startActivity lets the
			// next screen read them.
			edit.commit();
		}

		startActivity(intent);
	}

	//自定义适配器
	class ItemAdapter extends BaseAdapter {

		/**
		 * Returns 0 when the download failed and docData is null, so the list shows no rows
		 * instead of throwing.
		 */
		public int getCount() {
			return docData == null ? 0 : docData.size();
		}
		public Object getItem(int pos) {
			return pos;
		}
		public long getItemId(int pos) {
			return pos;
		}
		/**
		 * A new row layout is inflated on every call and the recycled view passed in is ignored,
		 * so the tag set below is never read back.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			//返回一个布局文件View对象
			view = getLayoutInflater().inflate(R.layout.doctor_item,parent,false);
			//创建一个ViewHolder对象
			ViewHolder holder = new ViewHolder();
			//初始ViewHolder通过View对象查找其内的控件对象
			holder.source_bg = (ImageView)view.findViewById(R.id.source_bg);
			holder.doc_id = (TextView)view.findViewById(R.id.doctor_id);
			holder.text_name = (TextView)view.findViewById(R.id.doctor_name_id);
			holder.text_sex = (TextView)view.findViewById(R.id.doctor_sex_id);
			holder.text_rank = (TextView)view.findViewById(R.id.doctor_rank_id);
			holder.text_special = (TextView)view.findViewById(R.id.doctor_speciality_id);
			holder.image = (RoundAngleImageView)view.findViewById(R.id.doctor_img_id);
			holder.doc_source = (TextView) view.findViewById(R.id.doctor_source_id);
			//保存ViewHolder对象到View中
			view.setTag(holder);

			HashMap<String, Object> hMap = docData.get(position);
            holder.doc_id.setText(hMap.get("doctor_id")+"");
			holder.text_name.setText(hMap.get("doctor_name_id")+"");
			// The parser stores "未知" for a missing sex, and that placeholder is shown here as a
			// blank field.
			if("未知".equals(hMap.get("doctor_sex_id")+"")){
				holder.text_sex.setText("");
			}else{
				holder.text_sex.setText(hMap.get("doctor_sex_id")+"");
			}
			// Both branches set the same text. Only ranks outside the three listed titles,
			// including the "未知" default, are also coloured orange.
			if(hMap.get("doctor_rank_id").equals("简易门诊")||hMap.get("doctor_rank_id").equals("医师")||hMap.get("doctor_rank_id").equals("经治医师")){
				holder.text_rank.setText(hMap.get("doctor_rank_id")+"");
			}else{
				holder.text_rank.setText(hMap.get("doctor_rank_id")+"");
				holder.text_rank.setTextColor(Color.rgb(245, 125, 31));
			}
			holder.text_special.setText("擅长"+hMap.get("doctor_speciality_id"));
			holder.doc_source.setText(hMap.get("doc_source_id")+"");
			// countopen defaults to "0" in the parser, so a doctor with no count value also gets
			// the grey text and the grey background image.
			if(hMap.get("doc_source_id").equals("0")){
				holder.doc_source.setTextColor(Color.rgb(109, 109, 109));
				holder.source_bg.setImageResource(R.drawable.gray_no_yjk);
			}
			// The URL is never empty, because the parser falls back to a default image address.
			// The stub and fail images in options cover loading and errors.
			imageLoader.displayImage(hMap.get("doctor_img_id")+"", holder.image, options);
			return view;
		}

		private class ViewHolder {
			public ImageView source_bg;
			public TextView doc_id;
            public TextView text_name;
            public TextView text_sex;
            public TextView text_rank;
            public TextView text_special;
            public TextView doc_source;
            public RoundAngleImageView image;
        }
    }

	//下载数据
	private class MyTask extends AsyncTask<String, Integer, List<HashMap<String, Object>>> {
		/**
		 * Field initializer: the dialog is shown as soon as MyTask is constructed in onCreate,
		 * before execute, and onPostExecute closes it.
		 */
		final ProgressDialog dialog = ProgressDialog.show(DoctorPageActivity.this, "正在加载中","请等待...", true);
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<HashMap<String, Object>> doInBackground(String... params) {
			// Stays an empty list when err is non-zero, but becomes null on any exception.
			// onPostExecute tells these apart to decide whether to show the network toast.
			List<HashMap<String, Object>> ret = new ArrayList<HashMap<String,Object>>();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();


			try {

				HttpClient httpClient = new DefaultHttpClient();
				Log.i("提交的参数",params[0]);
				HttpGet httpGet = new HttpGet(params[0]);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				// With a non-200 status nothing is copied, so baos stays empty, the JSONObject
				// constructor below throws, and the result becomes null.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity httpEntity = httpResponse.getEntity();
					InputStream is = httpEntity.getContent();
					//将InputStream写入到ByteArrayOutputStream
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len=is.read(buffer)) != -1){
						baos.write(buffer, 0 , len);
					}
				}
				// Shutting down the connection manager closes this one-off client; a new
				// DefaultHttpClient is made on every run.
				httpClient.getConnectionManager().shutdown();
				//解析并封装数据到List中
				JSONObject jsonObject = new JSONObject(new String(baos.toByteArray(),"gb2312"));
				Log.i("医生",jsonObject+"");
				// getInt throws when "err" is absent, which also ends in the null result.
				if (jsonObject.getInt("err")==0) {
					JSONArray jsonArray = jsonObject.getJSONArray("doctor");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject item = (JSONObject)jsonArray.opt(i);
						String docimg = item.getString("photo");
						String docid = item.getString("id");
						String docname = item.getString("name");
						String docsex = item.getString("sex");
						String docrank = item.getString("rank");
						String docspecial = item.getString("speciality");
						String countopen = item.getString("countopen");
						String introductions = item.getString("introduction");

						HashMap<String, Object> hashMap = new HashMap<String, Object>();

						// org.json returns the text "null" for a JSON null, so both the Java null
						// and that literal string are swapped for defaults.
						if(docimg!=null&&!"null".equals(docimg)){
							hashMap.put("doctor_img_id", docimg);
						}else{
							hashMap.put("doctor_img_id", "http://service.example/app_web//view/default/images/none2.png");
						}
						if(docsex!=null&&!"null".equals(docsex)){
							hashMap.put("doctor_sex_id", docsex);
						}else{
							hashMap.put("doctor_sex_id", "未知");
						}
						if(docrank!=null&&!"null".equals(docrank)){
							hashMap.put("doctor_rank_id", docrank);
						}else{
							hashMap.put("doctor_rank_id", "未知");
						}
						if(docspecial!=null&&!"null".equals(docspecial)){
							hashMap.put("doctor_speciality_id", docspecial);
						}else{
							hashMap.put("doctor_speciality_id", "未知");
						}
						if(countopen!=null&&!"null".equals(countopen)){
							hashMap.put("doc_source_id", countopen);
						}else{
							hashMap.put("doc_source_id", "0");
						}
						hashMap.put("introduction", introductions);
						hashMap.put("doctor_id",docid);
						hashMap.put("doctor_name_id",docname);

						ret.add(hashMap);
					}
				}
			}
			catch (Exception e) {
				// Any failure along the way, whether network, I/O or JSON, lands here and discards
				// the doctors parsed so far.
				ret = null;
			}
			return ret;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onProgressUpdate(Integer... progresses) {
		}
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(List<HashMap<String, Object>> result) {
			// Stored even when null, so getCount and the click handler always work from the latest
			// result.
			docData = result;
			if (result == null) {
				Toast.makeText(DoctorPageActivity.this, "网络不给力，请稍后重试", Toast.LENGTH_SHORT).show();
			}
			mDoctorList.setAdapter(new ItemAdapter());
			mDoctorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// Reads the bitmap the image loader has already drawn into the row, instead of
					// downloading the photo again.
					ImageView iv= (ImageView) view.findViewById(R.id.doctor_img_id);  
					iv.setDrawingCacheEnabled(true);  
					Bitmap bitmap= iv.getDrawingCache();  
					BitmapUtil biu =new BitmapUtil();  
					String sdpath=biu.getSDPath();  
					byte[] by = null;

					// With no external storage path or no drawn bitmap, the photo is not saved,
					// but the click still goes on to open the schedule.
					if(sdpath == null){  

					}else if(bitmap == null){  
						
					}else{
						try {
							by = biu.getBytes(bitmap);
							File file = new File(sdpath+"/yjk");
							if(!file.exists()){
								file.mkdirs();//建立文件夹
							}
							// Always overwrites the same doctor.jpg, so only the most recently
							// tapped doctor's photo is kept.
							FileOutputStream f = new FileOutputStream(file+"/doctor.jpg");
						
							try {
								f.write(by);
							} finally {
								f.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						iv.setDrawingCacheEnabled(false);  
						
					}
					// Runs after the save attempt on every path, whether the save worked, was
					// skipped or hit an IOException.
					openDoctorSchedule(position);
				}
			});
			// Closes the dialog shown when the task was created, on success and on failure alike.
			dialog.dismiss();
		}
		@Override
		protected void onCancelled() {
		}
	}
	@Override
	protected void onStop() {
		// Halts pending image loads while the activity is hidden. The loader's caches are not
		// cleared.
		imageLoader.stop();
		super.onStop();
	}
	/**
	 * Set once in onCreate and shared by every row, so all rows use the same none2 placeholder and
	 * memory and disk caching.
	 */
	private DisplayImageOptions options;
	/**
	 * Configures the global ImageLoader singleton: background threads run below normal priority,
	 * the newest request is served first, only one size of each image is kept in memory, and disk
	 * cache files are named by an MD5 of the URI.
	 */
	public static void initImageLoader(Context context) {
		//UniversalImageLoader初始化参数
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.denyCacheImageMultipleSizesInMemory()
		.discCacheFileNameGenerator(new Md5FileNameGenerator()) //将保存的时候的URI名称用MD5 加密
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.enableLogging() // 打印debug log
		.build(); //开始构建
		//Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

}
