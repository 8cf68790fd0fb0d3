/*
 * Pairs an order with its driver, parsed from nested objects.
 */
package com.gartetia.taxi.core.djentity;

import org.json.JSONObject;

/**
 * One row of the order list: the order and its driver (only the mobile is filled; empty while
 * no driver has taken it).
 */
public class CEDJOrderInfo extends CEDJBase {

	private static final long serialVersionUID = 3L;

	public CEDJOrder mOrder = new CEDJOrder();
	public CEDJUser mPartner = new CEDJUser();

	public void initWithJson(JSONObject jso) {
		// optJSONObject returns null for a missing or non-object key. The check then keeps the
		// default objects the fields start with, so readers get an empty order or driver rather
		// than null.
		JSONObject jo = jso.optJSONObject("order");
		if (jo != null)
			mOrder.initWithJson(jo);
		jo = jso.optJSONObject("partner");
		if (jo != null)
			mPartner.initWithJson(jo);
	}

}
