/*
 * Holds one start-price step read from the "qb_time" and "qb" keys. optString gives "" when a key
 * is missing, the same as a new step.
 */
package com.gartetia.taxi.core.djentity;

import org.json.JSONObject;

/**
 * One start-price step of a template: mQbTime "HH:mm-HH:mm", mQbPrice the price in yuan as a
 * plain number. A new step is blank.
 */
public class CEDJQibu extends CEDJBase {

	private static final long serialVersionUID = 3L;

	public String mQbTime = "";
	public String mQbPrice = "";

	public void initWithJson(JSONObject jso) {
		mQbTime = jso.optString("qb_time");
		mQbPrice = jso.optString("qb");
	}

}
