/*
 * Shows the screen where the user enters an SMS verification code, either to log in or, when the
 * intent's "tag" extra is 3, to change the account's phone number. onCreate reads the phone and
 * tag, styles the two layouts to match the tag, then requests a code at once and starts a
 * 60-second countdown. While the countdown label `time` is visible, Next sends the entered code.
 * Each request runs on MainApp's executor and its reply comes back through onCoreMsg. onCoreMsg
 * turns each reply into a Message for `handler`, which dismisses the progress dialog, shows toasts
 * and opens the next screen.
 */
package com.gallano.djlm.act;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.djentity.CEDJDataBox;
import com.gallano.djlm.MainApp;
import com.gallano.djlm.R;
import com.gallano.djlm.helper.TitleHelper;
import com.gallano.djlm.util.AppUtils;
import com.gallano.djlm.util.TextUtils;
import com.gallano.djlm.widget.LineEditText;

import java.util.HashMap;

/**
 * 验证码输入界面
 */
public class LoginGetCodeAct extends BaseAct implements CoreMsgListener {
	private Button next, back, send_code;
	private LineEditText phone_code;
	private TextView send_phone, time, dxyzm_tv, sryzm_tv,replace_time;
	private EditText replace_phone;
	private FrameLayout replace_lay;
	private LinearLayout login_lay;
	private ProgressDialog myDialog;
	/**
	 * Holds the running countdown, or null once it has been stopped early; initTime replaces it
	 * and onDestroy cancels it.
	 */
	CountDownTimer myCounter = null;
	private MainApp mMainApp;
	private ScrollView scr_login;
	/**
	 * Set from the "tag" extra, defaulting to 0; 3 selects phone-replacement mode and any other
	 * value selects login mode.
	 */
	private int tag;
	private String registcode = "";
	/**
	 * Holds the "phone" extra; initView strips its spaces after displaying it, so requests get the
	 * compact number.
	 */
	private String phone = "";
	private final String TAG = getClass().getSimpleName();
	private View title_all;
	/**
	 * Message ids passed from onCoreMsg to handler, one success and one failure id for each of the
	 * three requests.
	 */
	private final int MSG_GET_GETCODE_SUCCESSFUL = 1;
	private final int MSG_GET_GETCODE_FAILED = 2;
	private final int MSG_GET_LOGIN_SUCCESSFUL = 3;
	private final int MSG_GET_LOGIN_FAILED = 4;
	private final int MSG_GET_REPLACE_PHONE_SUCCESSFUL = 5;
	private final int MSG_GET_REPLACE_PHONE_FAILED = 6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_login_gc);
		addActivity(this);
		initView();
		initClick();
		initTag();
		// Must run after initView and initTag because it uses the views and the cleaned phone; it
		// sends the first code request as soon as the screen opens.
		initTime();
	}

	/**
	 * Shows both countdown labels, hides the resend button, requests a new code, then restarts a
	 * 60 s timer that ticks every second.
	 */
	private void initTime() {
		time.setVisibility(View.VISIBLE);
		send_code.setVisibility(View.GONE);
		replace_time.setVisibility(View.VISIBLE);
		// 获取验证码
		core_getCode();
		// 计时器
		if (myCounter != null) {
			myCounter.cancel();
			myCounter = null;
		}
		myCounter = new CountDownTimer(60000, 1000) {// 第一个参数是总的时间，第二个参数是间隔时间
			public void onTick(long millisUntilFinished) {
				// Integer division floors the seconds, e.g. 59800 ms left shows "  59秒".
				time.setText("  " + millisUntilFinished / 1000 + "秒");
				replace_time.setText("  " + millisUntilFinished / 1000 + "秒");

			}

			// Hiding `time` here is what makes Next refuse the code until the user resends.
			public void onFinish() {
				send_code.setVisibility(View.VISIBLE);
				time.setVisibility(View.GONE);
				replace_time.setVisibility(View.GONE);

			}
		}.start();
	}

	/**
	 * Shared by both code fields; Next is enabled only when the field just edited holds exactly 4
	 * characters, e.g. "123" and "12345" disable it, "1234" enables it.
	 */
	TextWatcher textWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			String temp = s.toString();
			if (temp.length() == 4) {
				next.setEnabled(true);
			} else {
				next.setEnabled(false);
			}
		}

	};

	private void initClick() {
		// 下一步
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A code is accepted only while the countdown runs; after it ends, or after a
				// failed code request, the user is asked to resend.
				if (time.getVisibility() == View.VISIBLE) {
					// The dialog stays up until the handler receives the reply for this request.
					myDialog.show();
					// 登录
					if (tag != 3) {
						registcode = phone_code.getText().toString().trim();
						core_doUserLogin(phone, registcode);
					} else {
						// 更换号码
						registcode = replace_phone.getText().toString().trim();
						// In replacement mode the code comes from the replace_phone field, and the
						// current user's token is sent as "uid", so a logged-in user must exist.
						reple_phone(phone, registcode, mMainApp.getAppData().mCurrentUser.mToken);
					}
				} else {
					AppUtils.toastMessageShort(LoginGetCodeAct.this, "请重新发送验证码");
				}

			}
		});
		// 返回
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 发送验证码
		send_code.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initTime();
			}
		});
		// Both fields use the same watcher, so whichever field was edited last decides whether
		// Next is enabled.
		replace_phone.addTextChangedListener(textWatcher);
		phone_code.addTextChangedListener(textWatcher);
	}

	@SuppressLint("ResourceAsColor")
	private void initView() {
		myDialog = new ProgressDialog(this);
		myDialog.setMessage("请稍等...");
		mMainApp = (MainApp) getApplication();
		title_all = findViewById(R.id.title_all);
		phone_code = (LineEditText) findViewById(R.id.phone_code);
		next = (Button) findViewById(R.id.next);
		// 发送验证码
		send_code = (Button) findViewById(R.id.send_code);
		sryzm_tv = (TextView) findViewById(R.id.sryzm_tv);
		dxyzm_tv = (TextView) findViewById(R.id.dxyzm_tv);
		// 返回
		back = (Button) findViewById(R.id.getcode_back);
		// 获取intent传过来的手机号
		phone = getIntent().getStringExtra("phone");
		
		// 显示手机号
		send_phone = (TextView) findViewById(R.id.send_phone);
		send_phone.setText("我们向" + phone + "发送了一个验证码");
		phone = phone.replaceAll(" ", "").trim();
		// 时间
		time = (TextView) findViewById(R.id.time);
		// 不能进行下一步
		next.setEnabled(false);
		// 获取类型值 判断是那个页面跳转过来的
		tag = getIntent().getIntExtra("tag", 0);
		// 根ScrollView
		scr_login = (ScrollView) findViewById(R.id.scr_login);
		// 更换不登录 布局
		replace_lay = (FrameLayout) findViewById(R.id.replace_lay);
		// 登录界面 布局
		login_lay = (LinearLayout) findViewById(R.id.login_lay);
		// 更换号码 输入
		replace_phone = (EditText) findViewById(R.id.replace_phone);
		// 换号码时间
		replace_time = (TextView) findViewById(R.id.replace_time);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * 获取验证码
	 */
	private void core_getCode() {
		// The request runs on the shared executor so network work stays off the UI thread; the
		// result arrives later in onCoreMsg with event type 410.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("mobile", phone);
		MainApp.executorService.execute(new Runnable() {

			@Override
			public void run() {
				CoreLayer.getInstance().doDJGetCode(LoginGetCodeAct.this, mMainApp.mCoreData, params);
			}
		});
	}

	@Override
	public void onCoreMsg(CoreMsg coreMsg) {
		// Each event type has its own branch. Event code 200 counts as success, and any other code
		// sends the server's message text to the handler for a toast. Event types outside the
		// three branches are ignored.
		Message msg = new Message();
		// 获取验证码接口返回值
		if (coreMsg.mEventType == 410) {
			if (coreMsg.mEventCode == 200) {
				msg.what = MSG_GET_GETCODE_SUCCESSFUL;
				msg.obj = coreMsg.mEventMsg;
				handler.sendMessage(msg);
			} else {
				msg.what = MSG_GET_GETCODE_FAILED;
				msg.obj = coreMsg.mEventMsg;
				handler.sendMessage(msg);
			}
		}
		// 登录接口返回值
		else if (coreMsg.mEventType == 413) {
			if (coreMsg.mEventCode == 200) {
				// The returned user is stored and saved before the message is posted, so
				// doLoginSuc already sees the new mCurrentUser.
				CEDJDataBox data_box = (CEDJDataBox)coreMsg.mEventObject;
				mMainApp.getAppData().mCurrentUser = data_box.mUser;
				mMainApp.getAppData().saveDefault_info(mMainApp.getApplicationContext());
				handler.sendEmptyMessage(MSG_GET_LOGIN_SUCCESSFUL);
				
			} else {
				msg.what = MSG_GET_LOGIN_FAILED;
				msg.obj = coreMsg.mEventMsg;
				handler.sendMessage(msg);
			}
		}
		// 更换号码
		else if (coreMsg.mEventType == 461) {
			if (coreMsg.mEventCode == 200) {
				CEDJDataBox data_box = (CEDJDataBox)coreMsg.mEventObject;
				// Only the mobile number of the existing user is replaced, and the other stored
				// fields stay as they were.
				mMainApp.getAppData().mCurrentUser.mMobile= data_box.mUser.mMobile;
				mMainApp.getAppData().saveDefault_info(mMainApp.getApplicationContext());
				msg.what = MSG_GET_REPLACE_PHONE_SUCCESSFUL;
				msg.obj = coreMsg.mEventMsg;
				handler.sendMessage(msg);
			} else {
				msg.what = MSG_GET_REPLACE_PHONE_FAILED;
				msg.obj = coreMsg.mEventMsg;
				handler.sendMessage(msg);
			}
		}

	}

	/**
	 * Created with no looper argument while the activity is being constructed on the main thread,
	 * so handleMessage runs on the UI thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_GET_GETCODE_SUCCESSFUL) {
				AppUtils.toastMessageShort(LoginGetCodeAct.this, (String) msg.obj);
			} else if (msg.what == MSG_GET_GETCODE_FAILED) {
				AppUtils.toastMessageLong(LoginGetCodeAct.this, (String) msg.obj);
				// 停止计时器，并像计时结束一样让用户重新发送
				if (myCounter != null) {
					myCounter.cancel();
					myCounter.onFinish();
					myCounter = null;
				}
			} else if (msg.what == MSG_GET_LOGIN_SUCCESSFUL) {
				doLoginSuc(msg);
			} else if (msg.what == MSG_GET_LOGIN_FAILED) {
				myDialog.dismiss();
				AppUtils.toastMessageShort(LoginGetCodeAct.this, (String) msg.obj);
			} else if (msg.what == MSG_GET_REPLACE_PHONE_SUCCESSFUL) {
				// Uses the same routing as doLoginSuc but without the recommender check; with tag
				// 3 it only closes all registered activities.
				myDialog.dismiss();
				// 跳转
				if (mMainApp.getAppData().mCurrentUser != null) {
					if (tag == 3) {
						finishAll();
					// 如果用户是UNION 的登陆方式
					} else if ("UNION".equals(mMainApp.getAppData().mCurrentUser.create_from)) {
						SharedPreferences sharedPreferences = getSharedPreferences("app_settings", MODE_PRIVATE);
						Editor editor = sharedPreferences.edit();
						editor.putBoolean("is_auto_login", true).commit();
						Intent intent = new Intent(LoginGetCodeAct.this, MainAct.class);
						startActivity(intent);
						finishAll();
					} else {
						Intent intent = new Intent(LoginGetCodeAct.this, LoginIdentity.class);
						startActivity(intent);
						// 销毁所有ACT
						finishAll();
					}
				}
			} else if (msg.what == MSG_GET_REPLACE_PHONE_FAILED) {
				myDialog.dismiss();
				AppUtils.toastMessageShort(LoginGetCodeAct.this, (String) msg.obj);
			}
		}

	};

	// 登录成功
	private void doLoginSuc(Message msg) {
		// 停止计时器
		if (myCounter != null) {
			// Stops the countdown so that onTick no longer touches the views once the screen is
			// closing.
			myCounter.cancel();
			myCounter = null;
		}
		myDialog.dismiss();
		// 跳转
		if (mMainApp.getAppData().mCurrentUser != null) {
			if (tag == 3) {
				finishAll();
			// 如果用户是UNION 的登陆方式
			} else if ("UNION".equals(mMainApp.getAppData().mCurrentUser.create_from)) {
				SharedPreferences sharedPreferences = getSharedPreferences("app_settings", MODE_PRIVATE);
				Editor editor = sharedPreferences.edit();
				// commit writes the flag at once, before MainAct starts.
				editor.putBoolean("is_auto_login", true).commit();
				Intent intent = new Intent(LoginGetCodeAct.this, MainAct.class);
				startActivity(intent);
				finishAll();
			// 如果用户有推荐人
			} else if (mMainApp.getAppData().mCurrentUser.recommender.length() > 0) {
				Intent intent = new Intent(LoginGetCodeAct.this, LoginIdentity.class);
				intent.putExtra("back", false);
				startActivity(intent);
				finishAll();
			//跳到输入邀请码页面
			}else {
				Intent intent = new Intent(LoginGetCodeAct.this, InviterAct.class);
				startActivity(intent);
				finishAll();
			}
		}
	}

	/**
	 * 点将会员登录
	 */
	private void core_doUserLogin(String mobile, String code) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("mobile", mobile);
		params.put("verifycode", code);
		// The coordinates are sent as decimal strings built from the app's last stored location.
		params.put("lat", "" + mMainApp.mAppData.mGeoLatitude);
		params.put("lng", "" + mMainApp.mAppData.mGeoLongitude);
		MainApp.executorService.execute(new Runnable() {

			@Override
			public void run() {
				// The reply arrives in onCoreMsg with event type 413.
				CoreLayer.getInstance().doDJUserLogin(LoginGetCodeAct.this, mMainApp.mCoreData, params);
			}
		});
	}

	/**
	 * 更改手机号码
	 */
	private void reple_phone(String mobile, String code, String uid) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("mobile", mobile);
		params.put("verifycode", code);
		params.put("uid", uid);
		// 只记录参数名，不记录验证码和令牌
		Log.d(TAG, params.keySet().toString());
		MainApp.executorService.execute(new Runnable() {

			@Override
			public void run() {
				// The reply arrives in onCoreMsg with event type 461.
				CoreLayer.getInstance().doReplePhone(LoginGetCodeAct.this, mMainApp.mCoreData, params);
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeActivity(this);
		// Cancelling here keeps pending ticks from updating views after the activity is destroyed.
		if (myCounter != null) {
			myCounter.cancel();
		}
	}

	/**
	 * 进行不同界面的跳转时 UI变化
	 */
	@SuppressLint({ "ResourceAsColor", "NewApi" })
	private void initTag() {
		// 更换号码
		if (tag == 3) {
			TextUtils.setTextColor(dxyzm_tv, R.color.color_c, LoginGetCodeAct.this);
			TextUtils.setTextColor(sryzm_tv, R.color.color125abe9, LoginGetCodeAct.this);
			TextUtils.setTextColor(send_phone, R.color.color_c, LoginGetCodeAct.this);
			title_all.setVisibility(View.VISIBLE);
			TextUtils.setBackgroundColor(scr_login, R.color.color_e, this);
			TitleHelper.initTitle(this, findViewById(R.id.title_all), "输入验证码");
			phone_code.setPaintColor(R.color.color_c);
			sryzm_tv.setVisibility(View.GONE);
			TextUtils.setEditColor(phone_code, R.color.color_6, this);
			TextUtils.setBackground(send_code, R.drawable.order_cencal_gray24_selector, this);
			TextUtils.setTextColor(send_code, R.color.color_c, this);
			replace_lay.setVisibility(View.VISIBLE);
			login_lay.setVisibility(View.GONE);
			next.setBackground(getResources().getDrawable(R.drawable.login_next_selector));
			back.setBackground(getResources().getDrawable(R.drawable.login_back_selector));
		} else {
			TextUtils.setTextColor(dxyzm_tv, R.color.white, LoginGetCodeAct.this);
			title_all.setVisibility(View.GONE);
			TextUtils.setTextColor(sryzm_tv, R.color.white, LoginGetCodeAct.this);
			scr_login.setBackgroundResource(R.drawable.bj);
			TextUtils.setTextColor(send_phone, R.color.white, LoginGetCodeAct.this);
			phone_code.setPaintColor(R.color.white);
			TextUtils.setEditColor(phone_code, R.color.white, this);
			TextUtils.setBackground(send_code, R.drawable.rounded_corners, this);
			TextUtils.setTextColor(send_code, R.color.white, this);
			next.setBackground(getResources().getDrawable(R.drawable.next));
			back.setBackground(getResources().getDrawable(R.drawable.shangyibu_xuanzhong));
			replace_lay.setVisibility(View.GONE);
			login_lay.setVisibility(View.VISIBLE);
		}

	}

}
