/*
 * Plain holder of one customer record, filled field by field from a JSON object.
 */
package com.gartetia.taxi.core.djentity;

import org.json.JSONObject;

/**
 * 常用客户: a place orders can start from, with its own billing template. Coordinates stay text
 * as received.
 */
public class CEDJCustomer extends CEDJBase {

	private static final long serialVersionUID = 3L;

	public String id = "";
	public String customer_name = "";
	public String mobile = "";
	public String address = "";
	public String lat = "";
	public String lng = "";
	public String price_template_id = "";
	public String price_template_name = "";

	/**
	 * optString without a fallback gives "" for a missing key, so every field stays non-null.
	 * Numbers such as lat and lng arrive as text: 30.27 becomes "30.27".
	 */
	public void initWithJson(JSONObject jso) {
		id = jso.optString("id");
		customer_name = jso.optString("customer_name");
		mobile = jso.optString("mobile");
		address = jso.optString("address");
		lat = jso.optString("lat");
		lng = jso.optString("lng");
		price_template_id = jso.optString("price_template_id");
		price_template_name = jso.optString("price_template_name");
	}

}
