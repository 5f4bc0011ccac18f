/*
 * Shows a community web page in a WebView when the network is up, or a tap-to-retry panel when it
 * is not or when a page fails to load. Each link followed inside the page raises the counter num,
 * and the back button lowers it. A Timer polls that counter and the shared WebActivity flags, then
 * posts messages to the main-thread handler, which hides or shows the back button and rewinds the
 * page history to its first entry. JavaScript alerts become native dialogs, and the page's
 * file-chooser request goes to a system picker whose result returns through onActivityResult.
 */
package com.yk.ysqxxw;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yk.sortlist.FileUtils;
import com.yk.ysqxxw.tools.NetWorkAvailable;

import java.util.Timer;
import java.util.TimerTask;

public class ShequFragment extends Fragment {
	private View view;
	
	private String VillageID;

	private WebView shequ_web;
	private TextView titleName;
	private Button backBtn;
	  /**
	   * Holds the page's upload callback from openFileChooser until onActivityResult answers it.
	   * It is set back to null once answered, so the page gets only one reply.
	   */
	  private ValueCallback<Uri> mUploadMessage;
	  /**
	   * Request code used by openFileChooser and matched in onActivityResult to pick out the
	   * picker's result.
	   */
	  public final static int FILECHOOSER_RESULTCODE = 1;
	private Timer timer;
	private boolean isHome = true;
private	LinearLayout back_iv;
	private Dialog pd;
	/**
	 * Runs on the thread that created the fragment, so the Timer tasks send messages here instead
	 * of touching views themselves. Message 1 hides the back button and 2 shows it. Messages 3 and
	 * 4 both rewind to the first history entry and reset num, and 4 also clears
	 * WebActivity.IsSecdIn.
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
			case 3:

				if (shequ_web.canGoBack()) {
					// getCurrentIndex counts the steps from the first entry, so moving by its
					// negative lands on index 0. For example, at index 3, goBackOrForward(-3)
					// returns to the start page.
					shequ_web.goBackOrForward(-shequ_web.copyBackForwardList().getCurrentIndex());
				}
				// With num back at 0, the next poll sends message 1 and hides the back button.
				num = 0;
				isLoad = true;

				break;
			case 4:

				if (shequ_web.canGoBack()) {
					shequ_web.goBackOrForward(-shequ_web.copyBackForwardList().getCurrentIndex());
				}
				num = 0;
				isLoad = true;
				WebActivity.IsSecdIn = false;
				break;
			}

		};
	};
	/**
	 * Counts in-page navigations since the start page. shouldOverrideUrlLoading adds one, the back
	 * button takes one away, and messages 3 and 4 reset it. A value of 0 means the start page is
	 * showing.
	 */
	private int num = 0;
	private boolean isLoad = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		/**
		 * 获取fragment的布局
		 */

		view = inflater.inflate(R.layout.shequ, container, false);
		// Progress dialog shown by onPageStarted and cancelled by onPageFinished. It must exist
		// before showWebView installs the WebViewClient that uses it.
		pd = new Dialog(getActivity(), R.style.new_circle_progress);
		pd.setContentView(R.layout.layout_progressbar_xxw);
		pd.setCancelable(true);
		/**
		 * 初始化控件
		 */
		initViews();
		// Read from the "ykdl" preferences, falling back to "35" when the key has never been
		// saved.
		VillageID = getActivity()
				.getSharedPreferences("ykdl", getActivity().MODE_PRIVATE)
				.getString("VillageID", "35");
		// 实现社区界面的点击刷新
			if(NetWorkAvailable.isNetworkAvailable(getActivity())){
				// With a connection the page loads now. Otherwise only the retry panel is shown,
				// and nothing loads until back_iv is tapped while online.
				showWebView();
			}else{
				showImage();
			}
	
