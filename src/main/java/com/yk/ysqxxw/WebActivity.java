/*
 * Hosts the main screen as a four-tab container: each tab click swaps one of four fragments inside
 * R.id.content and recolours the tab bar. On creation it loads an unlock sound, starts LockHelper,
 * and binds the JPush registration ID to the phone number stored under "count", both on the server
 * and as the local alias. The selected tab index is kept in UserNameInfo, so a recreated activity
 * reopens the last tab. Lock results come back through OnLockResulte, and fragment requests come
 * in through onArticleSelected. The static isNo and IsSecdIn expose the current tab, and whether
 * it was tapped again, to other classes.
 */
package com.yk.ysqxxw;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.tallavik.zwf.lock.LockHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.yk.ysqxxw.domain.UserNameInfo;
import com.yk.ysqxxw.tools.AppUtils;

import java.util.Set;

import org.apache.http.Header;

public class WebActivity extends FragmentActivity implements View.OnClickListener,
		HomeFragment.OnArticleSelectedListener, LockHelper.LockResulteListener {
	private ImageView home_iv,shequ_iv,shop_iv,user_iv;
	private LinearLayout home_tab,shequ_tab,shop_tab,user_tab;
	private LinearLayout layout;
	private Fragment homeTab,shequTab,userTab,shopTab,gouwuTab;
	private WebView webView;
	/**
	 * Time in milliseconds of the last back press that showed the exit prompt; 0 means the first
	 * press always shows it.
	 */
	private long firstTime=0;
	private Button backButton;
	private TextView titleTextView;
	private SoundPool sp;
	private int music;
    private String count,OwnerID,RegistrationId,phone, id,pwd;
    private Boolean IsSnd;
    private TextView tv_home,tv_shequ,tv_life,tv_mine;
    private UserNameInfo user = UserNameInfo.getInstance();
	private AppUtils app = AppUtils.getInstance();
	public  static int isNo =0;
	public static boolean IsSecdIn = false;
	public static int isFirstIn = 0; // 标记是否第一次进入主界面
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		sp=new SoundPool(10, AudioManager.STREAM_SYSTEM,5);
	 	music=sp.load(this, R.raw.voice_open, 1);
	 	lockHelper = new LockHelper(this);
		lockHelper.service_init();

		RegistrationId = JPushInterface.getRegistrationID(this);
        // This local SharedPreferences named sp shadows the SoundPool field sp for the rest of
        // onCreate, so the sound is loaded before it.
        SharedPreferences sp = getSharedPreferences("ykdl", MODE_PRIVATE);
        // If no number was stored, phone is null, and sendJPsh and setAlias receive null.
        phone=sp.getString("count", null);//获取手机号码
		app.addActivity(this); // 添加进集合，可以一次关闭所有的activity
		sendJPsh();
        //设置别名为手机号,用于单播
        JPushInterface.setAlias(this,phone, new TagAliasCallback() {

            @Override
            public void gotResult(int responseCode, String alias, Set<String> tags) {
            	Log.e("TGA", phone+":"+responseCode);
            }
        });
        // initViews must run before resetImgs and select, because both dereference the tab views
        // it looks up.
        isFirstIn = 1;
		initViews();
		initEvents();
		resetImgs();
		select(user.getI());
	}
	/*JPush推送设置Alias
	根据注册ID绑定到手机号别名上*/

	private void sendJPsh(){
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("RegistrationId", RegistrationId);
		params.put("PhoneNumber", phone);
		// Only this concatenated query string reaches the server; a null phone becomes the text
		// "null" in it.
		String URL ="http://jpush.example/api/JPushManage/UpdateDeviceAlias?&RegistrationId="
				+RegistrationId+"&PhoneNumber="+phone;

		Log.e("TGA",URL);
		client.get(URL,new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				String body = new String(responseBody);
				System.out.println(body); // body 是访问成功后返回的消息
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
			}
		});

	}

	/**
	 * Hides every existing fragment, then adds the chosen one on first use or shows it again, so
	 * fragments 0 to 2 keep their state across switches. Only the chosen tab is highlighted here,
	 * so callers run resetImgs first. An index outside 0 to 3 commits a transaction that only
	 * hides.
	 */
	private void select(int i) {
		FragmentManager fm=getSupportFragmentManager();
		FragmentTransaction ts=fm.beginTransaction();
		hideFragment(ts);
		switch (i) {
		case 0:
			if (homeTab==null){
				homeTab = new HomeFragment();
				ts.add(R.id.content,homeTab);
			}else {
				ts.show(homeTab);
			}
			isNo = 0;

			tv_home.setTextColor(Color.YELLOW);
			home_iv.setImageResource(R.drawable.home);
			break;
		case 1:
			if (shequTab==null){
				shequTab = new ShequFragment();
				ts.add(R.id.content,shequTab);
			}else {
				ts.show(shequTab);
			}
			isNo = 1;
			tv_shequ.setTextColor(Color.YELLOW);
			shequ_iv.setImageResource(R.drawable.community);
			break;
		case 2:
			if (shopTab==null){
				shopTab= new ShopFragment();
				ts.add(R.id.content,shopTab);
			}else {
				ts.show(shopTab);
			}
			isNo = 2;
			tv_life.setTextColor(Color.YELLOW);
			shop_iv.setImageResource(R.drawable.life);

			break;
		case 3:
			// The user centre is removed and rebuilt on every selection, so it never shows stale
			// content.
			if (userTab!=null){
				ts.remove(userTab);
			}
			userTab = new UserCenterFragment();
			ts.add(R.id.content,userTab);
			isNo = 3;
			tv_mine.setTextColor(Color.YELLOW);
			user_iv.setImageResource(R.drawable.user);
			break;
		}
		ts.commit();
	}
	private void hideFragment(FragmentTransaction ts) {
		if(homeTab!=null){
			ts.hide(homeTab);
		}
		if(shequTab!=null){
			ts.hide(shequTab);
		}
		if(shopTab!=null){
			ts.hide(shopTab);
		}
		if(userTab!=null){
			ts.hide(userTab);
		}
	}
	private void initEvents() {
		home_tab.setOnClickListener(this);
		shequ_tab.setOnClickListener(this);
		shop_tab.setOnClickListener(this);
		user_tab.setOnClickListener(this);
	}
	private void initViews() {
		home_tab=(LinearLayout) findViewById(R.id.home_tab);
		shequ_tab=(LinearLayout) findViewById(R.id.shequ_tab);
		shop_tab=(LinearLayout) findViewById(R.id.shop_tab);
		user_tab=(LinearLayout) findViewById(R.id.user_tab);
		home_iv=(ImageView) findViewById(R.id.home_iv);
		shequ_iv=(ImageView) findViewById(R.id.shequ_iv);
		shop_iv=(ImageView) findViewById(R.id.shop_iv);
		user_iv=(ImageView) findViewById(R.id.user_iv);
		layout=(LinearLayout) findViewById(R.id.title_layout);
		tv_home = (TextView) findViewById(R.id.tv_home);
		tv_shequ = (TextView) findViewById(R.id.tv_shequ);
		tv_life = (TextView) findViewById(R.id.tv_life);
		tv_mine = (TextView) findViewById(R.id.tv_mine);

	}

	@Override
	public void onClick(View v) {
		resetImgs();
		 // IsSecdIn is set before select overwrites isNo. For example, with isNo 0, tapping home
		 // again sets IsSecdIn true, while tapping shop sets it false and then isNo to 2.
		 if(v.getId()==R.id.home_tab){
			 IsSecdIn = false;
			 if(isNo == 0)
			 {
				 IsSecdIn = true;
			 }
			select(0);
			// Storing the index lets onCreate restore this tab through select(user.getI()).
			user.setI(0);
		}else if(v.getId()==R.id.shequ_tab){
			IsSecdIn = false;
			if(isNo == 1)
			{
				IsSecdIn = true;
			}
			select(1);
			user.setI(1);
		}else if(v.getId()==R.id.shop_tab){
			IsSecdIn = false;
			if(isNo == 2)
			{
				IsSecdIn = true;
			}
			select(2);
			user.setI(2);
		}else if (v.getId()==R.id.user_tab) {
			IsSecdIn = false;
			if(isNo == 3)
			{
				IsSecdIn = true;
			}
			select(3);
			user.setI(3);
		}
	}
	
	private void resetImgs(){
		home_iv.setImageResource(R.drawable.home_2);
		shequ_iv.setImageResource(R.drawable.community_2);
		shop_iv.setImageResource(R.drawable.life_2);
		user_iv.setImageResource(R.drawable.user_2);

		tv_home.setTextColor(Color.WHITE);
		tv_shequ.setTextColor(Color.WHITE);
		tv_life.setTextColor(Color.WHITE);
		tv_mine.setTextColor(Color.WHITE);

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The app exits only on a second back press within 3000 ms. A press at 10000 ms with
		// firstTime 0 differs by more than 3000, so it prompts and stores 10000; a press at 12000
		// differs by 2000, so it exits.
		long secndTime=System.currentTimeMillis();
		if (keyCode==android.view.KeyEvent.KEYCODE_BACK) {
			if ((secndTime-firstTime)>3000) {
					firstTime=secndTime;
					Toast.makeText(WebActivity.this, "再按一次退出",Toast.LENGTH_SHORT).show();
			}else {
				lockHelper.exit_data();
				// The tab index is reset to 0 so the next launch starts on home.
				user.setI(0);
				app.exit();
			}
		}else{
			return super.onKeyDown(keyCode, event);
		}
		// Back presses end here with false and are never passed to super; all other keys get the
		// default handling above.
		return false;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		lockHelper.exit_data();
		// This releases the SoundPool field, since the SharedPreferences local in onCreate is out
		// of scope here.
		sp.release();
	}

	/**
	 *  清除   JPush推送设置Alias和Tag
	 *  没调用，方法备用。
     */
	private void clearJPsh(){
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("RegistrationId", RegistrationId);
		String URL ="http://jpush.example/api/JPushManage/ClearDeviceTagAlias?&RegistrationId="
				+RegistrationId;

		client.get(URL,new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				String body = new String(responseBody);
				System.out.println(body); // body 是访问成功后返回的消息
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
			}
		});

	}



	LockHelper lockHelper;

	@Override
	public void OnLockResulte(int state, String dataString) {
		switch (state) {
			case LockHelper.TYPE_LOCK_OPEN:
				// Plays the sound loaded in onCreate at full left and right volume, priority 0, no
				// loop, normal rate.
				sp.play(music, 1, 1, 0, 0, 1);
				break;
			default:
				break;
		}
	}

	@Override
	public void onArticleSelected(int type, String id) {
		switch (type) {
			case 1:
				// For type 1 the only action is a prompt when the home fragment has not been
				// created yet.
				if (homeTab == null) {
					Toast.makeText(app, "请先进入主界面", Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				// The lock is opened only after the home tab has been created at least once;
				// otherwise the user is prompted.
				if (homeTab != null) {
					lockHelper.open_lock();
				} else {
					Toast.makeText(app, "请先进入主界面", Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
		}
	}
}
