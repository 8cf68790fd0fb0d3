/*
 * Posts get_code with the caller's fields and reports only the reply head, as event type 410.
 */
package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreData;
import com.gartetia.taxi.core.CoreMsgListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends get_code: the server sends a verification code to "mobile". No result object; the
 * server's message is shown.
 */
public class CommandDJGetCode extends CommandBase 
{
	/**
	 * 指令类型
	 */
	private final String COMMAND_TYPE = "get_code";

	/**
	 * 指令事件类型
	 */
	private final int COMMAND_EVT_TYPE = 410;

	public void excute(CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params) 
	{
		post(COMMAND_TYPE, COMMAND_EVT_TYPE, a_delegate, a_coredata, a_params);
	}

	/**
	 * The caller gets only code and error; mEventObject stays null whether or not the server
	 * accepted the request.
	 */
	public void parse(String jsonString) throws JSONException 
	{
		JSONObject jsonObj = new JSONObject(jsonString);
		parseHead(jsonObj);
	}
}
