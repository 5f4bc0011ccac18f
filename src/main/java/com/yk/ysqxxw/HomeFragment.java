/*
 * Runs the home screen of a door-lock app. It loads a community web page into a WebView, or shows
 * a retry panel when there is no network. It also fetches the owner's keys and lock codes from two
 * services in a chain, getKeyJsonPost then getKey, and stores the results through UserUtils.
 * onCreateView reads the stored IDs, builds the page URL and adds a floating button window. It
 * also starts timer tasks that post messages to the main-thread handler, which show or hide the
 * back button and reset the WebView history. A hard shake or a tap on the floating button passes
 * Lock to the host activity through OnArticleSelectedListener.
 */
package com.yk.ysqxxw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.Base64;
import com.loopj.android.http.RequestParams;
import com.yk.floats.FloatView;
import com.yk.sortlist.FileUtils;
import com.yk.ysqxxw.domain.UserNameInfo;
import com.yk.ysqxxw.tools.JsonTools;
import com.yk.ysqxxw.tools.NetWorkAvailable;
import com.yk.ysqxxw.tools.Util;
import com.yk.zwf.been.KeyIDBean;
import com.yk.zwf.been.UserLockView;
import com.yk.zwf.costomview.CustomProgressDialog;
import com.yk.zwf.tools.UserUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements OnClickListener {
	/**
	 * Set in onAttach and static, so it is shared by every instance of this fragment. init, the
	 * dialogs and the network callbacks all reach the context through it.
	 */
	public  static Activity activity;
	public static int REFRESH_TIME =0;
	private Button backBtn;
	private WebView   home_web;
	private View view ,layout;
	private ImageView   open_lock;
	private TextView titleName;
	private static final int SENSOR_SHAKE = 10;
	private static final int FILECHOOSER_RESULTCODE = 2;
	private  static final boolean STATE_CONNECTING = true;
	int headBarHeight,screenHeight,screenWidth;
	private  static final boolean STATE_DISCONNECTED = false;
	private RequestQueue requestQueue;
	/**
	 * Passed as the first argument to onArticleSelected on every shake and every floating-button
	 * tap. It is public and static, so other classes can change the value that is sent.
	 */
	public   static   int Lock=2;
	private Vibrator vibrator;
	private List<KeyIDBean> list_key;
	private SensorManager sensorManager;
	 Gson gson;
	private SoundPool sp;
	private LayoutInflater  inflater;
	Timer timer_keep=null;
	/**
	 * Base address for the lock-code GET request; getKey appends "?codeIds=" and the comma-joined
	 * key IDs.
	 */
	String getKeyUrl="http://keys.example/UserApp/GetCodeKeys";
	private int music ;
	public boolean CONNECTION_STATE=false;
	 public boolean ISFIRST_CONNECTING ;
	 private Timer  timer;
	 /**
	  * Counts page navigations inside the WebView. shouldOverrideUrlLoading increments it for
	  * every non-tel URL, the back button decrements it, and handler cases 3 and 4 reset it to 0.
	  * The timer shows the back button whenever it is non-zero.
	  */
	 private int num=0;
	 private int connected_times=0;
	 private boolean isload=true;
	 private String  OwnerID,count,openID,pwd,ID;
	 private String loadUrl;
	 String NameKey,NumberKey,toast_id;
	 private Dialog pb,p_loading;
	private Dialog lockdialog;
	private CustomProgressDialog dialog;
	private LinearLayout back_iv;
	private boolean isbind,IsSnd;
	Bundle savedInstanceState;
	 /**
	  * Holds the page's file-upload callback between openFileChooser and onActivityResult. It is
	  * cleared after each reply so that a callback is answered only once.
	  */
	 private ValueCallback<Uri> mUploadMessage;
	 private boolean isPasswordTimeout;
	 OnArticleSelectedListener mListener;
	 private WindowManager windowManager = null;
	 private WindowManager.LayoutParams windowManagerParams = null;
	 private  FloatView floatView=null;
	 SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	 /**
	  * Shared singleton; getInfo fills it with the profile read from preferences.
	  */
	 private  UserNameInfo  user=UserNameInfo.getInstance();
			
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Writes the static field, so the latest attached activity replaces any earlier one.
		this.activity = activity;
		try {
			// If the host does not implement the interface, the ClassCastException is swallowed
			// and mListener stays null.
			mListener=(OnArticleSelectedListener)activity;
		} catch (ClassCastException e) {
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.savedInstanceState=savedInstanceState;
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		view=inflater.inflate(R.layout.home, container,false);
		// mVersion must be set before checkVersion compares it with SplashActivity.version.
		mVersion=getVersion();//版本
		checkVersion();
		// init must run before the field reads below, because it looks up back_iv, home_web and
		// backBtn and creates sensorManager and the SoundPool.
		init();
		System.out.println(UserUtils.getKeyExpireTime("51"));
		// This value is only printed; ID is overwritten from preferences a few lines later.
		ID=user.getID();
		System.out.println("ownerId"+ID);
		SharedPreferences sp = getActivity().getSharedPreferences("ykdl",
				getActivity().MODE_PRIVATE);
		ID=sp.getString("Id", "111");
		OwnerID=sp.getString("VillageID", "1234");//业主圈id
		openID=sp.getString("OpenID", "123");//业主openid
		// With every preference missing, the defaults give ID=1234&OwnerID=111&OID=123. The stored
		// VillageID goes into ID, and the stored Id goes into OwnerID.
		loadUrl="http://web.example/WebMicro/WebSite/Index.aspx?ID="+OwnerID+"&OwnerID="+ID+"&OID="+openID;
		// Loading dialog shown by onPageStarted, hidden by onPageFinished, and also cancelled by
		// handler case 1001.
		p_loading = new Dialog(getActivity(), R.style.new_circle_progress);
		p_loading.setContentView(R.layout.layout_progressbar_xxw);
		p_loading.setCancelable(true);
		//判断是否有网络
		if (NetWorkAvailable.isNetworkAvailable(getActivity())) {
			showWebView();
		} else {
			showImageView();
		}
		// Starts the asynchronous key chain; its response arrives later on the main thread, after
		// onCreateView has returned.
		getKeyJsonPost();
		getInfo();
      createView();//添加锁
		// Retry panel: reloads the page only if the network is back; otherwise the tap does
		// nothing.
		back_iv.setOnClickListener(new OnClickListener() {//无网络加载

			@Override
			public void onClick(View v) {

				if (NetWorkAvailable.isNetworkAvailable(getActivity())) {
					showWebView();
				}
			}
		});
		backBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Steps back one page and lowers num. When num reaches 0, the timer's next
						// tick hides this button.
						home_web.goBack();
						isload=true;
						num--;
					}
				});
		backBtn.setOnTouchListener(new OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								// Swaps the pressed and released images. Returning false lets the
								// click listener above still receive the tap.
								switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									backBtn.setBackgroundResource(R.drawable.left22);

									break;

								case MotionEvent.ACTION_UP:
									backBtn.setBackgroundResource(R.drawable.lift2);

									break;
								}
								return false;
							}
						});

		// One Timer thread runs all three tasks. They only post messages, because the views may be
		// changed only on the main thread, where the handler runs.
		timer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				Message msg = new Message();
				// Every 500 ms: num 0 sends 1 to hide the back button, and any other value sends 2
				// to show it.
				if (num == 0) {
					msg.what = 1;
					handler.sendMessage(msg);
				} else {
					msg.what = 2;
					handler.sendMessage(msg);
				}
			}
		};
		timer.schedule(task, 1000, 500);

		TimerTask task2 = new TimerTask() {
			public void run() {
				// Sends 3 every 500 ms for as long as WebActivity.isNo stays non-zero, so the
				// history reset repeats until that flag changes.
				if(WebActivity.isNo!=0){
					handler.sendEmptyMessage(3);
				}
			}
		};
		timer.schedule(task2, 1000, 500);

		TimerTask task3 = new TimerTask() {
			public void run() {
				// Polls every 100 ms. Handler case 4 clears IsSecdIn, so this message is sent
				// until the handler has run once.
				if(WebActivity.IsSecdIn && WebActivity.isNo==0){
					handler.sendEmptyMessage(4);
				}
			}
		};
		timer.schedule(task3, 1000, 100);
	
		
		
		return view;
	}
	
	
	private void createView() {
		// The floating button lives in the window manager, not in this fragment's layout, so
		// onDestroyView must remove it explicitly.
		floatView = new FloatView(this.getActivity());
		floatView.setOnClickListener(this);
		floatView.setImageResource(R.drawable.home11_button);
		windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		// The params object comes from the application, so the values written here change an
		// instance that is shared beyond this fragment.
		windowManagerParams = ((AppContext) getActivity().getApplication()).getWindowParams();
		// TYPE_PHONE places the button in a system-level window above other apps' windows.
		windowManagerParams.type = WindowManager.LayoutParams.TYPE_PHONE;  // 显示在应用程序窗口之上
		windowManagerParams.format = PixelFormat.RGBA_8888;
		// Not focusable, and touches outside the button pass through to the windows behind it.
		windowManagerParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;  
				
		windowManagerParams.gravity = Gravity.LEFT | Gravity.TOP;
		DisplayMetrics dm = getResources().getDisplayMetrics(); 	
		// 以屏幕左上角为原点，设置x、y初始值
		windowManagerParams.x = dm.widthPixels;//屏幕宽度
		windowManagerParams.y = 90;
		// 设置悬浮窗口长宽数据
		windowManagerParams.width = 120;
		windowManagerParams.height = 120;
		windowManager.addView(floatView, windowManagerParams);
	}
	
		 /**
		  * Callback to the host activity; la receives Lock and id receives a string, which both
		  * callers here pass empty.
		  */
		 public interface OnArticleSelectedListener {
		    public void onArticleSelected(int la,String id);
		  }
		 
		 
		 /**
		  * Linear search over the saved lock list. The first entry whose Number equals id_hex sets
		  * NumberKey to its CodeKey. With no match, NumberKey keeps its previous value.
		  */
		 public void setNumberKey(String id_hex){
			 List<UserLockView> list=UserUtils.getUserInfoResponse();
			 for(int i=0;i<list.size();i++){
				 if(id_hex.equals(list.get(i).getNumber())){
					 NumberKey=list.get(i).getCodeKey();
					 Log.e("qyu","NumberKey_before"+NumberKey);
					 break;
				 }
					 
			 }
			 
		 }
		 
		/**
		   * 读取本地保存的用户信息
		   */
		  private void getInfo() {
			    SharedPreferences  sp = getActivity().getSharedPreferences("ykdl",
						getActivity().MODE_PRIVATE);
			    // All values come from the "ykdl" preferences. Missing keys fall back to fixed
			    // defaults, except img, which falls back to null.
			    IsSnd=sp.getBoolean("IsSnd", false);
				count = sp.getString("count", "123");
				pwd = sp.getString("pwd", "123");
				String IdStr=sp.getString("Id","100");
				String nameStr =sp.getString("name", "游客");
				String imgStr = sp.getString("img", null);
				// A stored avatar is Base64 text. It is decoded to bytes, then to a Bitmap, and
				// rounded before being put on the user; with no image the user's bitmap is
				// cleared.
				if (imgStr != null && !imgStr.equals("")) {
					// 1.把Base64编码的字符串解码为byte[]
					byte[] bitArray = Base64.decode(imgStr, Base64.DEFAULT);
					// 2.把byte[]还原为图片
					Bitmap bitmap = BitmapFactory.decodeByteArray(bitArray, 0,
							bitArray.length);// 转成Bitmap
					Bitmap imgBitmap = Util.toRoundBitmap(getActivity(), bitmap);
					user.setBitmap(imgBitmap);
				} else {
					user.setBitmap(null);
				}
				
				
				user.setID(IdStr);
				user.setPhoneNum(count) ;
				// An empty or missing name falls back to the same guest label as the preference
				// default.
				if(nameStr!=null&&!nameStr.equals("")){
					user.setName(nameStr);

				}else{
					user.setName("游客");

				}
				
				user.setPwd(pwd);
				// Marks IsSnd true the first time this runs; the flag read above still holds the
				// old false value for this pass.
				if(!IsSnd){
					SharedPreferences  sp1 = getActivity().getSharedPreferences("ykdl",
							getActivity().MODE_PRIVATE);
					SharedPreferences.Editor editor1 = sp1.edit();
					editor1.putBoolean("IsSnd", true);		
					editor1.commit();
				}
			    
				
				   			
		  }
		
		  /**
		   * 登陆验证
		   */

		  private void login(String Phone,String Pass){
			  // Posts Phone, Pass and the stored OwnerID to SplashActivity.URL plus "Login".
			  // Failures are ignored.
			  AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put("Phone", Phone);
				params.put("Pass", Pass);
				params.put("OwnerID",ID);
				String URL = SplashActivity.URL + "Login";
				client.post(URL, params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						   String responses = new String(responseBody);
								if(responses!=null){
							// The reply wraps JSON in a string XML element. For a body such as
							// <string …>{"Code":"1","Msg":"ok","Model":{…}}</string>, the prefix
							// and closing tag are dropped and the text is cut before ,"Model".
							// That gives {"Code":"1","Msg":"ok", which is rewrapped as
							// {"data":[{"Code":"1","Msg":"ok"}]} for JsonTools.
							String[] Strs2 = responses.split("<string xmlns=\"http://tempuri.org/\">");
							String[] Strs3 = Strs2[1].replace("</string>", "").split(",\"Model\"");
							 String Jsonresponse = "{\"data\":["+Strs3[0] + "}]}";
							 JsonTools.getString("data", Jsonresponse, "Msg");
							 String code=JsonTools.getString("data", Jsonresponse, "Code");
							 // Any code other than "1" counts as an expired password. The app
							 // opens MainActivity, sends 1001 to close the loading dialog, and
							 // finishes this activity.
							 if(!code.equals("1")){
								 isPasswordTimeout=true;
								 Toast.makeText(getActivity(), "密码过期", Toast.LENGTH_LONG).show();
								 Intent intent = new Intent(getActivity(),
											MainActivity.class);
								 startActivity(intent);
								 handler.sendEmptyMessage(1001);
								 getActivity().finish();

							 }
								}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					}

				});
		  }
		
		  /**
		   * 显示无网络
		   */
		  private void showImageView() {
			    // Shows the retry panel in place of the page; also called when a page load fails.
			    back_iv.setVisibility(View.VISIBLE);
				home_web.setVisibility(View.GONE);
				

		}
		  /**
		   * 显示有网络
		   */
		  private  void showWebView() {
			    back_iv.setVisibility(View.GONE);
			    home_web.setVisibility(View.VISIBLE);
			    // JavaScript must be on, because the page uses alerts and file inputs handled
			    // below.
			    home_web.getSettings().setJavaScriptEnabled(true);
				home_web.setWebChromeClient(new WebChromeClient() {
					 @Override
					 public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				        // Replaces the page alert with a native dialog. confirm or cancel must be
				        // called so the page's alert call returns. Returning true tells the
				        // WebView the alert has been handled.
				        AlertDialog.Builder b2 = new AlertDialog.Builder(activity)
				                .setMessage(message).setPositiveButton("Ok",
				                new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog, int which) {
				                        result.confirm();
				                    }
				                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
				                    public void onCancel(DialogInterface dialog) {
				                        result.cancel();
				                    }
				                });
				        b2.setCancelable(true);
				        b2.create();
				        b2.show();
				        return true;
				    }
					// 网页请求选择文件时调用
					public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
					 
					 try{
					   // Keeps the callback and starts an image picker with request code 1, which
					   // onActivityResult matches.
					   mUploadMessage = uploadFile;
					   Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					   intent.addCategory(Intent.CATEGORY_OPENABLE);
					   intent.setType("image/*");
					   startActivityForResult(Intent.createChooser(intent, "完成操作需要使用"),1);
					   Toast.makeText(getActivity(), "开始上传文件", Toast.LENGTH_LONG).show();
					  }catch(Exception ew){
					   Toast.makeText(getActivity(), ew.getMessage(), Toast.LENGTH_LONG).show();
					  }
					 
					}
				});
				home_web.setWebViewClient(new WebViewClient() {

					
					/*
					 * 显示loading,开始解析网页时显示, 解析如果需要重新请求,则会重新调用shouldOverrideUrlLoading()
					 */
					@Override
					public void onPageStarted(WebView view, String url,
							Bitmap favicon) {
					
						// Shown only if not already visible, so redirects during one load do not
						// stack dialogs.
						if (!p_loading.isShowing()) {
							p_loading.show();
							
						}
					}

					public void onPageFinished(WebView webview, String url) {
						super.onPageFinished(webview, url);
						if (p_loading.isShowing()) {
							p_loading.cancel();
						}
					};

					/*
					 * 重写该函数,使WebView自己处理网页请求
					 */
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						// tel: links open the dialer and return true, so the WebView does not load
						// them. For example, "tel:123" becomes "123" and is rebuilt as "tel:123".
						// Other URLs return false so the WebView loads them itself, and each one
						// adds to num.
						boolean res = false;
						isload=true;
						// 电话链接交给系统拨号
						if (url.startsWith("tel:")) {
							res = true;

							url = url.replace("tel:", "");
							Intent intent = new Intent(Intent.ACTION_DIAL,
									Uri.parse("tel:" + url));
							startActivity(intent);
						} else {
							num++;
						}
						return res;
					}

					/*
					 * 网页加载异常或不可用
					 */
					@Override
					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						// Any load error switches to the retry panel.
						showImageView();
					}

				});
				home_web.loadUrl(loadUrl);
		}
		
		@Override
		public void onResume() {
			 super.onResume();
			
		
			
			// Registered here and unregistered in onPause, so shake detection runs only while the
			// fragment is resumed.
			if (sensorManager != null) {// 注册监听器
				sensorManager.registerListener(sensorEventListener, sensorManager
						.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_NORMAL);
			}

		}
		
         /**
          * 传感器 反馈
          */
		private SensorEventListener sensorEventListener = new SensorEventListener() {

			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			public void onSensorChanged(SensorEvent event) {
				float[] values = event.values;
				float ax = values[0];
				float ay = values[1];
				float az = values[2];
				// Each axis is checked on its own in m/s². At rest, gravity gives about 9.8 on one
				// axis, so only a sharp shake crosses 19; for example ax = -21 gives 21 > 19.
				int medumValue = 19;
				if (Math.abs(ax) > medumValue || Math.abs(ay) > medumValue
						|| Math.abs(az) > medumValue) {
					vibrator.vibrate(200);
					Message msg = new Message();
					msg.what = SENSOR_SHAKE;
					// After a 200 ms vibration, the shake is passed to the host with the current
					// Lock value.
					mListener.onArticleSelected(Lock,"");

				}
			}

		};
		
		@Override
		public void onPause() {
			super.onPause();
			sensorManager.unregisterListener(sensorEventListener);// onResume 时重新注册
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// Tear-down of what onCreateView set up: the overlay window, the stored device data,
			// the sensor listener, all three timer tasks and the SoundPool.
			windowManager.removeView(floatView);//home销毁移除锁标志
			UserUtils.deleteDeviceInfo();//核心资源销毁
			sensorManager.unregisterListener(sensorEventListener);
			timer.cancel();
			sp.release();
		}
		

		
		/**
		 * 各种数据，网络初始化
		 */
		private void init() {
			 // Creates the services and view references that onCreateView and the listeners need,
			 // using the static activity set in onAttach.
			 ISFIRST_CONNECTING = true;
			 gson = new Gson();
			 sensorManager = (SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE);
			 vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
			 requestQueue = Volley.newRequestQueue(activity);
			 titleName = (TextView) view.findViewById(R.id.txv_title);
			 titleName.setText("首页");
			 backBtn = (Button) view.findViewById(R.id.add_imgbtn_left);
			 open_lock=(ImageView)view.findViewById(R.id.open_lock);
			 home_web = (WebView) view.findViewById(R.id.home_web);
			 back_iv = (LinearLayout) view.findViewById(R.id.back_iv);
			 inflater = activity.getLayoutInflater(); 
			 // The lock dialog and the "opening door" progress dialog are built once here and
			 // reused.
			 layout=inflater.inflate(R.layout.dialog_list,(ViewGroup)view.findViewById(R.id.dialog_list));
			 lockdialog = new AlertDialog.Builder(activity).setView(layout).create();
			 dialog=new CustomProgressDialog(activity, "正在开门中", R.anim.frame);
			 // Up to 10 streams on the system audio stream; music keeps the sample ID returned by
			 // load.
			 sp = new SoundPool(10, AudioManager.STREAM_SYSTEM , 5); 
			 music = sp.load(activity, R.raw.voice_open, 1);
		}

		/**
		 * Posts ownerId from UserUtils.getID. The answer's Code picks the outcome: 1 no such
		 * owner, 2 no keys, 3 keys returned, 99 data error.
		 */
		private void getKeyJsonPost() {
			Log.e("fff", "in_getkeypost");
			StringRequest postRequest = new StringRequest(Request.Method.POST,
					SplashActivity.URL + "GetKeysByOwnerId",
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							Log.v("zwf2", response);
							String[] strs = response
									.split("<string xmlns=\"http://tempuri.org/\">");
							// Takes the text after the last opening string tag; if the tag is
							// absent, the whole response is parsed as JSON.
							String result = strs[strs.length - 1].replace("</string>", "");
							System.out.println(result);

							// A new list is made for every response, so keys are not duplicated
							// across calls.
							list_key = new ArrayList<KeyIDBean>();
							try {
								JSONObject jsonObject = new JSONObject(result);
								int code = Integer.parseInt(jsonObject.getString("Code"));
								switch (code) {
								case 1:
									// 该业主不存在
									System.out.println("该业主不存在");
									break;
								case 2:
									// 未拥有钥匙
									Toast.makeText(
											activity.getApplicationContext(),
											"您暂未拥有钥匙", Toast.LENGTH_LONG).show();
									break;
								case 3:
									// For each key, its expiry is saved under its KeyID. The whole
									// list is then saved as JSON, and getKey reads it back.
									JSONArray d_list = jsonObject
											.getJSONArray("Keys");
									for (int i = 0; i < d_list.length(); i++) {
										JSONObject d_info = d_list
												.getJSONObject(i);
										UserUtils.saveKey(
												d_info.getString("KeyID"),
												d_info.getString("KeyExpireTime"));
										list_key.add(new KeyIDBean(d_info
												.getString("KeyID"), d_info
												.getString("KeyExpireTime")));
									}
									System.out.println("list_key.size"
											+ list_key.size());
									UserUtils.saveKeyIDBean(gson
											.toJson(list_key));
									// Must follow saveKeyIDBean, because getKey builds its request
									// from the saved list and not from list_key.
									getKey();
									break;
								case 99:
									// 数据异常
									System.out.println("数据异常");
									break;
								default:
									break;
								}

							} catch (JSONException e) {
								Log.e("fff", "catch erro");
								e.printStackTrace();
							}
						}

					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// On a network error nothing is overwritten, so previously saved keys
							// stay in use.
							Toast.makeText(activity.getApplicationContext(),
									"网络不稳定！显示已保存的钥匙库1", Toast.LENGTH_LONG).show();
						}
					}) {

				@Override
				protected Map<String, String> getParams() {
					// Volley calls this to build the POST form body.
					Map<String, String> params = new HashMap<String, String>();
					Log.e("zwf", UserUtils.getID());
					params.put("ownerId", UserUtils.getID());
					return params;
				}

			};
			requestQueue.add(postRequest);

		}
		
		public void getKey(){
			Log.e("fff", "in_getkey aa");
			// This local ID shadows the field, so the owner ID read in onCreateView is not
			// touched.
			String ID="";
			List<KeyIDBean> list=UserUtils.getKeyIDBean();
			 if(list!=null){
				 for(int i=0;i<list.size();i++){
					 // Joins the code IDs with commas and no trailing comma; for IDs 5, 7 and 9
					 // the result is "5,7,9". With no saved list, no request is made.
					 if(i==list.size()-1){
						 ID=ID+list.get(i).getCodeId();
					 }else {
						 ID=ID+list.get(i).getCodeId()+",";
					}
					 
				 }
				 String url=getKeyUrl+"?codeIds="+ID;
				 Log.e("fff", url);
				 System.out.println(url);
				 StringRequest postRequest = new StringRequest(Request.Method.GET, url,	new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								System.out.println("in_rrr");
								List<UserLockView> listUserLock=new ArrayList<UserLockView>();
								System.out.println(response);
								try {
									JSONObject jsonObject = new JSONObject(response);
									// Only a true Result saves anything. Each Data entry becomes a
									// UserLockView whose expiry is looked up by its Id in the
									// values saved by getKeyJsonPost. The whole list is then
									// stored, replacing the previous one.
									Boolean flag=jsonObject.getBoolean("Result");
									if(flag){
										System.out.println("in_rrr");
										JSONArray d_list = jsonObject.getJSONArray("Data");
										for(int i=0;i<d_list.length();i++){
											JSONObject d_info = d_list.getJSONObject(i);
											listUserLock.add(new UserLockView(d_info.getInt("Id"), d_info.getString("CodeKey"),d_info.getString("Number"),
													d_info.getString("Address"),UserUtils.getKeyExpireTime(String.valueOf(d_info.getInt("Id")))));
										}
									
										System.out.println("svae_before"+listUserLock.size());
										UserUtils.saveUserInfo(gson.toJson(listUserLock));
										System.out.println("in____key");
									}
									 Log.e("fff", "in_getkey");
										
								} catch (JSONException e) {
									e.printStackTrace();
									System.out.println("cat_erro");
								}

							}

						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								Log.v("zzz", "erro");
								Toast.makeText(activity.getApplicationContext(), "网络不稳定！显示已保存的钥匙库2", Toast.LENGTH_LONG).show();
							}
						}) {
				};
				requestQueue.add(postRequest);
				
			 }

		}

		/**
		 * Runs on the main thread and handles the timer messages and 1001 from login.
		 */
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					backBtn.setVisibility(View.GONE);
					break;
				case 2:
					backBtn.setVisibility(View.VISIBLE);
					break;
				case 1001:// 过期去登录界面
					if (p_loading.isShowing()) {
						isload = true;
						p_loading.cancel();
					}
					break;
					
				case 3:
					if (home_web.canGoBack()) {
						// Jumps straight to the first history entry: with current index 3, the
						// step is -3, which lands on entry 0. num is then reset so the back button
						// hides.
						home_web.goBackOrForward(-home_web.copyBackForwardList().getCurrentIndex());
					}
					num = 0;
					isload = true;
					break;
				case 4:
					if (home_web.canGoBack()) {
						home_web.goBackOrForward(-home_web.copyBackForwardList().getCurrentIndex());
					}
					num = 0;
					isload = true;
					// Clearing the flag stops task3 from sending 4 again.
					WebActivity.IsSecdIn=false;
					break;
				}
			};
		};
		
		/*============================版本更新功能=================================*/
		private String mVersion;
		/**
		 * Reads versionName from the installed package and returns fixed text if the package
		 * cannot be found.
		 */
		private String getVersion(){
			try {
				// 获取包管理器
				PackageManager pm = getActivity().getPackageManager();
				// 获取包管理器中的包的信息，传0是获取基本信息
				PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(), 0);		
				// 获取版本号
				return pi.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}		
			return "版本号未知";
		}
		public void checkVersion(){
	        // Any difference from SplashActivity.version, older or newer, triggers the prompt;
	        // "更新" starts UpdateService with the app name as titleId.
	        if (SplashActivity.version!=null && !SplashActivity.version.equals(mVersion)){
	        	 AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
	        	 alert.setTitle("软件升级")
	        	      .setMessage("发现新版本,建议立即更新使用.")
	        	      .setPositiveButton("更新", new DialogInterface.OnClickListener() {
	        	          public void onClick(DialogInterface dialog, int which) {
	        	              Intent updateIntent = new Intent(getActivity(), UpdateService.class);  
	        	              updateIntent.putExtra("titleId", R.string.app_name);
	        	              getActivity().startService(updateIntent);
	        	          }
	        	      })
	        	      .setNegativeButton("取消", new DialogInterface.OnClickListener() {
	        	          public void onClick(DialogInterface dialog, int which) {
	        	              dialog.dismiss();
	        	          }
	        	       });
	        	 alert.create().show();
	    }
		}




		  @Override
			public void onActivityResult(int requestCode,int resultCode , Intent data) {
			  try {
			    // Request code 1 comes from openFileChooser. When the picker was cancelled, the
			    // page is answered with null and the callback is cleared, so the later branch is
			    // skipped.
			    if (requestCode == 1) {
			    if (data == null && mUploadMessage != null) {// 取消了选择，也要回复网页
			    	mUploadMessage.onReceiveValue(null);
			    	mUploadMessage = null;
			    }
			    Uri returndata = data == null ? null : data.getData();
			    if (mUploadMessage != null) {
				     //获取 Android路径
					String filePath = "file://"+ FileUtils.getPath(activity.getBaseContext(), returndata);
					Uri newUri = Uri.parse(filePath);
			    	mUploadMessage.onReceiveValue(newUri);
		        mUploadMessage = null;
			   super.onActivityResult(requestCode, resultCode, data);
		       }
			    }
			  }catch (Exception ex){
				  
			  Toast.makeText(activity,ex.getMessage(),Toast.LENGTH_SHORT).show();
			  Log.e("TTT",String.valueOf(ex.getMessage()));
			  }
			    
			 
			  
			}
		
		@Override
		public void onClick(View v) {
			// Tapping the floating button sends the same message to the host as a shake.
			mListener.onArticleSelected(Lock,"");
			
		}
}
