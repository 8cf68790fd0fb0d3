/*
 * Posts keep_template and, on code 200, returns the template id, the url and an optional user in a
 * CEDJDataBox, as event type 462.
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
 * Sends keep_template. On success, mEventObject is a CEDJDataBox with the user's current
 * template_id, the url of its billing rule page and mUser when the reply has a user.
 */
public class CommandKeepTemplate extends CommandBase 
{
	/**
	 * 指令类型
	 */
	private final String COMMAND_TYPE = "keep_template";

	/**
	 * 指令事件类型
	 */
	private final int COMMAND_EVT_TYPE = 462;

	public void excute(CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params) 
	{
		post(COMMAND_TYPE, COMMAND_EVT_TYPE, a_delegate, a_coredata, a_params);
	}

	public void parse(String jsonString) throws JSONException 
	{
		JSONObject jsonObj = new JSONObject(jsonString);
		if (parseHead(jsonObj)) 
		{
			CEDJDataBox data_box = new CEDJDataBox();
			// optString gives an empty string for a missing key, so template_id and url are never
			// null here.
			data_box.template_id = jsonObj.optString("template_id");
			data_box.url = jsonObj.optString("url");
			// The has check lets a reply without "user" still succeed. Without it, getJSONObject
			// would throw and turn the reply into 7003.
			if (jsonObj.has("user")) {
				data_box.mUser = new CEDJUser();
				data_box.mUser.initWithJson(jsonObj.getJSONObject("user"));
			}
			m_cmsg.mEventObject = data_box;
		}
	}
}
