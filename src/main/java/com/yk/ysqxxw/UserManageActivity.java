/*
 * Edits the signed-in user's avatar and nickname and also offers password change, logout and back
 * navigation. A picked image is rounded into avatar and shown at once, but it is sent only on
 * Save. Save runs upload on a worker thread: the image is compressed to JPEG, Base64-encoded and
 * posted with the user id and nickname. The reply carries a numeric code and a message that the
 * main-thread handler acts on. Messages 4 and 5 show and cancel the progress dialog, the server's
 * code 2 commits the new name and image to the shared user object and the "ykdl" preferences, and
 * 1000 reports a local failure.
 */
package com.yk.ysqxxw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.Base64;
import com.yk.ysqxxw.domain.UserNameInfo;
import com.yk.ysqxxw.tools.AppUtils;
import com.yk.ysqxxw.tools.HttpUtil;
import com.yk.ysqxxw.tools.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用户管理
 */
@SuppressLint("NewApi")
public class UserManageActivity extends Activity implements View.OnClickListener {
	private TextView save;
	private ImageView changeIv;// 头像
	private LinearLayout changeTx;// 更换头像

	private LinearLayout changPwd;// 修改密码
	private LinearLayout quit;// 退出登陆
	private LinearLayout getBack;// 返回
	private EditText nicheng;// 昵称
	/**
	 * upload writes this field on the worker thread, and the handler reads it when code 2 arrives,
	 * so the saved image is the one that was sent.
	 */
	private String file;// 头像base64编码
	Bitmap upbitmap;// 上传的图片
	Uri uri; // 图片路径

