/*
 * Shows the user's saved customers in a pull-to-refresh list and returns the one that is tapped to
 * the calling activity. Each onResume and each pull starts refreshOriginList, which runs
 * mGetOriginListRunnable on the shared executor. That runnable asks CoreLayer for the list, and
 * mCoreListener turns the reply into a message for mHandler. mHandler then fills the list, shows
 * the error view, or sends the user to login. The isRefreshing flag is set before a request and
 * cleared in mCoreListener, so only one request runs at a time.
 */
package com.gallano.djlm.act;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.djentity.CEDJCustomer;
import com.gartetia.taxi.core.djentity.CEDJDataBox;
import com.gallano.djlm.MainApp;
import com.gallano.djlm.R;
import com.gallano.djlm.adapter.OriginAdapter;
import com.gallano.djlm.helper.TitleHelper;
import com.gallano.djlm.util.AppUtils;
import com.gallano.djlm.widget.PullToRefreshListView;
import com.chinamworld.util.ViewUtil;

import java.util.ArrayList;

/**
 * 常用客户列表
 * */
public class OriginList extends BaseAct {

	private final String TAG = getClass().getSimpleName();
	private final String TIP_LOADING = "数据加载中，请稍等...";
	private final int POOL_SIZE = 2;// 线程池线程数量
	private final int PAGE_SIZE = 10;// 每页加载订单数量

	/**
	 * what values for mHandler; mCoreListener picks one of these from the reply's event code.
	 */
	private final int MSG_GET_ORIGIN_LIST_SUCCESS = 0;
	private final int MSG_GET_ORIGIN_LIST_FAILED = 1;
	private final int MSG_GET_ORIGIN_LIST_FAILED_TOKEN = 2;

	private String mOrderStatus = "TRIP";
	private Context context;
	private MainApp mMainApp;
	private ProgressDialog loadingPd;
	private RelativeLayout customer_lay;
	private LinearLayout errorLl;
	private ImageView errorIv;
	private TextView errorTv;
	private TextView add_customer;
	private PullToRefreshListView originlist;
	private OriginAdapter originAdapter;

	/**
	 * Set by refreshOriginList and cleared only in mCoreListener, so a pull made while a load is
	 * running is ignored.
	 */
	private boolean isRefreshing;

	private int position = 3;
	/**
	 * Comes from the "id" intent extra, is null if that extra is absent, and is handed to the
	 * adapter in onCreate.
	 */
	private String id = "";

