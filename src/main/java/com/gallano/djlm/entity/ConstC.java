/*
 * Shared constants: the preferences file name and auto-login key, client type and market values,
 * logout extra keys, and integer tag codes, one of which TimerService puts in the "tag" extra when
 * it sends the user to login.
 */
package com.gallano.djlm.entity;

public class ConstC {
			
	/**
	 * Names the preferences file holding IS_AUTO_LOGIN; TimerService reads that flag there and
	 * clears it on event 8010.
	 */
	public static final String APP_SETTINGS = "app_settings";
	public static final String IS_AUTO_LOGIN="is_auto_login";
	
	//客户端端类型
	public static final String CLIENT_AGENT_DATA="android";
	//客户端市场
	public static final String MARKET_DATA="HOME";
	
	public static final String LOGIN_OUT = "login_out";
	public static final String LOGIN_OUT_REASON = "login_out_reason";
	public static final int TAG_YONGJIN = 1;
	public static final int TAG_EMPLOYER = 2;
	public static final int TAG_REPLACE = 3;
	public static final int TAG_GOTOLOGINK = 4;
	public static final int TAG_CUSTOMER = 5;
	public static final int TAG_CUSTOMER_ADD = 6;
	
}
