/*
 * Posts price_template and, on code 200, returns the saved template id in a CEDJDataBox, as event
 * type 453.
 */
package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreData;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.djentity.CEDJDataBox;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends price_template (adds or changes a template, or with action "update" the commission).
 * On success, mEventObject is a CEDJDataBox with the template_id saved.
 */
public class CommandPriceTemplate extends CommandBase 
{
	/**
	 * 指令类型
	 */
	private final String COMMAND_TYPE = "price_template";

	/**
	 * 指令事件类型
	 */
	private final int COMMAND_EVT_TYPE = 453;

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
			// Only template_id is filled in the box, and it is empty rather than null when the
			// reply lacks it.
			data_box.template_id = jsonObj.optString("template_id");
			m_cmsg.mEventObject = data_box;
		}
	}
}