	private Handler handler;
	private Dialog pd;
	private UserNameInfo user = UserNameInfo.getInstance();
	private AppUtils app=AppUtils.getInstance();
	/**
	 * Set either by a picked image in onActivityResult or by the fallback in the save branch.
	 * upload compresses it and assumes it is non-null.
	 */
	Bitmap avatar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.count_pwd);
		
		// 初始化控件
		initViews();

		// 初始化事件
		initEvents();

		// 显示图片
		setImg();

		// 实例化Handler
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// The server's code arrives as msg.what, so only a reply code of 2 saves the
				// nickname and image locally. Codes not handled below show nothing.
				if (msg.what == 2) {

					String s = (String) msg.obj;
					Toast.makeText(UserManageActivity.this, s,
							Toast.LENGTH_SHORT).show();

					// 更新图片
					user.setBitmap(avatar);
					SharedPreferences p = getSharedPreferences("ykdl",
							MODE_PRIVATE);
					SharedPreferences.Editor edit = p.edit();
					edit.putString("name", nicheng.getText().toString().trim());
					user.setName(nicheng.getText().toString().trim());
					edit.putString("img", file);
					edit.commit();
					// 正在修改显示
				} else if (msg.what == 4) {
					// Each message 4 builds a new dialog, and message 5 cancels the latest one.
					// upload always sends 4 before it sends 5.
					pd = new Dialog(UserManageActivity.this,
							R.style.new_circle_progress);
					pd.setContentView(R.layout.layout_progressbar);
					pd.setCancelable(true);
					pd.show();
				} else if (msg.what == 5) {
					pd.cancel();

				} else if (msg.what == 1000) {
					String s = (String) msg.obj;
					Toast.makeText(UserManageActivity.this, s,
							Toast.LENGTH_SHORT).show();

				}
			};
		};
	}

	/**
	 * 设置图片
	 */
	private void setImg() {

		// 图片不为空就显示
		if (user.getBitmap() != null) {
			// 显示图片
			changeIv.setImageBitmap(user.getBitmap());
		}
	}

	/**
	 * 初始化事件
	 */
	private void initEvents() {
		changPwd.setOnClickListener(this);
		getBack.setOnClickListener(this);
		quit.setOnClickListener(this);
		changeIv.setOnClickListener(this);
		save.setOnClickListener(this);

	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		save = (TextView) findViewById(R.id.save);
		save.setVisibility(View.VISIBLE);
		changeIv = (ImageView) findViewById(R.id.touxiang_iv); // 头像
		changeTx = (LinearLayout) findViewById(R.id.change_tx); // 修改头像

		changPwd = (LinearLayout) findViewById(R.id.chang_pwd); // 修改密码
		quit = (LinearLayout) findViewById(R.id.quit); // 退出
		getBack = (LinearLayout) findViewById(R.id.getback);
		nicheng=(EditText) findViewById(R.id.nicheng);
		nicheng.setText(user.getName());

	}

	/**
	 * 点击处理
	 */
	@Override
	public void onClick(View v) {
		Intent intent = null;

		switch (v.getId()) {

		case R.id.touxiang_iv:// 更新头像
			// 激活系统图库，选择一张图片
			intent = new Intent();
			// 开启Pictures画面Type设定为image
			intent.setType("image/*");
			// 使用Intent.ACTION_GET_CONTENT这个Action
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// 取得相片后返回本画面
			startActivityForResult(intent, 2);

			break;

		case R.id.chang_pwd:
			intent = new Intent(UserManageActivity.this,
					PwdChangeActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.quit:// 退出
			user.setI(0);
			
			intent = new Intent(UserManageActivity.this, MainActivity.class);
			intent.putExtra("quit", "quitlogin");
			startActivity(intent);

			app.exit();
			SharedPreferences p = getSharedPreferences("ykdl",
					MODE_PRIVATE);
			SharedPreferences.Editor edit = p.edit();
			// "IsXG" is stored as "true" in the same "ykdl" preferences just before this screen
			// finishes.
			edit.putString("IsXG", "true");

			edit.commit();

			finish();
			break;
		case R.id.getback:// 返回
			intent = new Intent(UserManageActivity.this, WebActivity.class);
			startActivity(intent);
			user.setI(3);
			finish();
			break;
		case R.id.save:
			// 保存
			// 如果没有上传图片就是默认图片
			if (avatar == null) {
				if (user.getBitmap() != null) {
					avatar = user.getBitmap();
				} else {
					// 获取资源图片
					Drawable drawable = getResources().getDrawable(
							R.drawable.touxiang_zc);
					avatar = drawableToBitmap(drawable);
				}
				// upload does network I/O, so it runs off the main thread and reports back only
				// through the handler. Both branches start the same upload.
				new Thread(new Runnable() {
					@Override
					public void run() {
						upload();
					}
				}).start();

			} else {
				// 提交修改
				new Thread(new Runnable() {
					@Override
					public void run() {
						upload();
					}
				}).start();
			}
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 判断是否选择了
		if (resultCode == RESULT_OK) {
			uri = data.getData();
			upbitmap = BitmapFactory
					.decodeFile(getAbsoluteImagePath(data.getData()));

			ContentResolver cr = this.getContentResolver();
			try {

				@SuppressWarnings("deprecation")
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, uri);
				// The rounded copy is what gets shown and later uploaded.
				avatar = Util.toRoundBitmap(this, bitmap);
				
				changeIv.setImageBitmap(avatar);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	private String FromUri(Uri uri) {

		String[] proj = { MediaStore.Images.Media.DATA };

		Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);
		int actual_image_column_index = actualimagecursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		actualimagecursor.moveToFirst();
		String img_path = actualimagecursor
				.getString(actual_image_column_index);
		return img_path;
	}

	protected String getAbsoluteImagePath(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, proj, // Which columns to return 哪些列
				null, // WHERE clause; which rows to return (all rows) 行
				null, // WHERE clause selection arguments (none) 条件
				null); // Order-by clause (ascending by name) 排序
		int column_index = cursor == null ? -1 : cursor
				.getColumnIndex(MediaStore.Images.Media.DATA);// 图片路径所在列的索引
		// A null cursor, a missing data column (as with document or cloud providers) or an empty
		// cursor all give a null path.
		if (column_index < 0 || !cursor.moveToFirst()) {
			return null;// 文档、云端等提供者没有图片路径
		}
		return cursor.getString(column_index);// 返回图片的路径
	}

	// 上传头像
	public void upload() {
		// 正在上传
		handler.sendEmptyMessage(4);
		byte[] imageByte = null;

		ByteArrayOutputStream steam = new ByteArrayOutputStream();
		// The image is compressed as JPEG at quality 40. toByteArray still works after close() on
		// a ByteArrayOutputStream.
		avatar.compress(Bitmap.CompressFormat.JPEG, 40, steam);
		try {
			steam.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		imageByte = steam.toByteArray();

		
		file = Base64.encodeToString(imageByte, 0, imageByte.length, Base64.DEFAULT);// 将imageByte转化为base64编码的字符串

		Map<String, String> map = new HashMap<String, String>();// 将编码后的图片放入map中
		map.put("img", file);
		map.put("userID", user.getID());
		map.put("nickName", nicheng.getText().toString().trim());
		System.out.println(user.getID()+";;;"+nicheng.getText().toString().trim());
		String URL = SplashActivity.URL + "HeadImgUpdate";// 上传接口地址
		String json;
		try {
			// 获取上传结果
			json = HttpUtil.sendPostRequest(map, URL);
			System.out.println(json);
			// 成功
			handler.sendEmptyMessage(5);

			// 解析服务器的返回结果
			String newStr = json.split("<string xmlns=\"http://tempuri.org/\">")[1];
			String newStr2 = newStr.replace("</string>", "");
			JSONObject object = new JSONObject(newStr2);
			int code = object.getInt("code");
			String msg = object.getString("msg");

			// 消息
			Message message = new Message();
			message.obj = msg;
			message.what = code;
			handler.sendMessage(message);
			System.out.println(code + "----->" + msg);
			
		} catch (Exception e) {
			e.printStackTrace();
			// 失败
			handler.sendEmptyMessage(5);

			// 消息
			Message message = new Message();
			message.obj = "上传失败";
			message.what = 1000;
			handler.sendMessage(message);
		}
	}

	// drawable转换成bitmap
	public Bitmap drawableToBitmap(Drawable drawable) {
		int width = drawable.getIntrinsicWidth(); // 取drawable的长宽
		int height = drawable.getIntrinsicHeight();
		// Non-opaque drawables get ARGB_8888 to keep transparency, and opaque ones use the smaller
		// RGB_565.
		Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565; // 取drawable的颜色格式

		Bitmap bitmap = Bitmap.createBitmap(width, height, config); // 建立对应bitmap

		Canvas canvas = new Canvas(bitmap); // 建立对应bitmap的画布
		// The bounds are set to the full intrinsic size so the drawable fills the whole new bitmap
		// when drawn.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas); // 把drawable内容画到画布中
		return bitmap;
	}
}
