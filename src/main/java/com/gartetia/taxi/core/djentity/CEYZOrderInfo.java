/*
 * Fills an order record from a JSON object, using one str variable as the current key for each
 * getString guarded by has(). Fields whose keys are absent keep their earlier values, which are
 * null for most fields and "0" for deposit and count_origin. Car details are written into the
 * ceCar instance the object already holds instead of a new one.
 */
package com.gartetia.taxi.core.djentity;

import java.net.MalformedURLException;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class CEYZOrderInfo extends CEDJBase {

	private static final long serialVersionUID = 3L;

	public String id;

	public String create_from_name;

	public String price_mode;
	public String name;
	public String mobile;
	public String status_name;
	public String actual_time;
	public String plateno;
	public String order_no;
	public String status;
	public String createtime;
	public String order_end_time;
	public String ordertime;
	public String start_time;
	public String end_time;
	public String park_time;
	/**
	 * deposit and count_origin start as "0" so they read as zero when the order JSON leaves them
	 * out.
	 */
	public String deposit = "0";

	public String count_origin = "0";

	public CECar ceCar = new CECar();

	public String park_type;

	/**
	 * A failing getString stops the method partway, and the keys applied before it stay applied.
	 */
	public void initWithJson(JSONObject jsonObject) throws JSONException,
			MalformedURLException, ParseException {
		String str = "id";
		if (jsonObject.has(str))
			id = jsonObject.getString(str);
		str = "create_from_name";
		if (jsonObject.has(str))
			create_from_name = jsonObject.getString(str);
		str = "price_mode";
		if (jsonObject.has(str))
			price_mode = jsonObject.getString(str);
		str = "name";
		if (jsonObject.has(str))
			name = jsonObject.getString(str);
		str = "mobile";
		if (jsonObject.has(str))
			mobile = jsonObject.getString(str);
		str = "status_name";
		if (jsonObject.has(str))
			status_name = jsonObject.getString(str);
		str = "actual_time";
		if (jsonObject.has(str))
			actual_time = jsonObject.getString(str);
		str = "order_no";
		if (jsonObject.has(str))
			order_no = jsonObject.getString(str);
		str = "plateno";
		if (jsonObject.has(str))
			plateno = jsonObject.getString(str);
		str = "status";
		if (jsonObject.has(str))
			status = jsonObject.getString(str);
		str = "createtime";
		if (jsonObject.has(str))
			createtime = jsonObject.getString(str);
		str = "order_end_time";
		if (jsonObject.has(str))
			order_end_time = jsonObject.getString(str);
		str = "ordertime";
		if (jsonObject.has(str))
			ordertime = jsonObject.getString(str);
		str = "start_time";
		if (jsonObject.has(str))
			start_time = jsonObject.getString(str);
		str = "end_time";
		if (jsonObject.has(str))
			end_time = jsonObject.getString(str);
		str = "park_time";
		if (jsonObject.has(str))
			park_time = jsonObject.getString(str);

		str = "park_type";
		if (jsonObject.has(str))
			park_type = jsonObject.getString(str);

		str = "deposit";
		if (jsonObject.has(str))
			deposit = jsonObject.getString(str);
		str = "count_origin";
		if (jsonObject.has(str))
			count_origin = jsonObject.getString(str);
		str = "id";
		if (jsonObject.has(str))
			id = jsonObject.getString(str);

		str = "id";
		if (jsonObject.has(str))
			id = jsonObject.getString(str);
		str = "id";
		if (jsonObject.has(str))
			id = jsonObject.getString(str);

		// Only car_name and color are copied, and only when car is a JSON object. optString gives
		// "" for either subkey if it is missing, and any other ceCar fields keep their values.
		str = "car";
		if (jsonObject.has(str)) {
			JSONObject jsonCar = jsonObject.optJSONObject("car");
			if (jsonCar != null) {
				ceCar.car_name = jsonCar.optString("car_name");
				ceCar.color = jsonCar.optString("color");
			}
		}

	}

}
