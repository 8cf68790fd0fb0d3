/*
 * Posts user_login and, on code 200, returns the user from the reply's "user" object in a
 * CEDJDataBox, as event type 413.
 */
package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreData;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.djentity.CEDJDataBox;
import com.gartetia.taxi.core.djentity.CEDJUser;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends user_login (mobile, verifycode, lat, lng). On success, mEventObject is a CEDJDataBox
 * whose mUser is the signed-in user, token included.
 */
public class CommandDJUserLogin extends CommandBase 
{
	/**
	 * 指令类型
	 */
	private final String COMMAND_TYPE = "user_login";

	/**
	 * 指令事件类型
	 */
	private final int COMMAND_EVT_TYPE = 413;

	public void excute(CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params) 
	{
		post(COMMAND_TYPE, COMMAND_EVT_TYPE, a_delegate, a_coredata, a_params);
	}

	/**
	 * "user" is required on success: getJSONObject throws when it is absent, and post then
	 * replaces code 200 with 7003. A caller therefore never sees 200 without mUser set.
	 */
	public void parse(String jsonString) throws JSONException 
	{
		JSONObject jsonObj = new JSONObject(jsonString);
		if (parseHead(jsonObj)) 
		{
			CEDJDataBox data_box = new CEDJDataBox();
			data_box.mUser = new CEDJUser();
			data_box.mUser.initWithJson(jsonObj.getJSONObject("user"));
			m_cmsg.mEventObject = data_box;
		}
	}
}
