/*
 * Shows the signed-in user's profile header (name, phone, avatar, unread-message badge) and a list
 * of personal entries. Tapping most entries hides the main panel and loads a page in a new WebView
 * placed in the web container. The back button steps through that page's history and, once history
 * runs out, removes and destroys the WebView and restores the panel. initViews reads identity
 * values from the "ykdl" preferences and builds the query values the entries use, so onCreateView
 * must call it before initEvents and setImg. A page's file chooser goes through
 * startActivityForResult, and the pending page callback waits in mUploadMessage until
 * onActivityResult answers it.
 */
package com.yk.ysqxxw;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yk.sortlist.FileUtils;
import com.yk.ysqxxw.domain.UserNameInfo;
import com.yk.ysqxxw.tools.MD5Util;

import java.util.Timer;

/**
 * 个人中心
 */
@SuppressLint("JavascriptInterface")
public class UserCenterFragment extends Fragment implements View.OnClickListener {
	private View view;
	private ImageView txiang;// 头像
	private ImageView message;// 消息
	private TextView name;// 姓名
	private TextView msgNO;// 未读消息个数
	private TextView phoneNum;// 电话号码
	private LinearLayout myfamily;// 我的家人
	private LinearLayout myyouhui;// 我的优惠
	private LinearLayout myorder;// 我的订单
	private LinearLayout mymatter;// 我的报事
	private LinearLayout mylost;// 我的失物招领
	private LinearLayout myhouse;// 我的租赁
	private LinearLayout myactivity;// 我的活动
	private LinearLayout mymarket;// 我的集市
	private LinearLayout myservice;// 我的服务

	private LinearLayout mySDY;// 速敌易
	private Dialog pd;// 加载网页时显示
	private WebView web;// 加载网页
	private TextView titleTextView;// 标题
	private Button backButton;// 返回

	private LinearLayout center;// 个人中心主页面
	private FrameLayout center_web;// 放webView的容器

	private String URI;// 地址
	private String code;
	private String Id;
	private String CommunityCode;
	private String VillageID;
	private String OpenID;
	private String ParentID;//判断是不是主账号，只有主账号能看我的家人，-1是主账号
	private String UserId;
	private String sign;
	private Timer timer;
	private UserNameInfo user = UserNameInfo.getInstance();
	private Handler handler;
	private boolean isload = true;

	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// 获得布局
		view = inflater.inflate(R.layout.user, container, false);

		// One progress dialog is built per view and reused by every page loaded through loadUri:
		// onPageStarted shows it and onPageFinished cancels it.
		pd = new Dialog(getActivity(), R.style.new_circle_progress);
		pd.setContentView(R.layout.layout_progressbar_xxw);
		pd.setCancelable(true);

		// 初始化view;
		initViews();

		// 初始化Event
		initEvents();

		// 设置图片
		setImg();

		// 返回
		backButton.setOnClickListener(new View.OnClickListener() {
			// 点击返回
			@Override
			public void onClick(View v) {
				// Only when the page has no history left is the WebView torn down. Each entry tap
				// builds a fresh WebView, so this is the point where the current one is released.
				if (web.canGoBack()) {
					// 网页返回上一页
					web.goBack();
				} else {
					// 清除历史记录
					web.clearHistory();
					// 清除当前页面
					web.clearView();
					// The view is detached before destroy(). If it stayed attached, the next entry
					// tap would add a second WebView on top of it in the container.
					center_web.removeView(web);
					web.destroy();
					backButton.setVisibility(View.GONE);

					// 跳转到个人中心主页面
					center.setVisibility(View.VISIBLE);
					center_web.setVisibility(View.GONE);

					isload = true;
				}
			}
		});

