/*
 * Sends the push_order command through CommandBase's post with this command's type string and
 * event number. parse builds a JSONObject from the reply, which throws JSONException on malformed
 * text, and reads only its head, so mEventObject is left alone.
 */
package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreData;
import com.gartetia.taxi.core.CoreMsgListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends push_order: pushes an order to all drivers. No result object.
 */
public class CommandPushOrder extends CommandBase 
{
	/**
	 * 指令类型
	 */
	private final String COMMAND_TYPE = "push_order";

	/**
	 * 指令事件类型
	 */
	private final int COMMAND_EVT_TYPE = 471;

	public void excute(CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params) 
	{
		post(COMMAND_TYPE, COMMAND_EVT_TYPE, a_delegate, a_coredata, a_params);
	}

	public void parse(String jsonString) throws JSONException 
	{
		JSONObject jsonObj = new JSONObject(jsonString);
		parseHead(jsonObj);
	}
}
