/*
 * Shows the message centre for the signed-in account. It reads the stored push messages for the
 * phone number saved in the "ykdl" preferences from the msg table of yk.db. Each JSON entry
 * becomes a Mesages item, and the list goes to ListViewAdapter; when nothing was parsed, msg_tv is
 * shown instead. Opening the screen resets the msgNO counter that MyReceive raises for each stored
 * message. Taps inside a row come back through onClick with the id of the tapped view and open
 * that link in CenterWebActivity, while leaving starts WebActivity and finishes this screen.
 */
package com.yk.ysqxxw;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.yk.ysqxxw.domain.Mesages;
import com.yk.ysqxxw.domain.UserNameInfo;
import com.yk.ysqxxw.tools.ListViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息中心
 */
public class MessageActivity extends Activity implements ListViewAdapter.ListItemClick{
	/**
	 * Filled only by setMsg, which clears it first; the adapter shows it and onClick indexes it by
	 * row position, so both rely on the same order.
	 */
	private List<Mesages> list = new ArrayList<Mesages>();
	private ListView msg_lv;
	private TextView title,msg_tv;
	private LinearLayout back;
	/**
	 * info holds the raw JSON of the row last read by setMsg, uri the link chosen in the last
	 * onClick, and phone the account used to filter stored messages.
	 */
	private String type,info,uri,phone;
	private UserNameInfo user = UserNameInfo.getInstance();
	private ListViewAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		
		//获取用户账号
		SharedPreferences p = getSharedPreferences("ykdl", MODE_PRIVATE);		
		phone = p.getString("count", null);
		
		SharedPreferences msgs = getSharedPreferences("ykmsg", MODE_PRIVATE);
		SharedPreferences.Editor et = msgs.edit();
		// Zeroing msgNO on every open means the counter only covers messages received since the
		// centre was last viewed.
		et.putInt("msgNO", 0);
		et.commit();
		
		initView();
		// setMsg must run after initView and before the size check below, since the choice between
		// list and empty text depends on what it parsed.
		setMsg();		
		
