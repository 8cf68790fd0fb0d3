/*
 * Lets the user pick a commission percentage from fixed picker options and save it to the server.
 * onCreate reads the saved percentage and income shares from SPUtil and fills the fields. Saving
 * runs doPriceTemplate on the executor. coreMsgListener keeps only event type 453 replies and
 * forwards them to mHandler, so dialogs and fields change on the main thread. The chosen value is
 * written back to SPUtil only after the server reports success.
 */
package com.gallano.djlm.act;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.djentity.CEDJDataBox;
import com.gallano.djlm.MainApp;
import com.gallano.djlm.R;
import com.gallano.djlm.helper.TitleHelper;
import com.gallano.djlm.util.SPUtil;
import com.bigkoo.pickerview.OptionsPickerView;
import com.cf.picker.OptionBean;

import java.util.ArrayList;
import java.util.HashMap;

public class YongJinSetAct extends BaseAct {

	private final static int MSG_SAVE_TMEPLATE_SUC = 100;
	private final static int MSG_SAVE_TMEPLATE_FAIL = 101;

	private Context context;
	private EditText yongjinV;
	private EditText mYongjinOther,mYongjinOther1;
	/**
	 * Percentage chosen in the picker. It starts from the saved value and is stored again only
	 * after a successful save.
	 */
	private int yongjin;
	/**
	 * taxi_income and user_income are read from SPUtil in onCreate and only displayed; nothing
	 * here changes them.
	 */
	public int taxi_income;
	public int user_income;
	private ProgressDialog loadingPd;
	private TextView titleRightTv,mOtherText;
	private MainApp mMainApp;
	private OptionsPickerView yongjinOpPickerV;
	private ArrayList<OptionBean> yongjinItemS = new ArrayList<OptionBean>();
	private int max_yongjin = 31;
	ProgressBar loadingPb;
	ScrollView mainScrollView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		mMainApp = (MainApp) this.getApplication();
		setContentView(R.layout.act_yongjin_set);
		// Must run after mMainApp is set, and before initControls, whose picker is built from
		// yongjinItemS.
		initOptionS();
		yongjin = SPUtil.getYongjin(context);
		user_income = SPUtil.getUser_income(context);
		taxi_income = SPUtil.getTaxi_income(context);
		loadingPd = new ProgressDialog(context);
		loadingPd.setMessage("请稍候...");
		loadingPd.setCancelable(true);
		initControls();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * @Description initView
	 */
	public void initControls() {
		TitleHelper.initTitle(context, findViewById(R.id.title_all), "佣金设置");
		titleRightTv = (TextView) this.findViewById(R.id.title_right_text);
		titleRightTv.setVisibility(View.GONE);
		loadingPb = (ProgressBar) findViewById(R.id.price_loading_pb);
		mainScrollView = (ScrollView) findViewById(R.id.price_main_view);
		
		findViewById(R.id.save).setOnClickListener(mClickListener);
		yongjinV = ((EditText) findViewById(R.id.yongjin));
		yongjinV.setText(yongjin + "%");
		yongjinV.setOnClickListener(mClickListener);
		mYongjinOther = (EditText) findViewById(R.id.yongjin_other);
		mYongjinOther1 = (EditText) findViewById(R.id.yongjin_other1);
		mOtherText=(TextView) findViewById(R.id.other_text);
		
		
		initOptionView();

		// The other fields show the complement, e.g. a saved 70 gives "30%".
		mYongjinOther.setText((100 - yongjin) + "%");
		mYongjinOther1.setText((100 - yongjin) + "%");
		mOtherText.setText("分成比例：您"+taxi_income+"%"+"，平台"+user_income+"%.");
	}

	private void initOptionS() {
		yongjinItemS.clear();
		// Any parse failure, including a missing value, falls back to 31.
		try {
			max_yongjin = Integer.parseInt(mMainApp.mAppData.mCurrentUser.max_yongjin);
		} catch (Exception e) {
			max_yongjin = 31;
		}
		// The picker offers 60 to 80 in steps of 5, and getCurrentitem relies on this order.
		yongjinItemS.add(new OptionBean("60"));
		yongjinItemS.add(new OptionBean("65"));
		yongjinItemS.add(new OptionBean("70"));
		yongjinItemS.add(new OptionBean("75"));
		yongjinItemS.add(new OptionBean("80"));
	}

