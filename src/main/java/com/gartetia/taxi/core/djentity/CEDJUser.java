/*
 * Holds one user's account, address and merchant fields, filled from a JSON object by
 * initWithJson. Every field has a default and parsing never clears one, so the object can be built
 * empty, filled from a login or edit reply, and serialized through CEDJBase.
 */
package com.gartetia.taxi.core.djentity;

import org.json.JSONObject;

/**
 * The signed-in user (or an order's driver, where only mMobile is filled). Strings start empty,
 * never null, since callers compare and measure them directly.
 */
public class CEDJUser extends CEDJBase {

	private static final long serialVersionUID = 3L;

	public int mID = 0;
	public String mToken = "";			// 登录令牌, sent as "uid"
	public String mMobile = "";
	public String mName = "";
	/**
	 * Gender defaults to "1", not empty, so a user parsed without a gender key still carries that
	 * value.
	 */
	public String mGender = "1";
	public String mInviteCode = "";
	public long mScore = 0;
	public int mOrderTotal = 0;
	public int mOrderShow = 0;
	public int mOrderNoshow = 0;
	public int mCouponNum = 0;

	public String mAddress = "";
	/**
	 * These coordinates are doubles, unlike CEDJCustomer's text coordinates, and they stay 0 when
	 * the reply has none.
	 */
	public double mAddressLat = 0;
	public double mAddressLng = 0;
	public String mWorkAddress = "";
	public double mWorkAddressLat = 0;
	public double mWorkAddressLng = 0;

	public String avatar = "";
	public String template_id = "";		// 当前计费模板
	public String company = "";
	public String company_id = "";		// 商家类型
	public String id_card = "";
	public String fanli_type = "";		// yongjin 商家, personal 合伙人, daijia 代驾公司
	public String sub_mobile = "";		// 员工账号时为员工手机号
	public String create_from = "";
	public String recommender = "";
	public String daijia_type = "";

	// 由佣金查询填写
	public String max_yongjin = "";
	public int max_num = 0;

	/**
	 * Missing keys leave the defaults above.
	 */
	public void initWithJson(JSONObject jso) {
		// Each optX call takes the field's current value as its fallback. Calling this on a user
		// that already holds data therefore keeps whatever the reply omits: a reply with only
		// "mobile" changes mMobile and nothing else.
		mID = jso.optInt("id", mID);
		mToken = jso.optString("token", mToken);
		mMobile = jso.optString("mobile", mMobile);
		mName = jso.optString("name", mName);
		mGender = jso.optString("gender", mGender);
		mInviteCode = jso.optString("invite_code", mInviteCode);
		// The numeric opt calls also fall back when a value cannot be read as a number, so
		// "score":"abc" keeps the previous mScore, while "score":"12" gives 12.
		mScore = jso.optLong("score", mScore);
		mOrderTotal = jso.optInt("order_total", mOrderTotal);
		mOrderShow = jso.optInt("order_show", mOrderShow);
		mOrderNoshow = jso.optInt("order_noshow", mOrderNoshow);
		mCouponNum = jso.optInt("coupons", mCouponNum);

		mAddress = jso.optString("address", mAddress);
		mAddressLat = jso.optDouble("address_lat", mAddressLat);
		mAddressLng = jso.optDouble("address_lng", mAddressLng);
		mWorkAddress = jso.optString("work_address", mWorkAddress);
		mWorkAddressLat = jso.optDouble("work_address_lat", mWorkAddressLat);
		mWorkAddressLng = jso.optDouble("work_address_lng", mWorkAddressLng);

		avatar = jso.optString("avatar", avatar);
		template_id = jso.optString("template_id", template_id);
		company = jso.optString("company", company);
		company_id = jso.optString("company_id", company_id);
		id_card = jso.optString("id_card", id_card);
		fanli_type = jso.optString("fanli_type", fanli_type);
		sub_mobile = jso.optString("sub_mobile", sub_mobile);
		create_from = jso.optString("create_from", create_from);
		recommender = jso.optString("recommender", recommender);
		daijia_type = jso.optString("daijia_type", daijia_type);
	}

}
