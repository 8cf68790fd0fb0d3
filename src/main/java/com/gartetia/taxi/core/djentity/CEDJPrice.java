/*
 * Parses one price template from JSON into its field set and its list of start-price steps, and
 * can copy itself for editing.
 */
package com.gartetia.taxi.core.djentity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One price template: its fields in prices, its start-price steps in mArrQibu (from the
 * "qibu" array), and the notice lines the template list builds for display.
 */
public class CEDJPrice implements Cloneable {

	public CEDJPrices prices = new CEDJPrices();
	public ArrayList<CEDJQibu> mArrQibu = new ArrayList<CEDJQibu>();
	public ArrayList<String> mArrNotice = new ArrayList<String>();

	/**
	 * Each call builds a new CEDJPrices and a new step list, so parsing again replaces earlier
	 * data rather than adding to it. mArrNotice is left as it was.
	 */
	public void initWithJson(JSONObject jso) throws JSONException {
		prices = new CEDJPrices();
		prices.initWithJson(jso);

		mArrQibu = new ArrayList<CEDJQibu>();
		// A missing "qibu" key yields null and leaves no steps. getJSONObject throws JSONException
		// for an element that is not an object.
		JSONArray ja = jso.optJSONArray("qibu");
		if (ja != null) {
			for (int i = 0; i < ja.length(); i++) {
				CEDJQibu qibu = new CEDJQibu();
				qibu.initWithJson(ja.getJSONObject(i));
				mArrQibu.add(qibu);
			}
		}
	}

	/**
	 * The steps are copied one by one, so the edit screen can change, add and remove steps of the
	 * copy without touching the cached template. prices is shared.
	 */
	@Override
	public Object clone() {
		CEDJPrice price = new CEDJPrice();
		price.prices = prices;
		for (CEDJQibu qibu : mArrQibu) {
			CEDJQibu q = new CEDJQibu();
			q.mQbTime = qibu.mQbTime;
			q.mQbPrice = qibu.mQbPrice;
			price.mArrQibu.add(q);
		}
		price.mArrNotice = new ArrayList<String>(mArrNotice);
		return price;
	}

}
