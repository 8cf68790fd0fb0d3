/*
 * Holds the five page entries of the get_web reply as strings.
 */
package com.gartetia.taxi.core.entity;

import org.json.JSONObject;

/**
 * Pages of the account (get_web): commission, employees, customers, add customer, and the text
 * shown as "more" in settings.
 */
public class LMClerkAndYJ {

	public String yongjin = "";
	public String clerk = "";
	public String customer = "";
	public String add_customer = "";
	public String more = "";

	/**
	 * optString yields "" for a missing key, so every field stays non-null, and each call
	 * overwrites all five fields.
	 */
	public void initWithJson(JSONObject jsonDict) {
		this.yongjin = jsonDict.optString("yongjin");
		this.clerk = jsonDict.optString("clerk");
		this.customer = jsonDict.optString("customer");
		this.add_customer = jsonDict.optString("add_customer");
		this.more = jsonDict.optString("more");
	}

}
