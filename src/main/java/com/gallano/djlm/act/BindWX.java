package com.gallano.djlm.act;

import android.os.Bundle;

import com.gallano.djlm.R;
import com.gallano.djlm.helper.TitleHelper;

/**
 * 绑定微信. WeChat binding goes through WeChat's own sign-in service, which is not rebuilt
 * here: this screen only says that binding is not available.
 */
public class BindWX extends BaseAct {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_bind_wx);
		TitleHelper.initTitle(this, findViewById(R.id.title_all), "绑定微信");
	}
}
