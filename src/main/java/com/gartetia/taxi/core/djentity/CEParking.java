/*
 * Holds a parking entry's id and name.
 */
package com.gartetia.taxi.core.djentity;

import java.net.MalformedURLException;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the partner config's "parkings" list.
 */
public class CEParking extends CEDJBase {

	private static final long serialVersionUID = 3L;

	public String id = "";
	public String name = "";

	public void initWithJson(JSONObject jso) throws JSONException,
			MalformedURLException, ParseException {
		// has() guards each getString, so a missing key keeps the "" default instead of throwing,
		// and a present key replaces it.
		if (jso.has("id"))
			id = jso.getString("id");
		if (jso.has("name"))
			name = jso.getString("name");
	}

}
