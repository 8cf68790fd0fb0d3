/*
 * Fills five string fields from one JSON object, copying each key only when the object contains
 * it.
 */
package com.gartetia.taxi.core.entity;

import java.net.MalformedURLException;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class CEDJRenZhengPartner {

	public String id;
	public String name;
	public String user_id;
	public String id_card;
	public String audit_status;
	
	
	/**
	 * A missing key leaves that field unchanged, which is null on a new object, so callers must
	 * handle null fields.
	 */
	public void initWithJson(JSONObject jsonDict) throws JSONException,
			MalformedURLException, ParseException {
		if (jsonDict.has("id"))
			this.id = jsonDict.getString("id");
		if (jsonDict.has("name"))
			this.name = jsonDict.getString("name");
		
		if (jsonDict.has("user_id"))
			this.user_id = jsonDict.getString("user_id");
		if (jsonDict.has("id_card"))
			this.id_card = jsonDict.getString("id_card");
		
		if (jsonDict.has("audit_status"))
			this.audit_status = jsonDict.getString("audit_status");
	}

	
}
