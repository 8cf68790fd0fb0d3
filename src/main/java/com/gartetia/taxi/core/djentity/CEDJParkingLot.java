/*
 * Fills a parking-lot record from a JSON object by copying each of fifteen known keys into the
 * public string field with the same name. Every copy is guarded by has(), so a key missing from
 * the JSON leaves its field unchanged, which is null on a fresh instance.
 */
package com.gartetia.taxi.core.djentity;

import java.net.MalformedURLException;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class CEDJParkingLot extends CEDJBase {

	public static final long serialVersionUID = 3L;

	public String id;
	public String spare_phone;
	public String user_name;
	public String contact_phone;
	public String audit_status;
	public String name;
	public String address;
	/**
	 * Coordinates stay as the raw JSON strings and are not parsed here, so code that needs numbers
	 * must parse lng and lat itself.
	 */
	public String lng;
	public String lat;
	public String city;
	public String user_id;
	public String open_hours;
	public String comment;
	public String park_service;
	public String type;

	/**
	 * Keys are read one at a time with getString. If one read throws JSONException, the fields
	 * already copied keep their new values and the rest keep their old ones.
	 */
	public void initWithJson(JSONObject jsono) throws JSONException,
			MalformedURLException, ParseException {

		String str = "id";
		if (jsono.has(str))
			id = jsono.getString(str);

		if (jsono.has("spare_phone"))
			spare_phone = jsono.getString("spare_phone");
		if (jsono.has("user_name"))
			user_name = jsono.getString("user_name");
		if (jsono.has("contact_phone"))
			contact_phone = jsono.getString("contact_phone");
		if (jsono.has("audit_status"))
			audit_status = jsono.getString("audit_status");
		if (jsono.has("name"))
			name = jsono.getString("name");
		if (jsono.has("address"))
			address = jsono.getString("address");
		if (jsono.has("lng"))
			lng = jsono.getString("lng");
		if (jsono.has("lat"))
			lat = jsono.getString("lat");

		if (jsono.has("city"))
			city = jsono.getString("city");
		if (jsono.has("user_id"))
			user_id = jsono.getString("user_id");
		if (jsono.has("open_hours"))
			open_hours = jsono.getString("open_hours");
		if (jsono.has("comment"))
			comment = jsono.getString("comment");
		if (jsono.has("park_service"))
			park_service = jsono.getString("park_service");
		if (jsono.has("type"))
			type = jsono.getString("type");

	}

}
