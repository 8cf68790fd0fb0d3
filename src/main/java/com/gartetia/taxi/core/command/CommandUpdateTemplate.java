/*
 * Sends update_template through CommandBase's post with this command's type and event number.
 * parse reads only the reply head, so callers learn the outcome from the head alone, for the check
 * as for the delete.
 */
package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreData;
import com.gartetia.taxi.core.CoreMsgListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends update_template: with action "check" asks whether customers use the template (200: none
 * does), without action deletes it. No result object.
 */
public class CommandUpdateTemplate extends CommandBase 
{
	/**
	 * 指令类型
	 */
	private final String COMMAND_TYPE = "update_template";

	/**
	 * 指令事件类型
	 */
	private final int COMMAND_EVT_TYPE = 470;

	public void excute(CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params) 
	{
		post(COMMAND_TYPE, COMMAND_EVT_TYPE, a_delegate, a_coredata, a_params);
	}

	public void parse(String jsonString) throws JSONException 
	{
		// new JSONObject throws JSONException when the reply text is not a JSON object.
		JSONObject jsonObj = new JSONObject(jsonString);
		parseHead(jsonObj);
	}
}
