/*
 * Posts get_web and, on code 200, returns an LMClerkAndYJ read from the reply in a CEDJDataBox, as
 * event type 473.
 */
package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreData;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.djentity.CEDJDataBox;
import com.gartetia.taxi.core.entity.LMClerkAndYJ;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches get_web. On success, mEventObject is a CEDJDataBox whose lmClerkAndYJ holds the page
 * urls read from the reply itself.
 */
public class CommandGetWeb extends CommandBase 
{
	/**
	 * 指令类型
	 */
	private final String COMMAND_TYPE = "get_web";

	/**
	 * 指令事件类型
	 */
	private final int COMMAND_EVT_TYPE = 473;

	public void excute(CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params) 
	{
		post(COMMAND_TYPE, COMMAND_EVT_TYPE, a_delegate, a_coredata, a_params);
	}

	/**
	 * LMClerkAndYJ reads the top-level reply. Only lmClerkAndYJ is filled in the box. If
	 * initWithJson throws, code 200 turns into 7003.
	 */
	public void parse(String jsonString) throws JSONException 
	{
		JSONObject jsonObj = new JSONObject(jsonString);
		if (parseHead(jsonObj)) 
		{
			CEDJDataBox data_box = new CEDJDataBox();
			data_box.lmClerkAndYJ = new LMClerkAndYJ();
			data_box.lmClerkAndYJ.initWithJson(jsonObj);
			m_cmsg.mEventObject = data_box;
		}
	}
}
