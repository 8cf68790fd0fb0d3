package com.gallano.djlm.act;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gallano.djlm.MainApp;
import com.gallano.djlm.R;
import com.gallano.djlm.entity.ConstC;
import com.gallano.djlm.helper.TitleHelper;
import com.gallano.djlm.util.AppUtils;

/**
 * 登录界面 (启动页): 输入手机号, 下一步到验证码界面.
 * "tag": 0 登录, 3 更换号码 (InfoSetAct), 4 Token过期 (带 ConstC.LOGIN_OUT_REASON).
 */
public class LoginAct extends BaseAct {
	private EditText phoneV;
	private Button next;
	private TextView reasonV;
	private MainApp mMainApp;
	private int tag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMainApp = (MainApp) getApplication();
		tag = getIntent().getIntExtra("tag", 0);
		// 自动登录: 已保存token且未退出时直接进入首页
		SharedPreferences sp = getSharedPreferences(ConstC.APP_SETTINGS, MODE_PRIVATE);
		if (tag == 0 && sp.getBoolean(ConstC.IS_AUTO_LOGIN, false) && mMainApp.getAppData().isLogin()) {
			startActivity(new Intent(this, MainAct.class));
			finish();
			return;
		}
		setContentView(R.layout.act_login);
		// LoginGetCodeAct closes this screen with finishAll once it is done.
		addActivity(this);
		initView();
	}

	private void initView() {
		phoneV = (EditText) findViewById(R.id.login_phone);
		next = (Button) findViewById(R.id.login_next);
		reasonV = (TextView) findViewById(R.id.login_reason);
		// 更换号码
		if (tag == ConstC.TAG_REPLACE) {
			findViewById(R.id.title_all).setVisibility(View.VISIBLE);
			TitleHelper.initTitle(this, findViewById(R.id.title_all), "更换手机号");
			phoneV.setHint("请输入新手机号");
		}
		// 下线原因
		if (tag == ConstC.TAG_GOTOLOGINK) {
			reasonV.setText(getIntent().getStringExtra(ConstC.LOGIN_OUT_REASON));
			reasonV.setVisibility(View.VISIBLE);
		}
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String phone = phoneV.getText().toString().trim();
				// 11位手机号, 允许中间有空格 (LoginGetCodeAct 会去掉)
				if (phone.replaceAll(" ", "").matches("1\\d{10}")) {
					Intent intent = new Intent(LoginAct.this, LoginGetCodeAct.class);
					intent.putExtra("phone", phone);
					intent.putExtra("tag", tag);
					startActivity(intent);
				} else {
					AppUtils.toastMessageShort(LoginAct.this, "请输入正确的手机号");
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeActivity(this);
	}
}
