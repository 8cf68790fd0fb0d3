/*
 * Posts check_yongjin and, on code 200, returns an LMCheckYongJIn built from the reply, as event
 * type 466.
 */
package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreData;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.entity.LMCheckYongJIn;

import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches check_yongjin. On success, mEventObject is an LMCheckYongJIn read from the reply
 * itself.
 */
public class CommandCheckYongJin extends CommandBase 
{
	/**
	 * 指令类型
	 */
	private final String COMMAND_TYPE = "check_yongjin";

	/**
	 * 指令事件类型
	 */
	private final int COMMAND_EVT_TYPE = 466;

	public void excute(CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params) 
	{
		post(COMMAND_TYPE, COMMAND_EVT_TYPE, a_delegate, a_coredata, a_params);
	}

	/**
	 * LMCheckYongJIn reads the whole reply object, so its fields sit at the top level beside code
	 * and error. On any other code, mEventObject stays null and mEventMsg carries the server's
	 * text. If initWithJson throws, post reports 7003 even though the head said 200.
	 */
	public void parse(String jsonString) throws JSONException, MalformedURLException, ParseException 
	{
		JSONObject jsonObj = new JSONObject(jsonString);
		if (parseHead(jsonObj)) 
		{
			LMCheckYongJIn yj = new LMCheckYongJIn();
			yj.initWithJson(jsonObj);
			m_cmsg.mEventObject = yj;
		}
	}
}
