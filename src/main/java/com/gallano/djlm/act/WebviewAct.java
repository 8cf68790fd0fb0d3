/*
 * Shows web pages in a WebView. A non-empty "url" extra is loaded directly. Otherwise a background
 * request fetches a set of links, and the "tag" extra picks the one to load. Server replies,
 * progress and title events are posted to mHandler, which changes views on the main thread. The
 * WebViewClient keeps the last finished or failed address in url for refresh, and it swaps a
 * bundled error page in for failed loads. The back arrow and back key follow web history, except
 * on two management titles. Each file-chooser request from the page parks its callback in
 * mUploadMessage until onActivityResult answers it.
 */
package com.gallano.djlm.act;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.djentity.CEDJDataBox;
import com.gartetia.taxi.core.entity.LMClerkAndYJ;
import com.gallano.djlm.MainApp;
import com.gallano.djlm.R;
import com.gallano.djlm.util.AppUtils;

public class WebviewAct extends BaseAct {

	private ProgressDialog mProgressDialog;
	private ProgressBar mProgressBar;
	private View closeV;
	private String url;

	private final static int MSG_TITLE_SHOW_CLOSE = 100;
	private final static int MSG_HIDE_PROCESS_BAR = 101;

	private WebView webView;
	private Context context;
	private String agreement;
	/**
	 * Chooses which fetched link the success message loads (1, 2, 5 or 6). At 6 it also lets a
	 * jump to the customer page close the screen. It is read from the "tag" extra in initControls
	 * and defaults to 1.
	 */
	private int tag = 1;

