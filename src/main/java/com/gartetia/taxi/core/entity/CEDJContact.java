/*
 * Holds a contact name and mobile number.
 */
package com.gartetia.taxi.core.entity;

import java.net.MalformedURLException;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service contact of the partner config.
 */
public class CEDJContact {

	public String name = "";
	public String mobile = "";

	public void initWithJson(JSONObject jsonDict) throws JSONException,
			MalformedURLException, ParseException {
		// Each key is read only when has() finds it, so an absent key keeps "" and never makes
		// getString throw.
		if (jsonDict.has("name"))
			this.name = jsonDict.getString("name");
		if (jsonDict.has("mobile"))
			this.mobile = jsonDict.getString("mobile");
	}

}
