/*
 * Builds a driver's configuration from one JSON object. Plain strings are copied when their key is
 * present, and numeric strings are parsed into double, long or int fields. Nested objects and
 * arrays become the contact, the reason lists, the parking and banner entries and the version
 * details. One str_temp variable carries each numeric string from its read to its parse, so
 * resetting it to "" decides which value a later parse sees. Keys read with opt methods are
 * overwritten on every call, while keys guarded by has() keep their earlier value when absent.
 */
package com.gartetia.taxi.core.djentity;

import com.gartetia.taxi.core.entity.ADInfo;
import com.gartetia.taxi.core.entity.CEDJContact;

import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CEDJPartnerConfig extends CEDJBase {

	private static final long serialVersionUID = 3L;

	public String mImUser; // IM的用户ID

	public String mImPwd; // IM的密码

	public double mLevel; // 司机等级

	public String mPromotionVersion = null;

	public long mNewPromotions = 0;

	public String mTitle = null;

	public String mUrl = null;

	public double mMoney = 0; // 司机补贴
	public long mScore = 0; // 司机积分
	public double mIncome = 0; // 司机钱包
	public double mTotalIncome = 0; // 总收益
	public String notice = "";// 最新公告
	public String protocol = "";// 协议
	public String driver_id = "";// 司机ID
	public int mOnlineTime = 0;// 在线时间
	public boolean checkin;// 是否报到
	public int orders = 0;
	public CEDJContact contact = null;
	public int min_money = 0;
	public int max_money = 0;
	public String invite_link = "";
	public ArrayList<String> cancel_reasons = new ArrayList<String>();
	public ArrayList<String> parking_cancel_reasons = new ArrayList<String>();
	public ArrayList<CEParking> parkings = new ArrayList<CEParking>();
	public ArrayList<ADInfo> info = new ArrayList<ADInfo>();
	public String audit_status = "";
	public String cancel_order_msg = "";
	public String zd_msg = "";
	public String pt_msg = "";
	public String zd_agent = "";
	public String zd_agent_msg = "";
	public String zd_income = "";
	public String zd_income_url = "";
	public String money_msg = "";
	public CEVersionC versionC;

	/**
	 * Replaces the null initializers of the promotion strings with empty strings, so a fresh
	 * instance shows no promotion without null checks.
	 */
	public CEDJPartnerConfig() {
		super();
		mNewPromotions = 0;
		mPromotionVersion = "";
		mTitle = "";
		mUrl = "";
	}

	public void initWithJson(JSONObject jso) throws JSONException,
			MalformedURLException, ParseException {

		String str_temp = "";
		if (jso.has("money_msg"))
			money_msg = jso.getString("money_msg");
		if (jso.has("zd_income"))
			zd_income = jso.getString("zd_income");
		if (jso.has("zd_income_url"))
			zd_income_url = jso.getString("zd_income_url");

		if (jso.has("invite_link"))
			invite_link = jso.getString("invite_link");
		if (jso.has("zd_agent_msg"))
			zd_agent_msg = jso.getString("zd_agent_msg");
		if (jso.has("cancel_order_msg"))
			cancel_order_msg = jso.getString("cancel_order_msg");
		if (jso.has("zd_msg"))
			zd_msg = jso.getString("zd_msg");
		if (jso.has("zd_agent"))
			zd_agent = jso.getString("zd_agent");

		if (jso.has("pt_msg"))
			pt_msg = jso.getString("pt_msg");
		if (jso.has("new_promotions"))
			str_temp = jso.getString("new_promotions");
		if (jso.has("audit_status"))
			audit_status = jso.getString("audit_status");

		// new_promotions arrives as text, so "3" sets mNewPromotions to 3. An empty string leaves
		// it at 0, and text that is not an integer makes Integer.valueOf throw
		// NumberFormatException out of this method.
		if (str_temp != null && str_temp.length() > 0) {
			mNewPromotions = Integer.valueOf(str_temp);
		}
		if (jso.has("promotion_version"))
			mPromotionVersion = jso.getString("promotion_version");
		if (jso.has("promotion")) {
			JSONObject jso_promotion = jso.getJSONObject("promotion");
			if (jso_promotion.has("title"))
				mTitle = jso_promotion.getString("title");
			if (jso_promotion.has("url"))
				mUrl = jso_promotion.getString("url");
		}

		// money, income and total_income go through Double.parseDouble, so "12.50" gives 12.5. An
		// empty string keeps the previous value.
		if (jso.has("money")) {
			str_temp = jso.getString("money");
			if (str_temp != null && str_temp.length() > 0) {
				mMoney = Double.parseDouble(str_temp);
			}
		}
		if (jso.has("score")) {
			str_temp = jso.getString("score");
			if (str_temp != null && str_temp.length() > 0) {
				mScore = Integer.parseInt(str_temp);
			}
		}
		if (jso.has("income")) {
			str_temp = jso.getString("income");
			if (str_temp != null && str_temp.length() > 0) {
				mIncome = Double.parseDouble(str_temp);
			}
		}

		if (jso.has("total_income")) {
			str_temp = jso.getString("total_income");
			if (str_temp != null && str_temp.length() > 0) {
				mTotalIncome = Double.parseDouble(str_temp);
			}
		}
		str_temp = "";
		if (jso.has("level")) {
			str_temp = jso.getString("level");
			if (str_temp != null && str_temp.length() > 0) {
				mLevel = Double.parseDouble(str_temp);
			}
		}

		if (jso.has("im_user"))
			mImUser = jso.getString("im_user");

		if (jso.has("im_pwd"))
			mImPwd = jso.getString("im_pwd");

		if (jso.has("protocol"))
			protocol = jso.getString("protocol");
		if (jso.has("driver_id"))
			driver_id = jso.getString("driver_id");
		// This reset is required because the ot check below sits outside any has() branch. Without
		// it, a leftover level string such as "4.5" would reach Integer.valueOf and throw.
		str_temp = "";
		if (jso.has("ot"))
			str_temp = jso.getString("ot");

		if (str_temp != null && str_temp.length() > 0) {
			mOnlineTime = Integer.valueOf(str_temp);
		}
		if (jso.has("notice"))
			notice = jso.getString("notice");
		// optInt gives 0 when orders is missing or not numeric, so this field, like max_money,
		// min_money and checkin, is overwritten on every call.
		orders = jso.optInt("orders");

		if (jso.has("contact")) {
			contact = new CEDJContact();
			contact.initWithJson(jso.getJSONObject("contact"));
		}

		if (jso.has("audit_status"))
			audit_status = jso.getString("audit_status");

		max_money = jso.optInt("max_money");
		min_money = jso.optInt("min_money");

		checkin = jso.optBoolean("checkin");

		// Both reason lists are replaced with new lists, so repeated calls do not pile up reasons.
		cancel_reasons = new ArrayList<>();

		JSONArray ja = jso.optJSONArray("cancel_reasons");
		if (ja != null) {
			for (int i = 0; i < ja.length(); i++) {
				cancel_reasons.add(ja.optString(i));
			}
		}

		parking_cancel_reasons = new ArrayList<>();

		JSONArray ja1 = jso.optJSONArray("parking_cancel_reasons");
		if (ja1 != null) {
			for (int i = 0; i < ja1.length(); i++) {
				parking_cancel_reasons.add(ja1.optString(i));
			}
		}
		// parkings is not recreated first, so a second call appends to the entries from the first.
		// A parking entry that fails to parse is printed and skipped, and the others are still
		// added.
		JSONArray jsa_parkings = jso.optJSONArray("parkings");

		if (jsa_parkings != null) {
			for (int i = 0; i < jsa_parkings.length(); i++) {
				CEParking ceParking = new CEParking();
				try {
					ceParking.initWithJson(jsa_parkings.optJSONObject(i));
					parkings.add(ceParking);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Each bridge element must be an object with img and link strings. Otherwise a
		// JSONException ends the method before versionC is set. Entries are appended to info
		// without clearing it.
		JSONArray jsa_bridge = jso.optJSONArray("bridge");
		if (jsa_bridge != null) {
			for (int i = 0; i < jsa_bridge.length(); i++) {
				ADInfo adInfo = new ADInfo();
				adInfo.setUrl(jsa_bridge.getJSONObject(i).getString("img"));
				adInfo.setLink(jsa_bridge.getJSONObject(i).getString("link"));
				info.add(adInfo);
			}
		}
		if (jso.has("version")){
			versionC = new CEVersionC( jso.optJSONObject("version"));
		}

	}

}