	private static final int FILECHOOSER_RESULTCODE = 1;
	/**
	 * Callback of the page's pending file chooser. It is set when a chooser opens, then answered
	 * and cleared in onActivityResult.
	 */
	private ValueCallback<Uri> mUploadMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		context = this;
		// initControls must run before the fetch below, because it sets mMainApp and tag, which
		// the runnable and the result handler read.
		initControls();
		initClick();
		this.agreement = this.getIntent().getStringExtra("url");
		if (this.agreement != null && this.agreement.length() > 0) {
			webView.loadUrl(this.agreement);
		} else {
			MainApp.executorService.execute(mGetWebRunnable);
		}
	}

	private void initClick() {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// On the two titled management pages the arrow closes the screen at once instead
				// of walking back through web history.
				if ("员工管理".equals(((TextView) findViewById(R.id.title)).getText().toString()) || "佣金管理".equals(((TextView) findViewById(R.id.title)).getText().toString())) {
					finish();
				} else {
					if (webView.canGoBack()) {
						webView.goBack();
					} else {
						finish();
					}
				}
			}
		});
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	public void initControls() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("请稍等...");
		mProgressDialog.setCancelable(true);

		mProgressBar = (ProgressBar) findViewById(R.id.loading_pb);
		mProgressBar.setIndeterminate(true);
		closeV = findViewById(R.id.title_close);
		closeV.setOnClickListener(mClickListener);
		findViewById(R.id.title_refresh).setVisibility(View.VISIBLE);
		findViewById(R.id.title_refresh).setOnClickListener(mClickListener);

		webView = (WebView) findViewById(R.id.webview);
		webView.clearCache(true);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setAllowFileAccess(false);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		webView.setWebChromeClient(new WebChromeClient() {

			public void onProgressChanged(WebView view, int progress) {
				if (progress == 100) {
					// Sent through mHandler so the bar is hidden on the main thread once the page
					// reports full progress.
					mHandler.sendEmptyMessage(MSG_HIDE_PROCESS_BAR);
				}
				super.onProgressChanged(view, progress);
			}

			// These overloads carry no @Override because WebChromeClient's public API doesn't
			// declare them. Each one opens a chooser for any file type under the same request
			// code.
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
			}

			public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
			}
		});

		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String Url) {

				// Returning true below means the WebView never follows a link by itself: each one
				// is handled here or reloaded through loadUrl. A gohome_order link starts MainAct
				// in a fresh task and closes this screen.
				if (Url.contains("gohome_order")) {
					Intent intent = new Intent(context, MainAct.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(intent);
					finish();
				} else {
					// Only on the add-customer screen (tag 6) does going to the customer list
					// close the screen instead of loading it.
					if (Url.contains("Customer_manage.html") && tag == 6) {
						finish();
					} else {
						view.loadUrl(Url);
					}
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String Url) {
				// Holds the last finished URL so refresh can reload it. It stays null until the
				// first page finishes or fails; the bundled error page keeps the failed page.
				if (!"file:///android_asset/error.html".equals(Url)) {
					url = Url;
				}
				if (view.getTitle() != null) {
					((TextView) findViewById(R.id.title)).setText(view.getTitle());
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Each new load clears the failure flag and shows the close button.
				// onReceivedError sets the flag again if this load fails.
				isFailed = false;
				mHandler.sendEmptyMessage(MSG_TITLE_SHOW_CLOSE);
				((TextView) findViewById(R.id.title)).setText("加载中...");
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Loading the bundled error page fires onPageStarted and onPageFinished again. The
				// title then follows that asset page; url keeps the failed page for refresh.
				view.stopLoading();
				// Blanks the failed content before the bundled error page replaces it.
				view.clearView();
				isFailed = true;
				url = failingUrl;
				((TextView) findViewById(R.id.title)).setText("加载失败");
				view.loadUrl("file:///android_asset/error.html");
			}

		});

		mMainApp = (MainApp) getApplication();
		tag = this.getIntent().getIntExtra("tag", 1);
		((TextView) findViewById(R.id.title)).setText("");
		loadingPd = new ProgressDialog(AppUtils.getLightThemeDialogContext(this));
		loadingPd.setCancelable(false);
		loadingPd.setMessage("数据加载中，请稍等...");
	}

	/**
	 * Hands the file picked for the page (or null when none was) to the page's waiting callback.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == FILECHOOSER_RESULTCODE && mUploadMessage != null) {
			mUploadMessage.onReceiveValue(data == null || resultCode != RESULT_OK ? null : data.getData());
			// Cleared so that a later result for the same request code can't reach a callback that
			// was already answered.
			mUploadMessage = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// With history, back closes the screen on the two management titles and steps back
		// elsewhere. Without history, the default key handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			ret = true;
			if ("员工管理".equals(((TextView) findViewById(R.id.title)).getText().toString()) || "佣金管理".equals(((TextView) findViewById(R.id.title)).getText().toString()))
				finish();
			else {
				webView.goBack();
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Reloads url, the last page that finished loading or failed to.
	 */
	protected void doRefresh() {
		((TextView) findViewById(R.id.title)).setText("加载中...");
		webView.loadUrl(url);
	}

	private final String TIP_LOADING = "数据加载中，请稍等...";
	/**
	 * These codes share mHandler's switch with MSG_TITLE_SHOW_CLOSE and MSG_HIDE_PROCESS_BAR, so
	 * all five values must stay distinct.
	 */
	private final int MSG_GET_WEB_SUCCESS = 0;
	private final int MSG_GET_WEB_FAILED = 1;
	private final int MSG_GET_WEB_FAILED_TOKEN = 2;
	private ProgressDialog loadingPd;
	private MainApp mMainApp;
	private boolean isFailed = false;

	private Runnable mGetWebRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs on the executor and sends the current user's token, ID and sub_mobile as
			// parameters. The reply arrives through mCoreListener.
			CoreLayer.getInstance().doGetWeb(mCoreListener, mMainApp.mCoreData,
					AppUtils.getWebParams(mMainApp.getAppData().mCurrentUser.mToken, mMainApp.getAppData().mCurrentUser.mID, mMainApp.getAppData().mCurrentUser.sub_mobile));
		}
	};

	private CoreMsgListener mCoreListener = new CoreMsgListener() {

		@Override
		public void onCoreMsg(CoreMsg cmsg) {
			loadingPd.dismiss();
			// Code 200 carries the link set, and 8010 sends the user back to login with the
			// server's message. Any other code is shown as a toast. Each case is forwarded to
			// mHandler so that views are touched only on the main thread.
			if (cmsg.mEventCode == 200) {
				CEDJDataBox dataBox = (CEDJDataBox) cmsg.mEventObject;
				mHandler.obtainMessage(MSG_GET_WEB_SUCCESS, dataBox.lmClerkAndYJ).sendToTarget();
			} else if (cmsg.mEventCode == 8010) {
				mHandler.obtainMessage(MSG_GET_WEB_FAILED_TOKEN, cmsg.mEventMsg).sendToTarget();
			} else {
				mHandler.obtainMessage(MSG_GET_WEB_FAILED, cmsg.mEventMsg).sendToTarget();
			}
		}
	};

	/**
	 * Created without a Looper while the activity is constructed, so it handles messages on the
	 * main thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TITLE_SHOW_CLOSE:
				closeV.setVisibility(View.VISIBLE);
				break;
			case MSG_HIDE_PROCESS_BAR:
				mProgressBar.setVisibility(View.GONE);
				break;
			case MSG_GET_WEB_SUCCESS:
				LMClerkAndYJ lmClerkAndYJ = (LMClerkAndYJ) msg.obj;
				if (lmClerkAndYJ != null) {
					// Tag picks the link: 1 loads yongjin, 2 clerk, 5 customer and 6 add_customer.
					// Any other tag, or a null result, loads nothing.
					if (tag == 1) {
						webView.loadUrl(lmClerkAndYJ.yongjin);
					} else if (tag == 2) {
						webView.loadUrl(lmClerkAndYJ.clerk);
					} else if (tag == 5) {
						webView.loadUrl(lmClerkAndYJ.customer);
					} else if (tag == 6) {
						webView.loadUrl(lmClerkAndYJ.add_customer);
					}
				}
				break;
			case MSG_GET_WEB_FAILED:
				AppUtils.toastMessageShort(WebviewAct.this, (String) msg.obj);
				break;
			case MSG_GET_WEB_FAILED_TOKEN:
				AppUtils.gotoLogin(WebviewAct.this, (String) msg.obj);
				break;
			}
		}
	};

	View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Close finishes regardless of web history, while refresh reloads url.
			if (v.getId() == R.id.title_close) {
				finish();
			} else if (v.getId() == R.id.title_refresh) {
				doRefresh();
			}
		}
	};

}
