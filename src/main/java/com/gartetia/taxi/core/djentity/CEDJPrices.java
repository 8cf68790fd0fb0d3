/*
 * Holds a fare template read from one JSON object. Every field is set through an opt method, so
 * missing keys become 0, false or "" instead of throwing, and jo keeps the source object.
 */
package com.gartetia.taxi.core.djentity;

import org.json.JSONObject;

public class CEDJPrices {

	public int qb_distance;
	public String qb_time;
	public int qb;
	public int distance_plus;
	public int distance_price;
	public int wait_plus;
	public int wait_price;
	public int discount;
	public int coupon;
	public int pay_money;
	public int vip;
	public int one_origin = 0;
	public long start_time;
	public boolean is_round = false;
	public String plus = "";
	public String wait = "";
	public String wait_minute = "";
	public String name = "";
	public String template_id = "";
	public int yong_jin;
	public JSONObject jo;
	public String modeType="0";

	public void initWithJson(JSONObject jso) {
		qb_distance = jso.optInt("qb_distance");
		qb_time = jso.optString("qb_time");
		qb = jso.optInt("qb");
		distance_plus = jso.optInt("distance_plus");
		distance_price = jso.optInt("distance_price");
		wait_plus = jso.optInt("wait_plus");
		wait_price = jso.optInt("wait_price");
		// discount and pay_money are read as doubles and truncated toward zero, so 12.8 becomes
		// 12. A missing key gives NaN, which the cast turns into 0.
		discount = (int) jso.optDouble("discount");
		coupon = jso.optInt("coupon");
		pay_money = (int) jso.optDouble("pay_money");
		vip = jso.optInt("vip");
		one_origin = jso.optInt("one_origin");
		start_time = jso.optLong("start_time");
		is_round = jso.optBoolean("is_round");
		plus = jso.optString("plus");
		wait = jso.optString("wait");
		wait_minute = jso.optString("wait_minute");
		name = jso.optString("name");
		template_id = jso.optString("template_id");
		// The JSON key is yongjin, without the underscore used in the field name.
		yong_jin = jso.optInt("yongjin");
		this.jo = jso;
		// A missing modeType yields "", replacing the "0" default.
		modeType=jso.optString("modeType");

	}

}
