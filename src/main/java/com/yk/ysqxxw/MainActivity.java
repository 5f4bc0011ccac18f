/*
 * Drives a phone-number login screen: once eleven digits are typed, the owner records for that
 * phone are fetched and listed in a spinner, and the chosen record decides whether the screen asks
 * for an SMS code and password to authenticate or only a password to log in. The confirm button
 * branches on its own current label, so that text acts as the screen's state. Authentication runs
 * checkInfo on a worker thread and reports back through handler, which on success calls login. A
 * successful login saves the account to the "ykdl" preferences, which initSetInfo reads back on
 * the next start, then opens WebActivity. ID, VillageID and RoomNo are set by the spinner callback
 * and read by login and checkInfo, so a selection is expected before either runs.
 */
package com.yk.ysqxxw;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.Base64;
import com.loopj.android.http.RequestParams;
import com.yk.ysqxxw.domain.UserInfo;
import com.yk.ysqxxw.domain.UserNameInfo;
import com.yk.ysqxxw.tools.FastJsonTools;
import com.yk.ysqxxw.tools.HttpUtil;
import com.yk.ysqxxw.tools.JsonTools;
import com.yk.ysqxxw.tools.MyTimer;
import com.yk.ysqxxw.tools.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener {

	private EditText mPhoneEditText;
	private EditText mCodeEditText;
	private EditText mPwEditText;
	private Button mSendButton;
	private Button mCheakButton;

	private String mPhone;
	private String mCode;
	private String mPwd;
	/**
	 * The progress dialog of the most recent request; every callback cancels whatever pd holds
	 * when it runs.
	 */
	private Dialog pd;
	private TextView mRepassTextView;

	/**
	 * Community ID of the selected record; passed to WebActivity under the key "OwnerID" and saved
	 * as "VillageID".
	 */
	private String VillageID;
	private String RoomNo;
	String allRoomNo;
	private ImageView main_img;
	private ArrayAdapter<String> adapter;
	private Spinner mSpinner1;
	private Bitmap avatar;
	private String mVersion;
	/**
	 * ID of the selected record, posted as OwnerID by login and checkInfo.
	 */
	private String ID;
	/**
	 * Also the selected record's ID, set on every selection; login copies it into the UserNameInfo
	 * singleton.
	 */
	private String Id1;
	private String name;
	private String img;
	private String quit;
	private String CommunityCode;
	private String OpenID;
	private String IsAuth;
	private String ParentID;
	private String count;
	private String pwd;
	/**
	 * Singleton shared beyond this activity; it receives the selected avatar, the name and the ID.
	 */
	private UserNameInfo user = UserNameInfo.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Intent intent = getIntent();
		quit = intent.getStringExtra("quit");
		// initView must run first, since initSetInfo writes into the edit texts it looks up.
		initView();
		initSetInfo();
	}

	private void initSetInfo() {

		SharedPreferences perf = getSharedPreferences("ykdl", Context.MODE_PRIVATE);
		String count = perf.getString("count", "123");
		String pwd = perf.getString("pwd", "123");
		// "123" is the default for a missing key, so the saved pair is copied unless both keys are
		// missing or both hold "123". Setting the phone text fires the watcher, so a saved
		// 11-digit number starts getuserlistInfo at once.
		if (!(count.equals("123")) || !(pwd.equals("123"))) {
			mPhoneEditText.setText(count);
			mPwEditText.setText(pwd);
		}
	}

	private void initView() {

		mPhoneEditText = (EditText) findViewById(R.id.et_phone);
		mCodeEditText = (EditText) findViewById(R.id.et_code);
		mPwEditText = (EditText) findViewById(R.id.et_password);
		mSendButton = (Button) findViewById(R.id.btn_get_code);
		mCheakButton = (Button) findViewById(R.id.bt_check);
		main_img = (ImageView) findViewById(R.id.main_img);
		mSpinner1 = (Spinner) findViewById(R.id.sp_1);
		mRepassTextView = (TextView) findViewById(R.id.tv_repass);
		// Starts empty; getuserlistInfo fills it and attaches it to the spinner.
		adapter = new ArrayAdapter<String>(MainActivity.this,
				android.R.layout.simple_spinner_item);
		// 获取验证码
		mSendButton.setOnClickListener(this);
		// 确认
		mCheakButton.setOnClickListener(this);
		// 重新认证
		mRepassTextView.setOnClickListener(this);
		mPhoneEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on every edit; exactly 11 characters starts a lookup, so deleting and
				// retyping the last digit repeats the request.
				if (mPhoneEditText.getText().length() == 11) {
					mPhone = mPhoneEditText.getText().toString().trim();
					getuserlistInfo(mPhone);

				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mSpinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position indexes userInfos, which matches the adapter because getuserlistInfo
				// adds one entry per record in the same order.
				allRoomNo = userInfos.get(position).getAllRoomNo();
				Id1 = userInfos.get(position).getID();
				name = userInfos.get(position).getName();
				img = userInfos.get(position).getUser_img();
				String userImg = userInfos.get(position).getUser_img();
				if (userImg == null) {
					userImg = "";
				}
				if (!(userImg.equals(""))) {
					// The image is Base64 text, decoded to bytes, then to a bitmap, then rounded
					// and shown via message 2; a null or empty image shows the default drawable
					// via message 3.
					byte[] bytes = Base64.decode(userImg, Base64.DEFAULT);
					Bitmap resizeBmp = BitmapFactory.decodeByteArray(bytes, 0,
							bytes.length);
					avatar = Util.toRoundBitmap(MainActivity.this, resizeBmp);
					user.setBitmap(avatar);
					handler.sendEmptyMessage(2);
				} else {
					user.setBitmap(null);
					handler.sendEmptyMessage(3);
				}
				// An empty AppPass selects the authentication path: the code row is shown and the
				// label routes the confirm button to checkInfo. Otherwise the code row is hidden
				// and the button logs in. Only the first branch stores ID in the singleton.
				if (userInfos.get(position).getAppPass().equals("")) {

					mSendButton.setVisibility(View.VISIBLE);
					mCodeEditText.setVisibility(View.VISIBLE);

					VillageID = userInfos.get(position).getCommunityID();
					RoomNo = userInfos.get(position).getAllRoomNo();
					ID = userInfos.get(position).getID();
					user.setID(ID);
					mCheakButton.setText("认证");

					System.out.println(VillageID + "   " + RoomNo);
				}else{
					mSendButton.setVisibility(View.GONE);
					mCodeEditText.setVisibility(View.GONE);
					ID = userInfos.get(position).getID();
					VillageID = userInfos.get(position).getCommunityID();
					RoomNo = userInfos.get(position).getAllRoomNo();
					mCheakButton.setText("登录");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * 发送手机短信验证码
	 * 
	 * @param Phone
	 */
	public void getyzm(String Phone) {

		// The user may dismiss this dialog; the callbacks cancel it when the response arrives.
		pd = new Dialog(MainActivity.this, R.style.new_circle_progress);
		pd.setContentView(R.layout.layout_progressbar);
		pd.setCancelable(true);
		pd.show();
		// 获取验证码
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("Phone", Phone);
		String url = SplashActivity.URL + "SmsSend";

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				// The reply is only printed and no outcome is checked.
				String info = new String(response);
				if (info != null) {
					System.out.println(info);
				}

				pd.cancel();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				Toast.makeText(MainActivity.this, "网络似乎有些不给力~", Toast.LENGTH_SHORT).show();
				pd.cancel();
			}
		});

	}

	/**
	 * 登陆
	 * 
	 * @param Phone
	 * @param Pass
	 */
	public void login(final String Phone, final String Pass) {

		pd = new Dialog(MainActivity.this, R.style.new_circle_progress);
		pd.setContentView(R.layout.layout_progressbar);
		pd.setCancelable(true);
		pd.show();
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("Phone", Phone);
		params.put("Pass", Pass);
		// ID comes from the last spinner selection.
		params.put("OwnerID",ID);
		String url = SplashActivity.URL + "Login";

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				String info = new String(response);
				if (info != null) {
					System.out.println(info);
					// The JSON payload arrives wrapped in an XML string element; splitting on the
					// opening tag and dropping the closing tag leaves the JSON text, and reading
					// split2[1] expects the tag to be present.
					String split = "<string xmlns=\"http://tempuri.org/\">";
					String[] split2 = info.split(split);
					String replace = split2[1].replace("</string>", "");

					// Everything before ,"Model" is the Code/Msg part; wrapping it as a
					// one-element array lets JsonTools read it. For example
					// {"Code":"1","Msg":"ok","Model":[...]} becomes
					// {"data":[{"Code":"1","Msg":"ok"}]}.
					split = ",\"Model\"";
					String[] split3 = replace.split(split);
					String data = "{\"data\":[" + split3[0] + "}]}";
					String msg = JsonTools.getString("data", data, "Msg");

					String jsonString = JsonTools
							.getString("data", data, "Code");

					try {
						// The full text is parsed again to read the Model array; with several
						// entries the fields keep the last one's values. A parse failure is only
						// logged, and the outcome still follows Code.
						JSONObject job = new JSONObject(replace);
						JSONArray jre = job.getJSONArray("Model");
						for (int i = 0; i < jre.length(); i++) {
							JSONObject object = jre.getJSONObject(i);
							CommunityCode = object.getString("CommunityCode");
							OpenID = object.getString("OpenID");
							IsAuth = object.getString("IsAuth");
							ParentID = object.getString("ParentID");
							System.out.println(ParentID);
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					// Code "1" is success; anything else only shows Msg.
					if (jsonString.equals("1")) {
						Intent intent = new Intent(MainActivity.this,
								WebActivity.class);
						intent.putExtra("id", ID);
						intent.putExtra("OwnerID", VillageID);
						// WebActivity gets the owner ID as "id" and the community ID under
						// "OwnerID".
						startActivity(intent);

						MainActivity.this.finish();

						// finish() does not stop this callback, so the preferences are still
						// written; count and pwd are what initSetInfo reloads next time.
						SharedPreferences perf = getSharedPreferences("ykdl",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = perf.edit();
						edit.putString("Id", ID);
						edit.putString("VillageID", VillageID);
						edit.putBoolean("IsSnd", false);

						edit.putString("count", Phone);
						edit.putString("pwd", Pass);
						edit.putString("name", name);
						user.setName(name + "");
						// The singleton gets Id1, the ID of the last selected record.
						user.setID(Id1);
						edit.putString("img", img);
						edit.putString("CommunityCode", CommunityCode);

						edit.putString("OpenID", OpenID);

						edit.putString("IsAuth", IsAuth);

						edit.putString("ParentID", ParentID);
						edit.putString("IsXG", "false");

						edit.commit();
						userInfos.clear();
						Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
					}
				}
				pd.cancel();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				Toast.makeText(MainActivity.this, "网络似乎有些不给力~", Toast.LENGTH_SHORT).show();
				pd.cancel();
			}
		});

	}

	/**
	 * 注册
	 * 
	 * @param Phone
	 * @param Yzm
	 * @param Pass
	 */
	private void checkInfo(String Phone, String Yzm, String Pass) {
        // Runs on the worker thread started in onClick and blocks in HttpUtil, so all UI work goes
        // through handler: 98 opens a non-cancelable dialog and 99 closes it.
        handler.sendEmptyMessage(98);
		Map<String, String> params = new HashMap<String, String>();
		String requestUrl = SplashActivity.URL + "Authentication";
		params.put("Phone", Phone);
		params.put("OwnerID", ID);
		params.put("Yzm", Yzm);
		params.put("Pass", Pass);
		System.out.println(Phone + "  " + Yzm);
		try {
			String result = HttpUtil.sendPostRequest(params, requestUrl);

            // 99 is sent before parsing so the dialog closes even if the reply cannot be read; the
            // catch block sends it again.
            handler.sendEmptyMessage(99);

			System.out.println(result);

			String spit = "<string xmlns=\"http://tempuri.org/\">";
			String[] split = result.split(spit);
			String json = split[1].replace("</string>", "");
			JSONObject job = new JSONObject(json);

			int code = job.getInt("Code");
			String msg = job.getString("Msg");
			Message message = new Message();
			// Code 1 becomes message 1, which logs in with the same phone and password; any other
			// code shows Msg through message 100.
			message.what = code == 1 ? 1 : 100;// 100：认证失败，显示Msg
			message.obj = msg;
			handler.sendMessage(message);

		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(99);
			// Any failure, network or parsing, ends with the generic network toast.
			handler.obtainMessage(100, "网络似乎有些不给力~").sendToTarget();
		}
	}

	/**
	 * Created with the looper of the thread that builds the activity, so handleMessage runs on the
	 * main thread; it is the only path by which checkInfo's worker thread reaches the views.
	 * Codes: 1 authenticated, 2 show avatar, 3 default avatar, 98 and 99 open and close the
	 * dialog, 100 toasts msg.obj.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			if (msg.what == 1) {
				String str = (String) msg.obj;
				mSendButton.setVisibility(View.GONE);
				mCodeEditText.setVisibility(View.GONE);
				mCheakButton.setText("登录");
				// mPhone and mPwd hold the values read when the confirm button was pressed.
				login(mPhone, mPwd);
				Toast.makeText(MainActivity.this, str, Toast.LENGTH_LONG).show();
			}else if(msg.what== 2){
				// avatar was set in the spinner callback before message 2 was sent.
				main_img.setImageBitmap(avatar);
			}else if(msg.what==3){
				main_img.setImageResource(R.drawable.touxiang_zc);
				
			}else if(msg.what==98){
				pd = new Dialog(MainActivity.this, R.style.new_circle_progress);
				pd.setContentView(R.layout.layout_progressbar);
				pd.setCancelable(false);
				pd.show();
			}else if(msg.what==99){
				pd.cancel();
			}else if(msg.what==100){
				Toast.makeText(MainActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
			}
		};
	};

	private String code;
	/**
	 * Owner records from the last lookup; each response replaces the list and the spinner position
	 * indexes it.
	 */
	private List<UserInfo> userInfos = new ArrayList<UserInfo>();

	/**
	 * 获取户主信息
	 * 
	 * @param Phone
	 */
	public void getuserlistInfo(String Phone) {

		pd = new Dialog(MainActivity.this, R.style.new_circle_progress);
		pd.setContentView(R.layout.layout_progressbar);
		pd.setCancelable(false);
		pd.show();
		// The list and the adapter are both emptied before the request so entries from a previous
		// number are dropped.
		userInfos.clear();
		adapter.clear();

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("phone", Phone);
		String url = SplashActivity.URL + "GetOwnerByPhone";

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				String info = new String(response);
				if (info != null) {
					String split = "<string xmlns=\"http://tempuri.org/\">";
					String[] split2 = info.split(split);
					String replace = split2[1].replace("</string>", "");
					// Removes the leading {"Code":" and cuts at the first "," to take the code
					// value; for example {"Code":"1","List":[...]} gives "1".
					String replace2 = replace.replace("{\"Code\":\"", "");
					split = "\",\"";
					split2 = replace2.split(split);
					code = split2[0];
					System.out.println(replace);
					// The List array is parsed into UserInfo objects, and this new list replaces
					// the field.
					userInfos = FastJsonTools.getInfos2(replace,
							UserInfo.class, "List");
					if (userInfos.size() > 0) {
						// The password field and the re-authenticate link appear only when at
						// least one record exists.
						mPwEditText.setVisibility(View.VISIBLE);
						mRepassTextView.setVisibility(View.VISIBLE);
						System.out.println(userInfos.get(0).toString());
						for (int i = 0; i < userInfos.size(); i++) {
							adapter.add(userInfos.get(i).getCommunityName()
									+ "    " + userInfos.get(i).getAllRoomNo());
						}
						mSpinner1.setAdapter(adapter);
					} else if (userInfos.size() == 0) {
						Toast.makeText(MainActivity.this, "无此账号信息", Toast.LENGTH_LONG).show();
					}
				}
				pd.cancel();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				Toast.makeText(MainActivity.this, "网络似乎有些不给力~", Toast.LENGTH_SHORT).show();
				pd.cancel();
			}

		});
	}

	/**
	 * 业主注册第一次验证手机号码，进入下一步
	 * 
	 * @param phone
	 *            手机号
	 * @param yzm
	 *            短信验证码
	 */
	private void phoneVerifiction(final String phone, final String yzm) {

		pd = new Dialog(MainActivity.this, R.style.new_circle_progress);
		pd.setContentView(R.layout.layout_progressbar);
		pd.setCancelable(false);
		pd.show();
		String Url = SplashActivity.URL + "PhoneVerification";
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("Phone", phone);
		params.put("yzm", yzm);
		client.post(Url, params,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				String info = new String(response);
				String spit = "<string xmlns=\"http://tempuri.org/\">";
				String[] split2 = info.split(spit);
				// Same unwrapping as in login: text between the XML string tags is the JSON.
				info = split2[1].replace("</string>", "");
				System.out.println(info);

				try {
					JSONObject job = new JSONObject(info);
					String status = job.getString("Status");
					String msg = job.getString("Msg");
					String str = status + msg;
					System.out.println(str);
					// Status is compared with the string "True"; on success the phone number goes
					// to YKAuthenticationActivity and this screen closes.
					if (status.equals("True")) {
						Intent it = new Intent(MainActivity.this,
								YKAuthenticationActivity.class);
						it.putExtra("phone", phone);
						startActivity(it);
						MainActivity.this.finish();
					} else {
						Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					// A parse failure is only logged; the dialog still closes below.
					e.printStackTrace();
				}
				pd.cancel();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] errorResponse, Throwable e) {
				Toast.makeText(MainActivity.this, "网络似乎有些不给力~", Toast.LENGTH_SHORT).show();
				pd.cancel();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 获取验证码
		case R.id.btn_get_code:
			mPhone = mPhoneEditText.getText().toString().trim();
			getyzm(mPhone);
			// 计时器（90秒）
			MyTimer myTimer = new MyTimer(this, 90000, 1000, mSendButton);
			myTimer.start();
			break;
		// 重新认证
		case R.id.tv_repass:

			// Reopens the code row for the current record; the label set here routes the next
			// confirm press to checkInfo.
			mSendButton.setVisibility(View.VISIBLE);
			mCodeEditText.setVisibility(View.VISIBLE);
			mCheakButton.setText("重新认证");

			break;
		// 确认按钮
		case R.id.bt_check:
			mPhone = mPhoneEditText.getText().toString().trim();
			mCode = mCodeEditText.getText().toString().trim();
			mPwd = mPwEditText.getText().toString().trim();
			// The button text chooses the action: the authenticate and re-authenticate labels need
			// code and password and run checkInfo; the login label needs phone and password; the
			// next-step label needs phone and code.
			if (mCheakButton.getText().toString().equals("认证") || mCheakButton.getText().toString().equals("重新认证")) {
				// 手机短信验证码与确认密码不能为空
				if (TextUtils.isEmpty(mCode) == false
						&& TextUtils.isEmpty(mPwd) == false) {
					System.out.println("VillageID="+VillageID+"  RoomNo="+RoomNo+"  mPhone="+mPhone+"  mCode="+mCode);
					// A separate thread because checkInfo blocks on HttpUtil; results return
					// through handler.
					new Thread(new Runnable() {

						@Override
						public void run() {
							checkInfo(mPhone, mCode, mPwd);
						}
					}).start();
				} else {
					Toast.makeText(this, "不能为空", Toast.LENGTH_SHORT).show();
				}
			} else {
				if (mCheakButton.getText().toString().equals("登录")) {

					if (TextUtils.isEmpty(mPhone) == false
							&& TextUtils.isEmpty(mPwd) == false) {
						login(mPhone, mPwd);
					} else {
						Toast.makeText(this, "不能为空", Toast.LENGTH_SHORT).show();
					}
				} else {
					if (mCheakButton.getText().toString().equals("下一步")) {
						if (TextUtils.isEmpty(mPhone) == false
								&& TextUtils.isEmpty(mCode) == false) {
							phoneVerifiction(mPhone, mCode);
							
						} else {
							Toast.makeText(this, "不能为空", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
			break;
		}
	}
}
