/*
 * Holds one classification entry as two strings read by optString, so a missing "name" or "value"
 * key leaves "".
 */
package com.gartetia.taxi.core.djentity;

import org.json.JSONObject;

/**
 * 商家类型: name is the numeric type id (sent back as company_id), value the name shown.
 */
public class CELMClassification extends CEDJBase {

	private static final long serialVersionUID = 3L;

	public String name = "";
	public String value = "";

	public void initWithJson(JSONObject jso) {
		name = jso.optString("name");
		value = jso.optString("value");
	}

}