	private void initOptionView() {
		yongjinOpPickerV = new OptionsPickerView<OptionBean>(context);
		yongjinOpPickerV.setPicker(yongjinItemS);
		yongjinOpPickerV.setTitle("佣金比例");
		yongjinOpPickerV.setCyclic(false);
		yongjinOpPickerV.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				// options1 indexes yongjinItemS. The field shows the choice at once, but the
				// complementary fields and the stored value change only after a successful save.
				String selTxt = yongjinItemS.get(options1).getPickerViewText();
				yongjinV.setText(selTxt + "%");
				yongjin = Integer.valueOf(selTxt);
			}
		});
	}

	View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.save:
				doSave();
				break;
			case R.id.yongjin:
				doYongjin();
				break;
			}
		}
	};

	private void doSave() {
		loadingPd.show();
		MainApp.executorService.execute(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", "" + mMainApp.mAppData.mCurrentUser.mToken);
				params.put("user_id", "" + mMainApp.mAppData.mCurrentUser.mID);
				// Sends the field text as shown, including the percent sign, e.g. "70%".
				params.put("taxi_income", yongjinV.getText().toString());
				params.put("action", "update");
				// The reply comes back through coreMsgListener.
				CoreLayer.getInstance().doPriceTemplate(coreMsgListener, mMainApp.mCoreData, params);
			}
		});
	}

	CoreMsgListener coreMsgListener = new CoreMsgListener() {
		@Override
		public void onCoreMsg(CoreMsg cmsg) {
			// Replies of any other event type are dropped here.
			if (cmsg.mEventType == 453) {
				if (cmsg.mEventCode == 200) {
					Message msg = new Message();
					msg.what = MSG_SAVE_TMEPLATE_SUC;
					msg.obj = cmsg;
					mHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = MSG_SAVE_TMEPLATE_FAIL;
					msg.obj = cmsg.mEventMsg;
					mHandler.sendMessage(msg);
				}
			}
		}
	};
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SAVE_TMEPLATE_SUC:
				doSaveTemplateSuc(msg);
				break;
			case MSG_SAVE_TMEPLATE_FAIL:
				loadingPd.dismiss();
				// On failure the server's message is shown, and the unsaved choice stays in the
				// field.
				Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	private void doYongjin() {
		// Preselects the current value so the picker opens on it.
		int item = getCurrentitem();
		yongjinOpPickerV.setSelectOptions(item);
		yongjinOpPickerV.show();
	}

	private int getCurrentitem() {
		int currentItem = 0;
		// Maps each offered value to its list index, (value - 60) / 5 for 60 to 80. Any other
		// value, e.g. a saved 62, opens at index 0, which is 60.
		switch (yongjin) {
		case 60:
			currentItem = 0;
			break;
		case 65:
			currentItem = 1;
			break;
		case 70:
			currentItem = 2;
			break;
		case 75:
			currentItem = 3;
			break;
		case 80:
			currentItem = 4;
			break;
		}
		return currentItem;
	}
	
	private void doSaveTemplateSuc(Message msg) {
		loadingPd.dismiss();
		CEDJDataBox mEventObject = (CEDJDataBox) ((CoreMsg) msg.obj).mEventObject;
		// The choice is persisted only here, once the server has confirmed it.
		SPUtil.setYongjin(context, yongjin);
		mYongjinOther.setText((100 - yongjin) + "%");
		mYongjinOther1.setText((100 - yongjin) + "%");
		mOtherText.setText("分成比例：您"+taxi_income+"%"+"，平台"+user_income+"%.");
		new AlertDialog.Builder(context).setTitle("提示").setMessage("佣金设置成功").setPositiveButton("知道了", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		}).show();
	}
}
