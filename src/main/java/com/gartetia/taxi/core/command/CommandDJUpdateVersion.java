/*
 * Posts update_version and, on code 200, wraps a CEDJPartnerConfig read from the reply in a
 * CEDJDataBox, as event type 474.
 */
package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreData;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.djentity.CEDJDataBox;
import com.gartetia.taxi.core.djentity.CEDJPartnerConfig;

import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches update_version. On success, mEventObject is a CEDJDataBox whose mPartnerConfig is read
 * from the reply itself; its versionC is the latest version.
 */
public class CommandDJUpdateVersion extends CommandBase 
{
	/**
	 * 指令类型
	 */
	private final String COMMAND_TYPE = "update_version";

	/**
	 * 指令事件类型
	 */
	private final int COMMAND_EVT_TYPE = 474;

	public void excute(CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params) 
	{
		post(COMMAND_TYPE, COMMAND_EVT_TYPE, a_delegate, a_coredata, a_params);
	}

	/**
	 * Only mPartnerConfig is filled in the box. It is read from the top-level reply, not from a
	 * nested key. If initWithJson throws, post reports 7003 even after a 200 head, and the caller
	 * then gets no box.
	 */
	public void parse(String jsonString) throws JSONException, MalformedURLException, ParseException 
	{
		JSONObject jsonObj = new JSONObject(jsonString);
		if (parseHead(jsonObj)) 
		{
			CEDJDataBox data_box = new CEDJDataBox();
			data_box.mPartnerConfig = new CEDJPartnerConfig();
			data_box.mPartnerConfig.initWithJson(jsonObj);
			m_cmsg.mEventObject = data_box;
		}
	}
}
