/*
 * Posts agent_order with the caller's fields and reports only the reply head, as event type 456.
 */
package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreData;
import com.gartetia.taxi.core.CoreMsgListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends agent_order: places an order for a client. No result object.
 */
public class CommandAgentOrder extends CommandBase 
{
	/**
	 * 指令类型
	 */
	private final String COMMAND_TYPE = "agent_order";

	/**
	 * 指令事件类型
	 */
	private final int COMMAND_EVT_TYPE = 456;

	/**
	 * Returns only after the delegate has been answered.
	 */
	public void excute(CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params) 
	{
		post(COMMAND_TYPE, COMMAND_EVT_TYPE, a_delegate, a_coredata, a_params);
	}

	/**
	 * Only the head is read, so mEventObject stays null even on code 200.
	 */
	public void parse(String jsonString) throws JSONException 
	{
		JSONObject jsonObj = new JSONObject(jsonString);
		parseHead(jsonObj);
	}
}