		back_iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The retry tap reloads only if the network is available at that moment; otherwise
				// nothing happens and the panel stays.
				if(NetWorkAvailable.isNetworkAvailable(getActivity())){
					showWebView();
				}
				
			}
		});
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes back one history step and lowers num, so the polling task hides the button
				// once num reaches 0.
				shequ_web.goBack();
				isLoad = true;
				num--;

			}
		});

		// 实现返回按钮点击
		backBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					backBtn.setBackgroundResource(R.drawable.left22);
					break;
				case MotionEvent.ACTION_UP:
					backBtn.setBackgroundResource(R.drawable.lift2);
					break;

				default:
					break;
				}
				// Returning false lets the click listener still run after the pressed and released
				// backgrounds are swapped.
				return false;
			}
		});

		// 当点击首页时，不显示返回按钮；点击首页之外，显示返回按钮
		timer = new Timer();
		// Every 500 ms after a 1 s delay, sends message 1 (hide) when num is 0 and message 2
		// (show) otherwise. For example, after two link clicks num is 2 and the button appears.
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				Message msg = new Message();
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
		
		/**
		 * WebActivity.isNo不为1时，将网页退回到起始页
		 */
		TimerTask task1 = new TimerTask() {
			@Override
			public void run() {
				// While WebActivity.isNo is anything but 1, message 3 is posted every 500 ms,
				// holding the history at its first entry and num at 0.
				if(WebActivity.isNo!=1){
					handler.sendEmptyMessage(3);
				}

			}
		};
		timer.schedule(task1, 1000, 500);
		
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				// Checked every 100 ms. When isNo is 1 and IsSecdIn is set, message 4 rewinds the
				// page, and clearing IsSecdIn in the handler stops further posts.
				if(WebActivity.IsSecdIn && WebActivity.isNo==1){
					handler.sendEmptyMessage(4);
				
				}
			}
		};
		timer.schedule(tt, 1000, 100); 

		return view;
	}

	/**
	 * view must already be inflated. The button, WebView and panel fields stay null until this
	 * runs.
	 */
	private void initViews() {
		// 初始化控件
		titleName = (TextView) view.findViewById(R.id.txv_title);
		titleName.setText("社区");
		backBtn = (Button) view.findViewById(R.id.add_imgbtn_left);
		shequ_web = (WebView) view.findViewById(R.id.shequ_web);
		back_iv=(LinearLayout) view.findViewById(R.id.back_iv);
		
	}
	private void showImage(){
		 back_iv.setVisibility(View.VISIBLE);
         shequ_web.setVisibility(View.GONE);
	}
 
	/**
	 * Swaps the retry panel for the WebView, installs both clients and loads the start page. Each
	 * call replaces the clients and starts again from that page.
	 */
	private void showWebView() {
		back_iv.setVisibility(View.GONE);
		shequ_web.setVisibility(View.VISIBLE);
		shequ_web.getSettings().setJavaScriptEnabled(true);

		 shequ_web.setWebChromeClient(new WebChromeClient() {
	    	// js对话框的处理
	    	@Override
	    	public boolean onJsAlert(WebView view, String url, String message,
	    			final JsResult result) {
	                 // Shows a native dialog and returns true, so the WebView treats the alert as
	                 // handled. OK confirms the JsResult and cancelling cancels it, so the page's
	                 // script resumes either way.
	                 new AlertDialog.Builder(getActivity())
	    							.setMessage(message)
	    							.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
	    									public void onClick(	DialogInterface dialog,	int which) {
	    										result.confirm();
	    									}
	    								}).setOnCancelListener(new DialogInterface.OnCancelListener() {
	    									public void onCancel(DialogInterface dialog) {
	    										result.cancel();
	    									}
	    								}).setCancelable(true).create().show();
	                 return true;
	    	}
	    	
	    // file upload callback (hidden method)
	       public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
	    	      // Keeps the page's callback, then asks any app to pick an openable image. The
	    	      // choice arrives in onActivityResult under FILECHOOSER_RESULTCODE.
	    	      mUploadMessage = uploadMsg;
	    	      Intent i = new Intent(Intent.ACTION_GET_CONTENT);
	    	      i.addCategory(Intent.CATEGORY_OPENABLE);
	    	      i.setType("image/*");
	    	      try {
	    	    	Intent intent =   Intent.createChooser(i, "完成操作需要使用");
	    	    	
	    			startActivityForResult(intent, FILECHOOSER_RESULTCODE);
	   	            Toast.makeText(getActivity(), "开始上传文件", Toast.LENGTH_LONG).show();
	    	      } catch(Exception e) {
	   	           // If the chooser cannot be started, the exception message is shown as a toast
	   	           // instead.
	   	           Toast.makeText(getActivity(), e.getMessage() , Toast.LENGTH_LONG).show();

	    	      }

	    	   }
 
	});
		shequ_web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The dialog is shown only when it is not already visible, and super is called
				// only in that case too.
				if (!pd.isShowing()) {
					super.onPageStarted(view, url, favicon);
					pd.show();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				if (pd.isShowing()) {
					pd.cancel();
				}

				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				isLoad = true;
				boolean flag = true;

				// A tel: link opens the dialer with its number and returns true, so the WebView
				// does not load it. Any other URL returns false so the WebView loads it itself,
				// and num rises by one.
				if (url.startsWith("tel:")) {
					String phone = url.replace("tel:", "");
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse("tel:" + phone));
					startActivity(intent);
				} else {
					isHome = false;
					num++;
					flag = false;
				}
				return flag;

			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Any load error hides the page and brings back the retry panel.
				showImage();
			}

		});
		shequ_web.loadUrl("http://portal.example/WebMicro/WebSite/life.aspx");

	

	}
	 
	  @Override 
	  public void onActivityResult (int requestCode, int resultCode, Intent data)
	  {
	    try
	  {
              if (requestCode == FILECHOOSER_RESULTCODE)
              {
            	  // A cancelled pick returns null data. Replying with null ends the page's pending
            	  // upload request.
            	  if (data == null && mUploadMessage != null) {// 取消了选择，也要回复网页
            		  mUploadMessage.onReceiveValue(null);
            		  mUploadMessage = null;
            	  }
            	  Uri returndata = data == null ? null : data.getData();
				  if (null != mUploadMessage)
                  {
             		  String iPath = FileUtils.getPath(HomeFragment.activity.getBaseContext(), returndata);
             		  String filePath="file://"+iPath;
             		  Uri newUri = Uri.parse(filePath);
              	     mUploadMessage.onReceiveValue(newUri);
                    mUploadMessage = null;
                super.onActivityResult(requestCode, resultCode, data);
              }
          }
	  }
	    catch (Exception ex)
	  {
		  // Any exception while answering the page is shown as a toast and logged under the tag
		  // TTT.
		  Toast.makeText(HomeFragment.activity,ex.getMessage() , Toast.LENGTH_SHORT).show();
		  Log.e("TTT", ex.getMessage());
	  }
  
	   
	  }
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancelling the timer stops all three polling tasks, so they no longer post to the
		// handler after the view is gone.
		timer.cancel();
	}



}