		return view;
	}

	/**
	 * 设置图片
	 */
	private void setImg() {
		// 设置名字
		name.setText(user.getName());

		// 设置手机号
		phoneNum.setText(user.getPhoneNum());
		// 图片不为空就显示
		if (user.getBitmap() != null) {
			// 显示图片
			txiang.setImageBitmap(user.getBitmap());
		} else {
			// With no avatar bitmap in the shared user object, the bundled default picture is
			// shown.
			txiang.setImageResource(R.drawable.touxiang);
		}
		// 取出未读消息个数
		int No = getActivity().getSharedPreferences("ykmsg",
				getActivity().MODE_PRIVATE).getInt("msgNO", 0);
		// The count comes from key "msgNO" in the "ykmsg" preferences and defaults to 0 when never
		// stored. A count of 0 hides the badge; a stored 3 shows the text "3".
		if (No == 0) {
			msgNO.setVisibility(View.GONE);
		} else {
			msgNO.setVisibility(View.VISIBLE);
			msgNO.setText(No + "");
		}
	}

	/**
	 * 初始化Event
	 */
	private void initEvents() {
		txiang.setOnClickListener(this);
		myfamily.setOnClickListener(this);
		myyouhui.setOnClickListener(this);
		myorder.setOnClickListener(this);
		mymatter.setOnClickListener(this);
		mylost.setOnClickListener(this);
		myhouse.setOnClickListener(this);
		myactivity.setOnClickListener(this);
		mymarket.setOnClickListener(this);
		myservice.setOnClickListener(this);
		message.setOnClickListener(this);
		mySDY.setOnClickListener(this);
		// ParentID is read in initViews, so this must run after it. Only the exact string "-1"
		// keeps the family entry visible; a value such as "12" hides it.
		if(!ParentID.equals("-1")){
			myfamily.setVisibility(View.GONE);
			
		}
	}

	/**
	 * 获取控件
	 */
	private void initViews() {
		// 头像
		txiang = (ImageView) view.findViewById(R.id.txiang);
		// 消息
		message = (ImageView) view.findViewById(R.id.message);
		// 姓名
		name = (TextView) view.findViewById(R.id.username);
		// 电话号码
		phoneNum = (TextView) view.findViewById(R.id.phone_num);
		// 我的家人
		myfamily = (LinearLayout) view.findViewById(R.id.myfamily);
		// 我的优惠
		myyouhui = (LinearLayout) view.findViewById(R.id.myyouhui);
		// 我的订单
		myorder = (LinearLayout) view.findViewById(R.id.myorder);
		// 物业报事
		mymatter = (LinearLayout) view.findViewById(R.id.mymatter);
		// 失物招领
		mylost = (LinearLayout) view.findViewById(R.id.mylost);
		// 我的租赁
		myhouse = (LinearLayout) view.findViewById(R.id.myhouse);
		// 我的活动
		myactivity = (LinearLayout) view.findViewById(R.id.myavtivity);
		// 我的集市
		mymarket = (LinearLayout) view.findViewById(R.id.mymarket);
		// 我的服务
		myservice = (LinearLayout) view.findViewById(R.id.myservice);
		// 个人中心主页面
		center = (LinearLayout) view.findViewById(R.id.center);
		// 放webView的容器
		center_web = (FrameLayout) view.findViewById(R.id.center_web);
		// 消息未读个数
		msgNO = (TextView) view.findViewById(R.id.msg_no);
		// 速敌易
		mySDY = (LinearLayout) view.findViewById(R.id.mysudiyi);
		// 标题
		titleTextView = (TextView) view.findViewById(R.id.txv_title);
		// 返回按钮
		backButton = (Button) view.findViewById(R.id.add_imgbtn_left);
		// 设置标题名称
		titleTextView.setText("我的");

		// 初始化，不显示返回按钮
		backButton.setVisibility(View.GONE);

		SharedPreferences p = getActivity().getSharedPreferences("ykdl",
				getActivity().MODE_PRIVATE);// 获取配置的社区代码
		// VillageID falls back to "35" when nothing is stored. The other keys fall back to null.
		VillageID = p.getString("VillageID", "35");
		Id = p.getString("Id", null);
		CommunityCode = p.getString("CommunityCode", null);
		OpenID = p.getString("OpenID", null);
		ParentID= p.getString("ParentID", null);
		// UserId is the MD5 of the community code with Id appended. For example, a hash H and an
		// Id of 7 give "H7".
		code = MD5Util.string2MD5(CommunityCode);
        UserId = code + Id;
		String app_id = "YOUR_APP_ID";// 业务id
		// The sign is the MD5 of the phone number followed by the app id. The delivery entry sends
		// it alongside the same phone number.
		sign = MD5Util.string2MD5(user.getPhoneNum() + app_id);
	}

	/**
	 * 点击处理
	 */
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.txiang:// 头像
			intent = new Intent(getActivity(), UserManageActivity.class);
			startActivity(intent);
			break;
			// Opens the message screen and also finishes the host activity, so returning does not
			// land back on this fragment.
			case R.id.message://消息
				intent=new Intent(getActivity(), MessageActivity.class);
				startActivity(intent);
				getActivity().finish();
				break;
			case R.id.myfamily:// 我的家人
					 intent=new Intent(getActivity(), CenterWebActivity.class);
					URI="http://community-site.example/WebMicro/WebSite/MyFamily.aspx";
					// Every web entry follows the same steps: hide the panel, show the container,
					// create a new WebView, configure and load it in loadUri, then attach it.
					center.setVisibility(View.GONE);
					center_web.setVisibility(View.VISIBLE);

					// 创建webView加载url的内容
					web = new WebView(getActivity());

					// loadUri runs before addView, so the settings and clients are already in
					// place when the view appears.
					loadUri(URI);

					center_web.addView(web);
				break;
			case R.id.myorder:// 我的订单
				intent=new Intent(getActivity(), CenterWebActivity.class);
					// WYMsg packs Id, CommunityCode and OpenID, then "$APP", then VillageID,
					// joined by commas. For Id 7, code C1, OpenID O and village 35 it reads
					// "7,C1,O$APP,35".
					URI="http://community-portal.example/ViewUserLogin/WYEnter?UserID="+UserId+"&Code="+CommunityCode+"&Openid="+OpenID+"&WYMsg="+Id+","+CommunityCode+","+OpenID+"$APP,"+VillageID+"&type=dd&from=app";
					Log.e("TGA",URI);
					center.setVisibility(View.GONE);
					center_web.setVisibility(View.VISIBLE);

					// 创建webView加载url的内容
					web = new WebView(getActivity());

					loadUri(URI);

					center_web.addView(web);
				break;			
			case R.id.mymatter:// 我的报事
				intent=new Intent(getActivity(), CenterWebActivity.class);
					URI="http://community-site.example/WebMicro/WebSite/RepairsList.aspx";
					center.setVisibility(View.GONE);
					center_web.setVisibility(View.VISIBLE);

					// 创建webView加载url的内容
					web = new WebView(getActivity());

					loadUri(URI);

					center_web.addView(web);
						
				break;
			case R.id.mylost:// 失物招领
				intent=new Intent(getActivity(), CenterWebActivity.class);
					URI="http://community-site.example/WebMicro/WebSite/MyInteraction.aspx";
					center.setVisibility(View.GONE);
					center_web.setVisibility(View.VISIBLE);

					// 创建webView加载url的内容
					web = new WebView(getActivity());

					loadUri(URI);

					center_web.addView(web);
				
			   break;
			case R.id.myhouse:// 我的租赁
				intent=new Intent(getActivity(), CenterWebActivity.class);
					URI="http://community-site.example/WebMicro/WebSite/myrent.aspx";
					center.setVisibility(View.GONE);
					center_web.setVisibility(View.VISIBLE);

					// 创建webView加载url的内容
					web = new WebView(getActivity());

					loadUri(URI);

					center_web.addView(web);
				break;
			case R.id.myavtivity:// 我的活动
				intent=new Intent(getActivity(), CenterWebActivity.class);
					URI="http://community-site.example/WebMicro/WebSite/MyActivity.aspx";
					center.setVisibility(View.GONE);
					center_web.setVisibility(View.VISIBLE);

					// 创建webView加载url的内容
					web = new WebView(getActivity());

					loadUri(URI);

					center_web.addView(web);
				break;
			case R.id.mymarket:// 我的集市
				intent=new Intent(getActivity(), CenterWebActivity.class);
					URI="http://community-site.example/WebMicro/WebSite/MyMarket.aspx";
					center.setVisibility(View.GONE);
					center_web.setVisibility(View.VISIBLE);

					// 创建webView加载url的内容
					web = new WebView(getActivity());

					loadUri(URI);

					center_web.addView(web);
				break;
			case R.id.myservice:// 我的服务
				intent=new Intent(getActivity(), CenterWebActivity.class);
					URI="http://community-site.example/WebMicro/WebSite/MyHousekeep.aspx";
					center.setVisibility(View.GONE);
					center_web.setVisibility(View.VISIBLE);

					// 创建webView加载url的内容
					web = new WebView(getActivity());

					loadUri(URI);

					center_web.addView(web);
				break;
			case R.id.mysudiyi:// 我的速敌易
			    intent=new Intent(getActivity(), CenterWebActivity.class);
					// The delivery page is addressed by the user's phone number and the sign
					// computed in initViews.
					URI="http://sandbox.services.sudiyi.cn/open/v1/dingsheng?mobile="+user.getPhoneNum()+"&sign="+sign;
					center.setVisibility(View.GONE);
					center_web.setVisibility(View.VISIBLE);

					// 创建webView加载url的内容
					web = new WebView(getActivity());

					loadUri(URI);

					center_web.addView(web);
				break;
		default:
			break;
		}
	}

	/**
	 * 加载网页
	 * 
	 * @param uri
	 */
	private void loadUri(final String uri) {
		// 显示返回按钮
		backButton.setVisibility(View.VISIBLE);

		// JavaScript is switched on for every page opened here.
		web.getSettings().setJavaScriptEnabled(true);
		// 处理网页的alert弹窗和文件选择
		web.setWebChromeClient(new WebChromeClient() {

			// 用对话框显示网页的alert
			@Override
			public boolean onJsAlert(WebView webView, String url,
					String message, final JsResult result) {

				// Returning true tells the WebView that this dialog handles the alert. The
				// JsResult must therefore be settled: OK confirms it, and cancelling the dialog
				// (it is cancelable) cancels it.
				AlertDialog.Builder b = new AlertDialog.Builder(
						getActivity())
						// 内容
						.setMessage(message)
						// 确定要做什么
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								result.cancel();
							}
						});

				b.setCancelable(true);
				b.create();
				b.show();
				return true;
			}

			// This method has no @Override because it is not part of the public WebChromeClient
			// API. Older WebView versions look it up by name when a page's file input is tapped.
			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType, String capture) {
				// The callback is kept so that onActivityResult can return the chosen file, or
				// null, to the waiting page.
				mUploadMessage = uploadMsg;
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");

				try {
					// The request code FILECHOOSER_RESULTCODE is how onActivityResult recognises
					// this result. The picker is limited to image types.
					startActivityForResult(Intent.createChooser(intent, "完成操作需要使用"),
							FILECHOOSER_RESULTCODE);
					Toast.makeText(getActivity(), "开始上传文件",
							Toast.LENGTH_LONG).show();
				} catch (Exception ex) {
					Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG)
							.show();
				}
			}
		});

		// 设置客户端不跳转到手机WEB展示
		web.setWebViewClient(new WebViewClient() {
			// The flag belongs to this client object, and each loadUri call creates a new client,
			// so every loaded entry gets exactly one retry.
			private boolean reloaded;

			// 加载页面时会先执行
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				// 加载网页时显示dpialog
				if (!pd.isShowing()) {
					// onPageStarted fires for every navigation, redirects included, so the check
					// avoids calling show on a dialog that is already up.
					pd.show();
				}
			}

			// 加载页面完成后，执行
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// 加载完成后dpialog取消
				if (pd.isShowing()) {
					pd.cancel();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// tel: links open the dialer instead of loading; "tel:123" dials 123. Returning
				// false for every other URL keeps the navigation inside this WebView.
				if (url.startsWith("tel:")) {// 这里不考虑其它情况
					String phone = url.replace("tel:", "");
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri
							.parse("tel:" + phone));
					startActivity(intent);
					return true;
				}
				return false;
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// 出错后重新加载一次
				if (!reloaded) {
					reloaded = true;
					// The retry reloads the entry's original uri, not failingUrl. A second error
					// is not retried because the flag stays set.
					view.loadUrl(uri);
				}
			}

		});

		web.loadUrl(uri);
	}

	// ///////////////////////////////////////上传
	public final static int FILECHOOSER_RESULTCODE = 1;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		try {
			if (requestCode == FILECHOOSER_RESULTCODE && data != null) {
				// 把选中图片的Uri交给网页的上传回调
				Uri returndata = data.getData();
				if (mUploadMessage != null) {
					String absolutePath = "file://"
							+ FileUtils.getPath(HomeFragment.activity
									.getBaseContext(), returndata);
					Uri newUri = Uri.parse(absolutePath);
					mUploadMessage.onReceiveValue(newUri);
					// The callback is cleared after answering so that it is answered only once.
					mUploadMessage = null;

					super.onActivityResult(requestCode, resultCode, data);
				}
			} else if (requestCode == FILECHOOSER_RESULTCODE && mUploadMessage != null) {
				// 取消了选择，也要回复网页
				mUploadMessage.onReceiveValue(null);
				// When the picker returns no data, the page still gets a null answer so it is not
				// left waiting.
				mUploadMessage = null;
			}
		} catch (Exception ex) {
			// Any failure while answering the page is shown as a toast with the exception message.
			Toast.makeText(HomeFragment.activity, ex.getMessage(),
					Toast.LENGTH_SHORT).show();
			Log.e("TTT", ex.getMessage());
		}
	}

	private ValueCallback<Uri> mUploadMessage;

}