	private long mPage;
	private long mPageTotal;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_originlist);
		context = this;
		id = getIntent().getStringExtra("id");
		initControls();
		inttClick();
		// The adapter is only attached to the list in showOriginList, once the first successful
		// reply arrives.
		originAdapter = new OriginAdapter(this);
		originAdapter.setid(id);
	}

	public void initControls() {
		mMainApp = (MainApp) getApplication();
		TitleHelper.initTitle(context, findViewById(R.id.title_all), "常用客户列表");
		errorLl = (LinearLayout) findViewById(R.id.error_ll);
		errorIv = (ImageView) findViewById(R.id.error_iv);
		errorTv = (TextView) findViewById(R.id.error_tv);
		add_customer = (TextView) findViewById(R.id.add_customer);
		add_customer.setVisibility(View.VISIBLE);
		originlist = (PullToRefreshListView) findViewById(R.id.order_c_ll);
		ViewUtil.initListView(originlist);
		originlist.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A pull-to-refresh loads without the blocking dialog. The list's own refresh
				// indicator is closed in MSG_GET_ORIGIN_LIST_SUCCESS.
				refreshOriginList(false);
			}
		});
		customer_lay = (RelativeLayout) findViewById(R.id.customer_lay);
		// Not cancelable, so the blocking dialog stays up until mCoreListener dismisses it.
		loadingPd = new ProgressDialog(AppUtils.getLightThemeDialogContext(this));
		loadingPd.setCancelable(false);
		loadingPd.setMessage(TIP_LOADING);
	}

	private void inttClick() {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		add_customer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Because onResume reloads the list, a customer added on this page appears when
				// the user comes back.
				Intent intent = new Intent(context, WebviewAct.class);
				intent.putExtra("tag", 6);
				context.startActivity(intent);
			}
		});
		originlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// The adapter index is the list position minus one, so list position 0 is never
				// read as a customer.
				CEDJCustomer customer = (CEDJCustomer) originAdapter.getItem(position - 1);
				intent.putExtra("customer", customer);
				// The chosen customer goes back as the "customer" extra with RESULT_OK, and the
				// activity closes.
				OriginList.this.setResult(RESULT_OK, intent);
				OriginList.this.finish();
			}
		});
	}

	public void onResume() {
		super.onResume();
		// Every return to the foreground reloads the list, with the blocking dialog shown.
		refreshOriginList(true);
	}

	/**
	 * 刷新列表
	 * */
	private void refreshOriginList(boolean isShowLoading) {
		// If a load is already running, this call does nothing, including not showing the dialog.
		if (!isRefreshing) {
			isRefreshing = true;
			if (isShowLoading) {
				loadingPd.show();
			}
			MainApp.executorService.execute(mGetOriginListRunnable);
		}
	}

	/**
	 * 取客户列表任务线程
	 * */
	private Runnable mGetOriginListRunnable = new Runnable() {

		@Override
		public void run() {
			// The same doLMEditCustomer call is used with the "select" operation, built from the
			// current user's token and ID.
			CoreLayer.getInstance().doLMEditCustomer(mCoreListener, mMainApp.mCoreData,
			    AppUtils.getDoLMOriginListParams(mMainApp.getAppData().mCurrentUser.mToken, mMainApp.getAppData().mCurrentUser.mID,
			        "select"));

		}
	};

	private CoreMsgListener mCoreListener = new CoreMsgListener() {

		@Override
		public void onCoreMsg(CoreMsg cmsg) {
			// The dialog and the isRefreshing flag are reset before any branch, so a later refresh
			// can start even after a failure.
			loadingPd.dismiss();
			isRefreshing = false;
			// Code 200 carries a CEDJDataBox; 8010 goes to the token-failure message; any other
			// code is shown as a network error.
			if (cmsg.mEventCode == 200) {
				CEDJDataBox dataBox = (CEDJDataBox) cmsg.mEventObject;
				mPage = dataBox.mPage;
				mPageTotal = dataBox.mPageTotal;
				mHandler.obtainMessage(MSG_GET_ORIGIN_LIST_SUCCESS, dataBox.customers).sendToTarget();
			} else if (cmsg.mEventCode == 8010) {
				mHandler.obtainMessage(MSG_GET_ORIGIN_LIST_FAILED_TOKEN, cmsg.mEventMsg).sendToTarget();
			} else {
				mHandler.obtainMessage(MSG_GET_ORIGIN_LIST_FAILED, cmsg.mEventMsg).sendToTarget();
			}
		}
	};
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_GET_ORIGIN_LIST_SUCCESS:
					originlist.onRefreshComplete();
					// The customers are copied into a new list before display, so the list from
					// the reply is not handed to the adapter.
					ArrayList<CEDJCustomer> customers = (ArrayList<CEDJCustomer>) msg.obj;
					ArrayList<CEDJCustomer> customer = new ArrayList<CEDJCustomer>();
					for (CEDJCustomer cu : customers) {
						customer.add(cu);
					}
					showOriginList(customer);
					break;
				case MSG_GET_ORIGIN_LIST_FAILED:
					// On failure the list is hidden and the error view shows the server's message
					// text.
					originlist.setVisibility(View.GONE);
					errorLl.setVisibility(View.VISIBLE);
					errorIv.setImageResource(R.drawable.network_error);
					errorTv.setText((String) msg.obj);
					break;
				case MSG_GET_ORIGIN_LIST_FAILED_TOKEN:
					// Redirects to login with the server's message.
					AppUtils.gotoLogin(OriginList.this, (String) msg.obj);
					break;
			}
		}
	};

	protected void showOriginList(ArrayList<CEDJCustomer> customers) {
		// An empty or null result hides the list and shows the empty-state image in the error
		// view, leaving errorTv's text as it was.
		if (customers == null || customers.size() == 0) {
			originlist.setVisibility(View.GONE);
			errorIv.setImageResource(R.drawable.zanwudingdan);
			errorLl.setVisibility(View.VISIBLE);
		} else {
			originlist.setVisibility(View.VISIBLE);
			errorLl.setVisibility(View.GONE);
			ArrayList<Object> itemList = new ArrayList<Object>();
			for (CEDJCustomer cedjCustomer : customers) {
				itemList.add(cedjCustomer);
			}
			// The adapter's items are replaced as a whole, and setAdapter rebinds the list to show
			// them.
			originAdapter.itemList = itemList;
			originlist.setAdapter(originAdapter);
		}
	}

}
