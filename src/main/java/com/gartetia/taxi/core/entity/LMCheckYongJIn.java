/*
 * Reads commission and income values, a max_num count and a list of ADInfo image and link pairs
 * from one JSON object.
 */
package com.gartetia.taxi.core.entity;

import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LMCheckYongJIn {
	public String user_income;
	public String taxi_income;
	public String yongjin;
	public String max_yongjin;
	public int max_num;
	
	public ArrayList<ADInfo> info=new ArrayList<ADInfo>();

	/**
	 * Scalar keys are copied only when present. The bridge array may be absent, but each of its
	 * elements needs both img and link or getString throws JSONException, keeping the entries
	 * added before it. A second call appends to info rather than replacing it.
	 */
	public void initWithJson(JSONObject jsonDict) throws JSONException,
			MalformedURLException, ParseException {
		if (jsonDict.has("user_income"))
			this.user_income = jsonDict.getString("user_income");
		if (jsonDict.has("taxi_income"))
			this.taxi_income = jsonDict.getString("taxi_income");
		if (jsonDict.has("yongjin"))
			this.yongjin = jsonDict.getString("yongjin");
		
		if (jsonDict.has("max_yongjin"))
			this.max_yongjin = jsonDict.getString("max_yongjin");
		
		if (jsonDict.has("max_num"))
			this.max_num = jsonDict.getInt("max_num");
		
		JSONArray jsonArray = jsonDict.optJSONArray("bridge");
		
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				ADInfo single=new ADInfo();
				single.setUrl(jsonArray.getJSONObject(i).getString("img"));
				single.setLink(jsonArray.getJSONObject(i).getString("link"));
				this.info.add(single);
			}
		}
	}

}