		if(list.size()>0){
			msg_lv.setVisibility(View.VISIBLE);
			msg_tv.setVisibility(View.GONE);
			adapter = new ListViewAdapter(MessageActivity.this, list, this);
			msg_lv.setAdapter(adapter);
		}else{
			msg_tv.setVisibility(View.VISIBLE);
			msg_lv.setVisibility(View.GONE);
		}
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(MessageActivity.this, WebActivity.class);
				startActivity(it);
				user.setI(3);
				finish();
			}
		});
		
	}

	/**
	 * Rebuilds list from every msg row whose phone matches. Each info value is a JSON object whose
	 * msgtype picks the layout and whose msgcontent is itself a JSON string parsed a second time.
	 * A row with any other msgtype adds nothing, and a row whose JSON fails to parse is logged and
	 * skipped without stopping the loop.
	 */
	private void setMsg() {
		list.clear();
		
		SQLiteDatabase db = getDB();
		Cursor cursor = db.rawQuery("select info,time from msg where phone = ?", new String[]{""+phone});
		
		while(cursor.moveToNext()){
			info=cursor.getString(cursor.getColumnIndex("info"));
			String time = cursor.getString(cursor.getColumnIndex("time"));
			try {
				JSONObject object = new JSONObject(info);
				String msgtype = object.getString("msgtype");
				if(msgtype.equals("text")){
					String text = object.getString("msgcontent");
					JSONObject object2 = new JSONObject(text);
					String content = object2.getString("content");
					// Text messages fill only the time, type and content slots; every other
					// argument stays null.
					Mesages item = new Mesages(time,msgtype,content, null, null, null, null, null, null, null,
							null, null, null, null, null, null, null, null, 
							null, null, null, null, null, null, null, null);
					list.add(item);
				}else if(msgtype.equals("image")){
					String image = object.getString("msgcontent");
					JSONObject object2 = new JSONObject(image);
					String imgurl = object2.getString("url");
					// The image url goes in the same argument slot that mpnews uses for its first
					// picture.
					Mesages item = new Mesages(time,msgtype, null, null, null, null, null, null, null, null,
							imgurl, null, null, null, null, null, null, null, 
							null, null, null, null, null, null, null, null);
					list.add(item);
				}else if(msgtype.equals("mpnews")){
					String mpnews = object.getString("msgcontent");
					List<String> titles = new ArrayList<String>();
					List<String> url = new ArrayList<String>();
					List<String> picurl = new ArrayList<String>();
					
					JSONObject object2 = new JSONObject(mpnews);
					JSONArray array = object2.getJSONArray("articles");
					
					// Every article must carry title, url and picurl, so the three lists keep the
					// same length and index i names one article.
					for(int i=0;i<array.length();i++){
						JSONObject jsonObject = array.getJSONObject(i);
						titles.add(jsonObject.getString("title"));
						url.add(jsonObject.getString("url"));
						picurl.add(jsonObject.getString("picurl"));
					}
					
					// The last argument is the article count as text. An empty articles array
					// matches none of these checks and adds nothing; with more than three articles
					// only the first three are kept, so five articles become one item marked "3".
					if(titles.size()==1){
						Mesages item = new Mesages(time,msgtype, null, null, null, null, null, null, null, null,
								picurl.get(0), titles.get(0),url.get(0), 
								null, null, null, null, null, null,
								null, null, null, null, null,null,"1");
						list.add(item);
					}if(titles.size()==2){
						Mesages item = new Mesages(time,msgtype, null, null, null, null, null, null, null, null,
								picurl.get(0), titles.get(0),url.get(0), 
								titles.get(1), picurl.get(1), url.get(1), null, null, null,
								null, null, null, null, null,null,"2");
						list.add(item);
					}if(titles.size()>=3){
						Mesages item = new Mesages(time,msgtype, null, null, null, null, null, null, null, null,
								picurl.get(0), titles.get(0),url.get(0), 
								titles.get(1), picurl.get(1), url.get(1), titles.get(2), picurl.get(2),url.get(2),
								null, null, null, null, null,null,"3");
						list.add(item);
					}
				}else if(msgtype.equals("template")){
					String template = object.getString("msgcontent");
					JSONObject object2 = new JSONObject(template);
					String count = object2.getString("count");
					// count includes the title and remark fields, so the keyword fields number
					// count minus 2: count "5" gives keyword1 to keyword3.
					String[] str = new String[Integer.valueOf(count)-2];
					
					for(int i=1;i<=str.length;i++){
						String keyworld = object2.getString("keyword"+i);
						JSONObject object3 = new JSONObject(keyworld);
						String value = object3.getString("value");
						String key = object3.getString("key");
						// Each keyword is itself a JSON string; key "Name" with value "Li" becomes
						// the line "Name:   Li".
						str[i-1] = key+":   "+value;
					}
					
					String title = object2.getString("title");
					JSONObject object3 = new JSONObject(title);
					String name = object3.getString("value");
					
					String remark = object2.getString("remark");
					JSONObject object5 = new JSONObject(remark);
					String end = object5.getString("value");
					// The tenth argument records how many keyword lines were filled, capped at
					// five; keywords past the fifth are dropped.
					if(str.length==1){
						Mesages item = new Mesages(time,msgtype, name, str[0], null, null, null, null, end, "1",
								null, null, null, null, null, null, null, null, 
								null, null, null, null, null, null, null, null);
						list.add(item);
					}if(str.length==2){
						Mesages item = new Mesages(time,msgtype, name, str[0], str[1], null, null, null, end, "2",
								null, null, null, null, null, null, null, null, 
								null, null, null, null, null, null, null, null);
						list.add(item);
					}if(str.length==3){
						Mesages item = new Mesages(time,msgtype, name, str[0], str[1], str[2], null, null, end, "3",
								null, null, null, null, null, null, null, null, 
								null, null, null, null, null, null, null, null);
						list.add(item);
					}if(str.length==4){
						Mesages item = new Mesages(time,msgtype, name, str[0], str[1], str[2], str[3], null, end, "4",
								null, null, null, null, null, null, null, null, 
								null, null, null, null, null, null, null, null);
						list.add(item);
					}if(str.length>=5){
						Mesages item = new Mesages(time,msgtype, name, str[0], str[1], str[2], str[3], str[4], end, "5",
								null, null, null, null, null, null, null, null, 
								null, null, null, null, null, null, null, null);
						list.add(item);
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		// Both are closed here because getDB opens a fresh helper on every call.
		cursor.close();
		db.close();
	}

	private void initView() {
		msg_lv = (ListView) findViewById(R.id.msg_lv);
		title = (TextView) findViewById(R.id.title_tv);
		title.setText("消息中心");
		msg_tv = (TextView) findViewById(R.id.msg_tv);
		
		back = (LinearLayout) findViewById(R.id.getback);
	}
	
	/**
	 * Callback from ListViewAdapter, where which is the id of the view tapped inside row position.
	 * msg_ll1 and msg_ll2 take that item's first and second link, image_iv its url; an empty link
	 * starts nothing and other ids are ignored.
	 */
	@Override
	public void onClick(final View item, View widget, final int position,
			int which) {
		switch(which){
		case R.id.msg_ll1:
			Intent it = new Intent(MessageActivity.this,CenterWebActivity.class);
			uri = list.get(position).getUri1();
			if(!uri.equals("")){
				it.putExtra("URI", uri);
				startActivity(it);
			}
			break;
		case R.id.msg_ll2:
			Intent it1 = new Intent(MessageActivity.this,CenterWebActivity.class);
			uri = list.get(position).getUri2();
			if(!uri.equals("")){
				it1.putExtra("URI", uri);
				startActivity(it1);
			}
			break;
		case R.id.image_iv:
			Intent it2 = new Intent(MessageActivity.this,CenterWebActivity.class);
			uri = list.get(position).getUrl();
			if(!uri.equals("")){
				it2.putExtra("URI", uri);
				startActivity(it2);
			}
			break;
		}
	}
	
	//获取数据库
	public SQLiteDatabase getDB() {
		// Uses the same database name and version that MyReceive writes with; the caller owns the
		// returned database and must close it.
		DBHelper dh = new DBHelper(MessageActivity.this,"yk.db", null, 1);
		SQLiteDatabase db = dh.getReadableDatabase();
		return db;
	}
	
	//点击按钮返回
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		Intent it = new Intent(MessageActivity.this, WebActivity.class);
		startActivity(it);
		user.setI(3);
		finish();
		// Back takes the same route as the back view, then still falls through to the default key
		// handling.
		return super.onKeyDown(keyCode, event);
	}

}
