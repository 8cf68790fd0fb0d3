package com.gallano.djlm.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.gallano.djlm.MainApp;
import com.gallano.djlm.R;

/**
 * 输入邀请码: 登录后用户没有推荐人时进入. The code is kept in AppData.recommender and sent with
 * the user edit of the information form; an empty code skips it.
 */
public class InviterAct extends BaseAct {
	private EditText codeV;
	private MainApp mMainApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_inviter);
		addActivity(this);
		mMainApp = (MainApp) getApplication();
		codeV = (EditText) findViewById(R.id.inviter_code);
		findViewById(R.id.inviter_next).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mMainApp.getAppData().recommender = codeV.getText().toString().trim();
				Intent intent = new Intent(InviterAct.this, LoginIdentity.class);
				intent.putExtra("back", false);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeActivity(this);
	}
}
