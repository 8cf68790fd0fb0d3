/*
 * Lets a just-logged-in user pick an identity from three radio buttons and opens the matching
 * information screen on Next. The "info" extra opens MerchantsSearch immediately, and the "back"
 * extra decides whether a back button is shown. The selection is kept in `tag`, which stays 0
 * until a button is checked.
 */
package com.gallano.djlm.act;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.gallano.djlm.R;
import com.gallano.djlm.util.AppUtils;

public class LoginIdentity extends BaseAct {
	private RadioGroup group;
	private RadioButton merchants;
	private RadioButton partner;
	private RadioButton diving;
	private Button next,back;
	/**
	 * 0 means nothing chosen; 1 merchants, 2 partner, 3 diving.
	 */
	private int tag = 0;
	private CountDownTimer myCounter = null;
	private Intent intent;
	private String phone;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_login_id);
		addActivity(this);
		// Stored before initView because initView reads the "info" and "back" extras from it.
		intent=getIntent();
		initView();
		initClick();
	}

	private void initView() {
		group = (RadioGroup) findViewById(R.id.group);
		diving = (RadioButton) findViewById(R.id.diving);
		merchants = (RadioButton) findViewById(R.id.merchants);
		partner = (RadioButton) findViewById(R.id.partner);
		next = (Button) findViewById(R.id.next);
		back=(Button) findViewById(R.id.back);
		// MerchantsSearch is started on top of this screen, which stays in the back stack
		// underneath.
		if (intent.getBooleanExtra("info", false)) {
			Intent intent = new Intent(LoginIdentity.this, MerchantsSearch.class);
			startActivity(intent);
		}
		// Without the "back" extra the button is hidden; LoginGetCodeAct passes false.
		if (intent.getBooleanExtra("back", false)) {
			back.setVisibility(View.VISIBLE);
		}else{
			back.setVisibility(View.GONE);
		}
	}

	@SuppressLint("ResourceAsColor")
	private void initClick() {
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.merchants:// 商家
					tag = 1;
					break;
				case R.id.partner: // 点将合伙人
					tag = 2;
					break;
				case R.id.diving:
					tag = 3;
					break;
				}
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This screen is not finished on Next, so pressing back in the opened screen
				// returns here with the selection kept.
				if (1 == tag) {
					Intent intent = new Intent(LoginIdentity.this,
							MerchantsSearch.class);
					startActivity(intent);
				} else if (2 == tag) {
					Intent intent = new Intent(LoginIdentity.this,
							ParnerInformation.class);
					startActivity(intent);
				} else if (3 == tag) {
					Intent intent = new Intent(LoginIdentity.this,
							DivingInformation.class);
					startActivity(intent);
				} else {
					AppUtils.toastMessageShort(LoginIdentity.this, "请选择您的身份");
				}
			}

		});

	}

	@Override
	protected void onResume() {
		super.onResume();

	}


	@Override
	protected void onPause() {
		super.onPause();

	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addActivity in onCreate.
		removeActivity(this);
	}

}
