/*
 * Shows the signed-in user's orders with status TRIP as a pull-to-refresh list. Each refresh runs
 * one order-list request on the app's executor, and isRefreshing keeps requests from overlapping.
 * The core callback sorts the reply by event code and posts it to mHandler, which updates the list
 * or an error panel, or hands over to login. Refreshes come from creation, every resume, the pull
 * gesture and the adapter's refresh callback.
 */
package com.gallano.djlm.act;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.djentity.CEDJDataBox;
import com.gartetia.taxi.core.djentity.CEDJOrderInfo;
import com.gallano.djlm.MainApp;
import com.gallano.djlm.R;
import com.gallano.djlm.adapter.OrderCAdapter;
import com.gallano.djlm.helper.TitleHelper;
import com.gallano.djlm.util.AppUtils;
import com.gallano.djlm.widget.PullToRefreshListView;
import com.chinamworld.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class OrderQuery extends BaseAct {

	private final String TAG = getClass().getSimpleName();
	
	private final String TIP_LOADING = "数据加载中，请稍等...";
	private final int POOL_SIZE = 2; // 线程池尺寸
	private final int PAGE_SIZE = 10;
	private final int MSG_GET_ORDER_SUCCESS = 0;
	private final int MSG_GET_ORDER_FAILED = 1;
	private final int MSG_GET_ORDER_FAILED_TOKEN = 2;
	
	private Context context;
	
	private ImageView errorIv;
	private TextView errorTv;
	private LinearLayout errorLl;
	private PullToRefreshListView orderLl;
	private MainApp mMainApp;
	private OrderCAdapter orderCAdapter;
	
	private ProgressDialog loadingPd;
	private String mOrderStatus = "TRIP";
	/**
	 * True from the start of a request until its callback runs; a refresh asked for in the
	 * meantime is dropped rather than queued.
	 */
	private boolean isRefreshing;
	/**
	 * Page numbers from the last successful reply; each request asks for page 1.
	 */
	private long mPage;
	private long mPageTotal;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_orderquery);
		context = this;
		initControls();
		inttClick();
		// The adapter is built before the first refresh so that showOrders can fill it when the
		// reply arrives.
		orderCAdapter = new OrderCAdapter(this);
		orderCAdapter.setOnOrderRefreshListener(new OrderCAdapter.OrderRefreshListener() {		
			@Override
			public void onRefresh() {
				refreshOrder(false);
			}
		});	
		refreshOrder(true);
	}

	public void initControls() {
		mMainApp = (MainApp) getApplication();
		TitleHelper.initTitle(context, findViewById(R.id.title_all),
				"订单查询");
		errorLl = (LinearLayout) findViewById(R.id.error_ll);
		errorIv = (ImageView) findViewById(R.id.error_iv);
		errorTv = (TextView) findViewById(R.id.error_tv);
		orderLl = (PullToRefreshListView) findViewById(R.id.order_c_ll);
		ViewUtil.initListView(orderLl);
		orderLl.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshOrder(false);
			}
		});
		loadingPd = new ProgressDialog(AppUtils.getLightThemeDialogContext(this));
		// The user cannot cancel the dialog; the core callback closes it.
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
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onResume follows onCreate, so this refreshOrder(true) is skipped if the request started
		// in onCreate is still running.
		refreshOrder(true);
	}

	private void refreshOrder(boolean isShowLoading) {
		if (!isRefreshing) {
			isRefreshing = true;
			// Pull and adapter refreshes pass false because the list shows its own progress; only
			// onCreate and onResume show the dialog.
			if (isShowLoading) {
				loadingPd.show();
			}
			MainApp.executorService.execute(mGetOrderRunnable);
		}
	}

	private Runnable mGetOrderRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs on an executor thread; the parameters carry the current user's token, id and
			// sub_mobile, the action view_order, page 1, PAGE_SIZE of 10 and the status filter.
			CoreLayer.getInstance().doLMORDERLIST(
					mCoreListener,
					mMainApp.mCoreData,
					AppUtils.getDoLMOrderListParams(mMainApp.getAppData().mCurrentUser.mToken,
							mMainApp.getAppData().mCurrentUser.mID,
							"view_order", 1L, PAGE_SIZE,
							mOrderStatus, mMainApp.getAppData().mCurrentUser.sub_mobile));
		}
	};

	private CoreMsgListener mCoreListener = new CoreMsgListener() {
		@Override
		public void onCoreMsg(CoreMsg cmsg) {
			// Code 200 carries a CEDJDataBox whose order list goes to the success branch, 8010
			// goes to the token branch, and any other code goes to the general error branch, each
			// with the event message.
			loadingPd.dismiss();
			isRefreshing = false;
			if (cmsg.mEventCode == 200) {
				CEDJDataBox dataBox = (CEDJDataBox) cmsg.mEventObject;
				mPage = dataBox.mPage;
				mPageTotal = dataBox.mPageTotal;
				mHandler.obtainMessage(MSG_GET_ORDER_SUCCESS,
						dataBox.mUserOrderList).sendToTarget();
			} else if (cmsg.mEventCode == 8010) {
				mHandler.obtainMessage(MSG_GET_ORDER_FAILED_TOKEN,
						cmsg.mEventMsg).sendToTarget();
			} else {
				mHandler.obtainMessage(MSG_GET_ORDER_FAILED, cmsg.mEventMsg)
						.sendToTarget();
			}
		}
	};

	/**
	 * Bound to the thread that creates the activity, so the view changes below run there; every
	 * branch first ends the pull-to-refresh animation.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_ORDER_SUCCESS:
				orderLl.onRefreshComplete();
				// The reply list is copied into a new list before display.
				List<CEDJOrderInfo> ordersOri = (List<CEDJOrderInfo>) msg.obj;
				List<CEDJOrderInfo> orders = new ArrayList<CEDJOrderInfo>();
				for (CEDJOrderInfo orderInfo : ordersOri) {	
					orders.add(orderInfo);
				}			
				showOrders(orders);
				break;
			case MSG_GET_ORDER_FAILED:
				orderLl.onRefreshComplete();
				orderLl.setVisibility(View.GONE);
				errorLl.setVisibility(View.VISIBLE);
				// A failed request hides the list and shows the network-error image with the
				// reply's message.
				errorIv.setImageResource(R.drawable.network_error);
				errorTv.setText((String) msg.obj);
				break;
			case MSG_GET_ORDER_FAILED_TOKEN:
				orderLl.onRefreshComplete();
				// The token failure message is handed to AppUtils.gotoLogin along with this
				// activity.
				AppUtils.gotoLogin(OrderQuery.this, (String) msg.obj);
				break;
			}
		}
	};
	
	protected void showOrders(List<CEDJOrderInfo> orders) {	
		// A null or empty result shows the empty-orders image in the same panel used for errors.
		if (orders == null || orders.size() == 0) {
			orderLl.setVisibility(View.GONE);
			errorIv.setImageResource(R.drawable.zanwudingdan);
			errorLl.setVisibility(View.VISIBLE);
			return;
		}		
		orderLl.setVisibility(View.VISIBLE);
		errorLl.setVisibility(View.GONE);
		ArrayList<Object> itemList = new ArrayList<Object>();
		for (CEDJOrderInfo orderInfo : orders) {
			itemList.add(orderInfo);
		}
		// On each success the adapter gets a fresh list and is set on the list view again.
		orderCAdapter.itemList = itemList;
		orderLl.setAdapter(orderCAdapter);
	}
}
