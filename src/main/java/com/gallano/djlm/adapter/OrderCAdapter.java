/*
 * Lists CEDJOrderInfo orders grouped under day headers, each with a status label, a call/push
 * button and a cancel button. Cancel opens a FreeDialog; confirming it shows a progress dialog and
 * sends the cancel request on MainApp.executorService. The push button does the same through
 * doPushOrder. Both requests report to coreMsgListener, which moves the result to the main thread,
 * dismisses the shared mProgressDialog, shows a toast and may call onOrderRefreshListener so the
 * owner can reload itemList.
 */
package com.gallano.djlm.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.djentity.CEDJOrder;
import com.gartetia.taxi.core.djentity.CEDJOrderInfo;
import com.gallano.djlm.MainApp;
import com.gallano.djlm.R;
import com.gallano.djlm.act.LoginAct;
import com.gallano.djlm.util.AppUtils;
import com.gallano.djlm.util.TimeC;
import com.gallano.djlm.widget.FreeDialog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class OrderCAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Activity act;
	private MainApp mainApp;
	public ArrayList<Object> itemList = new ArrayList<Object>();

	public OrderCAdapter(Context context) {
		this.act = (Activity) context;
		this.mainApp = (MainApp) act.getApplication();
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	public Object getItem(int position) {
		return itemList.get(position);
	}

	private static final int TYPE_INFO = 0;
	private static final int TYPE_ORDER = 1;
	private static final int TYPE_NUM = 2;

	public int getItemViewType(int position) {
		Object obj = getItem(position);
		if (obj instanceof String) {
			return TYPE_INFO;
		} else {
			return TYPE_ORDER;
		}
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_NUM;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every entry is cast to CEDJOrderInfo, so itemList must hold only that type.
		final CEDJOrderInfo obj = (CEDJOrderInfo) getItem(position);
		final Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.order_q_item, parent, false);
			holder = new Holder();
			holder.order_day = (TextView) convertView.findViewById(R.id.order_day);
			holder.order_time = (TextView) convertView.findViewById(R.id.order_time);

			holder.order_status = (TextView) convertView.findViewById(R.id.order_status);
			holder.order_call = (Button) convertView.findViewById(R.id.order_call);
			holder.order_cencel = (Button) convertView.findViewById(R.id.order_cencel);
			holder.drive = convertView.findViewById(R.id.drive);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		initOrderItemV(holder, obj, position);

		return convertView;
	}

	private void initOrderItemV(Holder holder, final CEDJOrderInfo obj, int pos) {
		// For a dash-separated YMD the header joins the second and third parts around a fixed
		// character. With fewer than three parts, s[2] throws and the catch shows the raw YMD
		// instead.
		String s[] = obj.mOrder.YMD.split("-");
		// The header and divider show on the first row and wherever YMD differs from the previous
		// entry. For example, rows with days A, A, B show headers at positions 0 and 2 only, so
		// itemList should be ordered by day.
		if (pos == 0) {
			holder.order_day.setVisibility(View.VISIBLE);
			holder.drive.setVisibility(View.VISIBLE);
			try {
				holder.order_day.setText(s[1] + "\u6708" + s[2]);
			} catch (Exception e) {
				holder.order_day.setText(obj.mOrder.YMD);
			}
		} else if (obj.mOrder.YMD.equals(((CEDJOrderInfo) itemList.get(pos - 1)).mOrder.YMD)) {
			holder.order_day.setVisibility(View.GONE);
			holder.drive.setVisibility(View.GONE);

		} else {
			try {
				holder.order_day.setText(s[1] + "\u6708" + s[2]);
			} catch (Exception e) {
				holder.order_day.setText(obj.mOrder.YMD);
			}
			holder.order_day.setVisibility(View.VISIBLE);
			holder.drive.setVisibility(View.VISIBLE);
		}
		// The 1000L literal keeps the product in long arithmetic, turning mCreateTime from seconds
		// into milliseconds before it is passed on as a string.
		holder.order_time.setText(TimeC.strFormatTimeStrYyyyMmDd("" + obj.mOrder.mCreateTime * 1000L));
		// A status outside these four leaves the label and call button as a previous binding of a
		// recycled row set them.
		if (obj.mOrder.mOrderStatus.equals("WAITING")) {
			holder.order_status.setText("\u7b49\u5f85\u63a5\u5355");
			holder.order_call.setVisibility(View.GONE);
		} else if (obj.mOrder.mOrderStatus.equals("COMING")) {
			holder.order_status.setText("\u6b63\u5728\u670d\u52a1");
			holder.order_call.setVisibility(View.VISIBLE);
		} else if (obj.mOrder.mOrderStatus.equals("CANCEL")) {
			holder.order_status.setText("\u8ba2\u5355\u53d6\u6d88");
			holder.order_call.setVisibility(View.GONE);
		} else if (obj.mOrder.mOrderStatus.equals("BAO")) {
			holder.order_status.setText("\u670d\u52a1\u5b8c\u6210");
			holder.order_call.setVisibility(View.GONE);
		}
		if (obj.mOrder.can_cancel) {
			holder.order_cencel.setVisibility(View.VISIBLE);
		} else {
			holder.order_cencel.setVisibility(View.GONE);
		}
		// When push_type is not "all", the button is always shown and becomes the push action,
		// overriding any hiding done by the status checks. When it is "all", the visibility chosen
		// by status stands.
		if ("all".equals(obj.mOrder.push_type)) {
			holder.order_call.setText("\u8054\u7cfb\u53f8\u673a");
		} else {
			holder.order_call.setVisibility(View.VISIBLE);
			holder.order_call.setText("\u63a8\u9001\u5168\u90e8\u53f8\u673a");

		}
		// Listeners are set again on each bind, so a recycled button acts on this row's obj and
		// not on the order it was first bound to.
		holder.order_call.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ("all".equals(obj.mOrder.push_type)) {
					AppUtils.only_call_service(act, obj.mPartner.mMobile);
				} else {
					pushAllDrivers(obj.mOrder);
				}
			}
		});
		holder.order_cencel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cencel(obj);
			}
		});
	}

	/**
	 * Builds the confirm dialog inside onCreate, because the dialog's views exist only after
	 * super.onCreate inflates R.layout.cencal_order.
	 */
	private void cencel(final CEDJOrderInfo obj) {
		FreeDialog dialog = new FreeDialog(act, R.layout.cencal_order) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				TextView ok = (TextView) findViewById(R.id.ok);
				TextView cencal = (TextView) findViewById(R.id.cencal);
				cencal.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						dismiss();
					}
				});
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The progress dialog is stored in the shared field before the request
						// starts, so the callback can dismiss it later.
						mProgressDialog = ProgressDialog.show(AppUtils.getLightThemeDialogContext(act), "\u8bf7\u7b49\u5f85", "\u6b63\u5728\u8bf7\u6c42\u53d6\u6d88\u884c\u7a0b... ", true, false);
						mProgressDialog.setCancelable(true);
						core_doDJUserCancelOrder(obj.mOrder.mID);
						// Only the confirm dialog closes here; the request keeps running on the
						// executor thread.
						dismiss();
					}
				});
			}
		};
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	class Holder {
		TextView order_time;
		TextView order_day;
		TextView order_status;
		Button order_call;
		Button order_cencel;
		View drive;
	}

	/**
	 * Views are touched only after the result moves to the main thread, either through mHandler or
	 * through runOnUiThread. Event type 438 goes to mHandler with the message text as obj, while
	 * 471 is handled inline.
	 */
	CoreMsgListener coreMsgListener = new CoreMsgListener() {

		@Override
		public void onCoreMsg(CoreMsg cmsg) {
			// Success and failure both go to mHandler, each with the message text from the event.
			if (cmsg.mEventType == 438) {
				if (cmsg.mEventCode == HttpURLConnection.HTTP_OK) {
					mHandler.obtainMessage(MSG_GET_CENCAL_ORDER_SUCCESS, cmsg.mEventMsg).sendToTarget();
				} else {
					mHandler.obtainMessage(MSG_GET_CENCAL_ORDER_FAILED, cmsg.mEventMsg).sendToTarget();
				}
			} else if (cmsg.mEventType == 471) {
				if (cmsg.mEventCode == HttpURLConnection.HTTP_OK) {
					act.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mProgressDialog.dismiss();
							Toast.makeText(act, "\u4e0b\u5355\u6210\u529f", Toast.LENGTH_SHORT).show();
							if (onOrderRefreshListener != null) {
								onOrderRefreshListener.onRefresh();
							}
						}
					});

				} else if (cmsg.mEventCode == 8010) {
					act.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mProgressDialog.dismiss();
							// 清理登录信息
							act.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("is_auto_login", false).commit();
							// 退出重新登录
							Intent in = new Intent(act, LoginAct.class);
							in.putExtra("tag", 0);
							// NEW_TASK together with CLEAR_TASK drops the existing task, so Back
							// cannot return to the order screens.
							in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							act.startActivity(in);

						}
					});

				} else {
					act.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mProgressDialog.dismiss();
							Toast.makeText(act, "\u4e0b\u5355\u5931\u8d25", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}
	};
	/**
	 * Built without a Looper argument, so it handles messages on the looper of the thread that
	 * creates the adapter.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Both cases dismiss the progress dialog, toast the message text and refresh; only the
			// order of the toast and the refresh differs.
			case MSG_GET_CENCAL_ORDER_SUCCESS:
				mProgressDialog.dismiss();
				if (onOrderRefreshListener != null) {
					onOrderRefreshListener.onRefresh();
				}
				Toast.makeText(act, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case MSG_GET_CENCAL_ORDER_FAILED:
				mProgressDialog.dismiss();
				Toast.makeText(act, (String) msg.obj, Toast.LENGTH_SHORT).show();
				if (onOrderRefreshListener != null) {
					onOrderRefreshListener.onRefresh();
				}
				break;
			}
		};
	};
	/**
	 * These final fields have constant initializers, so they count as constant expressions and can
	 * serve as case labels in the switch.
	 */
	private final int MSG_GET_CENCAL_ORDER_FAILED = 1;
	private final int MSG_GET_CENCAL_ORDER_SUCCESS = 0;
	private ProgressDialog mProgressDialog;
	/**
	 * May be null, in which case results are only shown as toasts and no reload happens.
	 */
	public OrderRefreshListener onOrderRefreshListener;

	public interface OrderRefreshListener {
		public void onRefresh();
	}

	/**
	 * Reads the current user's token on the calling thread and sends orderid and uid as the
	 * request params. The CoreLayer call itself runs on the executor, off the main thread.
	 */
	private void core_doDJUserCancelOrder(int id) {
		String uid = mainApp.getAppData().mCurrentUser.mToken;
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("orderid", id + "");
		params.put("uid", uid);
		MainApp.executorService.execute(new Runnable() {

			@Override
			public void run() {
				CoreLayer.getInstance().doDJUserCancelOrder(coreMsgListener, mainApp.mCoreData, params);
			}
		});
	}

	public OrderRefreshListener getOnOrderRefreshListener() {
		return onOrderRefreshListener;
	}

	public void setOnOrderRefreshListener(OrderRefreshListener onOrderRefreshListener) {
		this.onOrderRefreshListener = onOrderRefreshListener;
	}

	/**
	 * Sends the push-all request with the current user's token and ID and the order's ID. The
	 * result arrives at coreMsgListener as event type 471.
	 */
	private void pushAllDrivers(final CEDJOrder obj) {
		// 推送全部司机
		mProgressDialog = ProgressDialog.show(AppUtils.getLightThemeDialogContext(act), "\u8bf7\u7b49\u5f85", "\u6b63\u5728\u63a8\u9001\u5168\u90e8\u53f8\u673a", true, false);
		mProgressDialog.setCancelable(true);
		MainApp.executorService.execute(new Runnable() {

			@Override
			public void run() {
				CoreLayer.getInstance().doPushOrder(coreMsgListener, mainApp.mCoreData, AppUtils.getPushALLParams(mainApp.getAppData().mCurrentUser.mToken, mainApp.getAppData().mCurrentUser.mID, obj.mID + ""));
			}
		});

	}
}
