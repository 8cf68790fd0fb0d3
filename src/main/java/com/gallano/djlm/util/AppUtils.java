package com.gallano.djlm.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.gallano.djlm.act.LoginAct;
import com.gallano.djlm.entity.AgentOrder;
import com.gallano.djlm.entity.ConstC;
import com.gallano.djlm.entity.UserEditBean;

import java.util.HashMap;

/**
 * App helpers: toasts, dialogs, contacts, the way back to login, and the request fields of the
 * core calls. The token always goes as "uid", the user id as "user_id"; empty values are
 * dropped by the commands.
 */
public class AppUtils {

	public static void toastMessageShort(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void toastMessageLong(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Light theme for progress dialogs on the app's screens.
	 */
	public static Context getLightThemeDialogContext(Context context) {
		return new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light);
	}

	/**
	 * 拨打电话: opens the dialer with the number.
	 */
	public static void only_call_service(Activity act, String mobile) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile));
		act.startActivity(intent);
	}

	/**
	 * First number of the contact under the cursor, spaces and dashes removed; "" when it has
	 * none.
	 */
	public static String getContactPhone(Cursor cursor, Context context) {
		String phone = "";
		String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
		Cursor phones = context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
				new String[] { contactId }, null);
		if (phones != null) {
			if (phones.moveToFirst()) {
				phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			}
			phones.close();
		}
		if (phone == null) {
			phone = "";
		}
		return phone.replace(" ", "").replace("-", "");
	}

	/**
	 * Token no longer valid: auto login off, and the login screen in a new task with the reason.
	 */
	public static void gotoLogin(Context context, String reason) {
		SharedPreferences sp = context.getSharedPreferences(ConstC.APP_SETTINGS, Context.MODE_PRIVATE);
		sp.edit().putBoolean(ConstC.IS_AUTO_LOGIN, false).commit();
		Intent intent = new Intent(context, LoginAct.class);
		intent.putExtra("tag", ConstC.TAG_GOTOLOGINK);
		intent.putExtra(ConstC.LOGIN_OUT_REASON, reason);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	// ---- 请求参数 ----

	/**
	 * user_edit from the settings and main screens; the bean's fields depend on the user type.
	 */
	public static HashMap<String, String> getDoUserEditParams(String uid, int user_id, String address,
			double lat, double lng, UserEditBean userEdit, String recommender) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("user_id", "" + user_id);
		params.put("address", address);
		params.put("lat", "" + lat);
		params.put("lng", "" + lng);
		params.put("fanli_type", userEdit.fanli_type);
		params.put("name", userEdit.name);
		params.put("company", userEdit.company);
		params.put("company_id", userEdit.company_id);
		params.put("id_card", userEdit.id_card);
		params.put("recommender", recommender);
		return params;
	}

	/**
	 * user_edit for a merchant (商家资料).
	 */
	public static HashMap<String, String> getDoLMMerchantsInformParams(String uid, int user_id, String name,
			String address, double lat, double lng, String fanli_type, String company_id, String recommender) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("user_id", "" + user_id);
		params.put("name", name);
		params.put("address", address);
		params.put("lat", "" + lat);
		params.put("lng", "" + lng);
		params.put("fanli_type", fanli_type);
		params.put("company_id", company_id);
		params.put("recommender", recommender);
		return params;
	}

	/**
	 * user_edit for a partner (合伙人资料).
	 */
	public static HashMap<String, String> getDoLMParnerinformParams(String uid, int user_id, String name,
			String id_card, double lat, double lng, String fanli_type, String recommender) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("user_id", "" + user_id);
		params.put("name", name);
		params.put("id_card", id_card);
		params.put("lat", "" + lat);
		params.put("lng", "" + lng);
		params.put("fanli_type", fanli_type);
		params.put("recommender", recommender);
		return params;
	}

	/**
	 * user_edit for a driving company (代驾公司资料).
	 */
	public static HashMap<String, String> getDoLMDivnginformParams(String uid, int user_id, String company,
			String name, String id_card, double lat, double lng, String fanli_type, String recommender) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("user_id", "" + user_id);
		params.put("company", company);
		params.put("name", name);
		params.put("id_card", id_card);
		params.put("lat", "" + lat);
		params.put("lng", "" + lng);
		params.put("fanli_type", fanli_type);
		params.put("recommender", recommender);
		return params;
	}

	/**
	 * agent_order: time in seconds; one_origin is the fixed price (empty: billed by the
	 * template), push_type "all" or the company's own drivers.
	 */
	public static HashMap<String, String> getDoAgentOrderParams(String uid, String mobile, String address,
			double lat, double lng, int num, long time, String template_id, String sub_mobile,
			AgentOrder agentOrder, LocationItem endItem, String end_address) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("mobile", mobile);
		params.put("address", address);
		params.put("lat", "" + lat);
		params.put("lng", "" + lng);
		params.put("num", "" + num);
		params.put("time", "" + time);
		params.put("template_id", template_id);
		params.put("sub_mobile", sub_mobile);
		params.put("one_origin", agentOrder.one_origin);
		params.put("push_type", agentOrder.push_type);
		params.put("end_address", end_address);
		params.put("end_lat", endItem.lati);
		params.put("end_lng", endItem.logi);
		return params;
	}

	/**
	 * order_list, e.g. action "view_order", status "TRIP".
	 */
	public static HashMap<String, String> getDoLMOrderListParams(String uid, int user_id, String action,
			long page, int page_size, String status, String sub_mobile) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("user_id", "" + user_id);
		params.put("action", action);
		params.put("page", "" + page);
		params.put("page_size", "" + page_size);
		params.put("status", status);
		params.put("sub_mobile", sub_mobile);
		return params;
	}

	/**
	 * edit_customer, e.g. action "select".
	 */
	public static HashMap<String, String> getDoLMOriginListParams(String uid, int user_id, String action) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("user_id", "" + user_id);
		params.put("action", action);
		return params;
	}

	/**
	 * push_order.
	 */
	public static HashMap<String, String> getPushALLParams(String uid, int user_id, String orderid) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("user_id", "" + user_id);
		params.put("orderid", orderid);
		return params;
	}

	/**
	 * get_web.
	 */
	public static HashMap<String, String> getWebParams(String uid, int user_id, String sub_mobile) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("user_id", "" + user_id);
		params.put("sub_mobile", sub_mobile);
		return params;
	}

}
