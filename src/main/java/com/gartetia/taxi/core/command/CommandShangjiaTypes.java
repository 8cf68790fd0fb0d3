/*
 * Fetches the 商家类型 list through CommandBase's post. parse checks the reply head and, only when
 * parseHead returns true, turns each element of the "types" array into a CELMClassification.
 */
package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreData;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.djentity.CELMClassification;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches shangjia_types. On success, mEventObject is an ArrayList of CELMClassification, in
 * reply order.
 */
public class CommandShangjiaTypes extends CommandBase 
{
	/**
	 * 指令类型
	 */
	private final String COMMAND_TYPE = "shangjia_types";

	/**
	 * 指令事件类型
	 */
	private final int COMMAND_EVT_TYPE = 464;

	public void excute(CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params) 
	{
		post(COMMAND_TYPE, COMMAND_EVT_TYPE, a_delegate, a_coredata, a_params);
	}

	public void parse(String jsonString) throws JSONException 
	{
		JSONObject jsonObj = new JSONObject(jsonString);
		if (parseHead(jsonObj)) 
		{
			ArrayList<CELMClassification> types = new ArrayList<CELMClassification>();
			// getJSONArray throws JSONException when "types" is missing, and getJSONObject does
			// the same for an element that is not an object, so one bad entry fails the whole
			// parse. An empty array yields an empty list.
			JSONArray ja = jsonObj.getJSONArray("types");
			for (int i = 0; i < ja.length(); i++) {
				CELMClassification classification = new CELMClassification();
				classification.initWithJson(ja.getJSONObject(i));
				types.add(classification);
			}
			m_cmsg.mEventObject = types;
		}
	}
}
