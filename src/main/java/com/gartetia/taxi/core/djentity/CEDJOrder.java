/*
 * Holds one order parsed from JSON and derives its calendar day from the creation timestamp.
 */
package com.gartetia.taxi.core.djentity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * One order of the order list. mCreateTime is in seconds; YMD is its day, "yyyy-MM-dd" in the
 * device's time zone, which the list groups by.
 */
public class CEDJOrder extends CEDJBase {

	private static final long serialVersionUID = 3L;

	public int mID = 0;
	public String mOrderStatus = "";	// WAITING, COMING, CANCEL, BAO
	public long mCreateTime = 0;
	public String YMD = "";
	public boolean can_cancel = false;
	public String push_type = "";		// "all": 已推送全部司机

	public void initWithJson(JSONObject jso) {
		mID = jso.optInt("id");
		mOrderStatus = jso.optString("status");
		mCreateTime = jso.optLong("create_time");
		// Seconds are scaled to milliseconds for Date. For example, create_time 86400 gives
		// 86,400,000 ms, which formats as "1970-01-02" when the device zone is UTC. A missing
		// create_time gives 0, and so the epoch's day.
		YMD = new SimpleDateFormat("yyyy-MM-dd").format(new Date(mCreateTime * 1000L));
		can_cancel = jso.optBoolean("can_cancel");
		push_type = jso.optString("push_type");
	}

}
