/*
 * Posts order_list and, on code 200, returns one page of orders with its page numbers in a
 * CEDJDataBox, as event type 428.
 */
package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreData;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.djentity.CEDJDataBox;
import com.gartetia.taxi.core.djentity.CEDJOrderInfo;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches order_list. On success, mEventObject is a CEDJDataBox with mUserOrderList, mPage and
 * mPageTotal.
 */
public class CommandLMORDERLIST extends CommandBase 
{
	/**
	 * 指令类型
	 */
	private final String COMMAND_TYPE = "order_list";

	/**
	 * 指令事件类型
	 */
	private final int COMMAND_EVT_TYPE = 428;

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
			// Missing page keys read as 0 instead of failing.
			data_box.mPage = jsonObj.optLong("page");
			data_box.mPageTotal = jsonObj.optLong("page_total");
			// "orders" must be present on success, otherwise the whole reply becomes 7003. Each
			// element must be an object, and orders keep the reply's order.
			JSONArray ja = jsonObj.getJSONArray("orders");
			for (int i = 0; i < ja.length(); i++) {
				CEDJOrderInfo order = new CEDJOrderInfo();
				order.initWithJson(ja.getJSONObject(i));
				data_box.mUserOrderList.add(order);
			}
			m_cmsg.mEventObject = data_box;
		}
	}
}
