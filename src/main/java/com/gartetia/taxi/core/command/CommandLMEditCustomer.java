/*
 * Posts edit_customer and, on code 200, returns one page of customers with its page numbers in a
 * CEDJDataBox, as event type 468.
 */
package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreData;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.djentity.CEDJDataBox;
import com.gartetia.taxi.core.djentity.CEDJCustomer;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends edit_customer; with action "select" it lists the customers. On success, mEventObject is
 * a CEDJDataBox with customers, mPage and mPageTotal.
 */
public class CommandLMEditCustomer extends CommandBase 
{
	/**
	 * 指令类型
	 */
	private final String COMMAND_TYPE = "edit_customer";

	/**
	 * 指令事件类型
	 */
	private final int COMMAND_EVT_TYPE = 468;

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
			// optLong gives 0 when "page" or "page_total" is missing.
			data_box.mPage = jsonObj.optLong("page");
			data_box.mPageTotal = jsonObj.optLong("page_total");
			// "customers" is required on success, and a missing array turns the reply into 7003.
			// An empty array leaves the list unchanged. Customers are appended in reply order.
			JSONArray ja = jsonObj.getJSONArray("customers");
			for (int i = 0; i < ja.length(); i++) {
				CEDJCustomer customer = new CEDJCustomer();
				customer.initWithJson(ja.getJSONObject(i));
				data_box.customers.add(customer);
			}
			m_cmsg.mEventObject = data_box;
		}
	}
}
