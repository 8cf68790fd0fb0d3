/*
 * Calls each CoreLayer request against the server with the parameters the screens build, often
 * through AppUtils. It checks the event type, the code and the object each reply carries, and it
 * reads the server's stored users and orders to confirm what was sent. The helpers chain: ok
 * checks type and code and returns the object, box casts that object to CEDJDataBox, and fetch
 * reads or posts to pages the server links to. Tests log in through the base class, and me()
 * always reflects the latest login.
 */
package com.gartetia.taxi.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.gallano.djlm.AppTestBase;
import com.gallano.djlm.entity.AgentOrder;
import com.gallano.djlm.util.AppUtils;
import com.gallano.djlm.util.HttpClientC;
import com.gallano.djlm.util.LocationItem;
import com.gartetia.taxi.core.command.CommandAudit;
import com.gartetia.taxi.core.command.CommandEditOrder;
import com.gartetia.taxi.core.command.CommandSearch;
import com.gartetia.taxi.core.djentity.CEDJCustomer;
import com.gartetia.taxi.core.djentity.CEDJDataBox;
import com.gartetia.taxi.core.djentity.CEDJOrder;
import com.gartetia.taxi.core.djentity.CEDJPrice;
import com.gartetia.taxi.core.djentity.CEDJQibu;
import com.gartetia.taxi.core.djentity.CEDJUser;
import com.gartetia.taxi.core.djentity.CELMClassification;
import com.gartetia.taxi.core.entity.CEDJRenZhengPartner;
import com.gartetia.taxi.core.entity.LMCheckYongJIn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

import stubserver.StubServerRule;

/**
 * Every CoreLayer call against the stub server, with the params its callers build and the object
 * they cast; the given commands no screen calls; the avatar upload; 7001/7002/7003/8010.
 */
public class CoreLayerTest extends AppTestBase {

	/**
	 * CoreLayer is a singleton shared by all tests; the per-test state is app().mCoreData, passed
	 * as cd() on each call.
	 */
	private final CoreLayer core = CoreLayer.getInstance();

	private CoreData cd() {
		return app().mCoreData;
	}

	private CEDJUser me() {
		return app().getAppData().mCurrentUser;
	}

	/**
	 * Reads the arguments as key and value pairs, so map("a", "1", "b", "2") gives {a=1, b=2}. An
	 * odd count throws ArrayIndexOutOfBoundsException on the last key.
	 */
	private static HashMap<String, String> map(String... kv) {
		HashMap<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	/** Asserts code 200 and the event type; returns the object. */
	private static Object ok(CoreMsg m, int event) {
		assertEquals(event, m.mEventType);
		// The type is checked first, so a reply to the wrong request fails on its type; the code
		// assertion includes the server's message to explain a failure.
		assertEquals(event + ": " + m.mEventMsg, 200, m.mEventCode);
		return m.mEventObject;
	}

	private CEDJDataBox box(int event, java.util.function.Consumer<CoreMsgListener> call) {
		return (CEDJDataBox) ok(reply(call), event);
	}

	private static String fetch(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			// Writing a body makes HttpURLConnection send a POST, and it must happen before the
			// status is read.
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		assertEquals(url, 200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			// ISO-8859-1 maps each byte to one char, so the text can be turned back into the exact
			// bytes, as uploadAvatar does with the image.
			return new String(in.readAllBytes(), "ISO-8859-1");
		}
	}

	@Test
	public void accountCalls() {
		final String mobile = "13800000011";
		CoreMsg m = reply(l -> core.doDJGetCode(l, cd(), map("mobile", mobile)));
		ok(m, 410);
		assertEquals("验证码已发送", m.mEventMsg);
		String code = server.lastCode(mobile);
		// The wrong code is picked so that it always differs from the real one: 1111 when the real
		// code is 0000, otherwise 0000.
		final HashMap<String, String> p = map("mobile", mobile, "verifycode", code.equals("0000") ? "1111" : "0000",
				"lat", "0.0", "lng", "0.0");
		m = reply(l -> core.doDJUserLogin(l, cd(), p));
		// A wrong code gives 1002 and no user object.
		assertEquals(1002, m.mEventCode);
		assertEquals("验证码错误", m.mEventMsg);
		assertNull(m.mEventObject);
		p.put("verifycode", code);
		CEDJUser u = box(413, l -> core.doDJUserLogin(l, cd(), p)).mUser;
		assertEquals(mobile, u.mMobile);
		assertEquals(server.user(mobile).get("token"), u.mToken);
		assertEquals(server.user(mobile).get("id"), u.mID);
		// A new user's fanli_type is empty until the merchant profile is saved.
		assertEquals("", u.fanli_type);

		// 商家资料 (MerchantsInformation)
		final String token = u.mToken;
		final int id = u.mID;
		// The profile save returns the updated user with the same token; the fields below must
		// come back as sent, and create_from must read UNION.
		u = box(455, l -> core.doUserEdit(l, cd(), AppUtils.getDoLMMerchantsInformParams(token, id, "湖畔饭店", "文三路1号",
				30.27, 120.15, "yongjin", "2", "100001"))).mUser;
		assertEquals(token, u.mToken);
		assertEquals("湖畔饭店", u.mName);
		assertEquals("文三路1号", u.mAddress);
		assertEquals(30.27, u.mAddressLat, 1e-9);
		assertEquals(120.15, u.mAddressLng, 1e-9);
		assertEquals("yongjin", u.fanli_type);
		assertEquals("2", u.company_id);
		assertEquals("100001", u.recommender);
		assertEquals("UNION", u.create_from);

		@SuppressWarnings("unchecked")
		ArrayList<CELMClassification> types = (ArrayList<CELMClassification>) ok(reply(l -> core.doShangjiaTypes(l, cd(), null)), 464);
		assertFalse(types.isEmpty());
		for (CELMClassification t : types)
			assertTrue(t.name + t.value, t.name.matches("\\d+") && !t.value.isEmpty());

		// 更换手机号: code sent to the new number
		final String mobile2 = "13800000012";
		ok(reply(l -> core.doDJGetCode(l, cd(), map("mobile", mobile2))), 410);
		// Changing the number moves the account, so the old mobile no longer exists on the server.
		u = box(461, l -> core.doReplePhone(l, cd(), map("mobile", mobile2, "verifycode", server.lastCode(mobile2),
				"uid", token))).mUser;
		assertEquals(mobile2, u.mMobile);
		assertNull(server.user(mobile));

		// 佣金 (YongJinSetAct sends the text with its percent sign), then check_yongjin as MainAct reads it
		ok(reply(l -> core.doPriceTemplate(l, cd(), map("uid", token, "user_id", "" + id, "taxi_income", "75%",
				"action", "update"))), 453);
		LMCheckYongJIn yj = (LMCheckYongJIn) ok(reply(l -> core.doCheckYongJin(l, cd(), map("uid", token))), 466);
		assertEquals(75, Integer.parseInt(yj.yongjin));
		assertEquals(25, Integer.parseInt(yj.user_income));
		assertEquals(75, Integer.parseInt(yj.taxi_income));
		assertEquals("80", yj.max_yongjin);
		assertEquals(5, yj.max_num);

		// 版本检查 before login: uid "" is not sent
		server.setLatestVersion("2.1.0");
		// With an empty uid the reply's min_version equals the app's own version, and its URL ends
		// with the latest version's file name.
		CEDJDataBox b = box(474, l -> core.doDJUpdateVersion(l, cd(), map("uid", "")));
		assertEquals("2.1.0", b.mPartnerConfig.versionC.version);
		assertEquals(cd().mAppVersion, b.mPartnerConfig.versionC.min_version);
		assertTrue(b.mPartnerConfig.versionC.url.endsWith("2.1.0.apk"));
	}

	/** Preset and custom templates, the rule page, customers of a template, edit and delete. */
	@Test
	public void templateLifecycle() throws Exception {
		login("13800000021", "yongjin");
		final String uid = me().mToken;
		final String userId = "" + me().mID;

		// default_template: always one price (MainAct.setModeId)
		CEDJDataBox d = box(472, l -> core.doDefaultTemplate(l, cd(), map("uid", uid)));
		assertEquals(1, d.priceArr.size());
		CEDJPrice def = d.priceArr.get(0);
		assertEquals("默认模板", def.prices.name);
		// The default template call gives four modeType entries; the first three must parse as
		// numbers, and the fourth is used below as the custom mode.
		assertEquals(4, d.modeType.length);
		for (int i = 0; i < 3; i++)
			Integer.parseInt(d.modeType[i]);
		assertEquals(d.modeType[0], d.default_modetype);
		String qb = "";
		// The qb parameter is rebuilt from the default steps in the same form as pb below,
		// time,price joined by | (for example 00:00-11:59,40|12:00-23:59,60), with the trailing |
		// cut off.
		for (CEDJQibu q : def.mArrQibu)
			qb += q.mQbTime + "," + Integer.parseInt(q.mQbPrice) + "|";
		assertTrue(def.mArrQibu.size() > 1);
		final HashMap<String, String> p = map("uid", uid, "user_id", userId, "qb", qb.substring(0, qb.length() - 1),
				"plus", def.prices.plus, "qb_distance", "" + def.prices.qb_distance, "distance_plus",
				"" + def.prices.distance_plus, "wait", def.prices.wait, "wait_minute", def.prices.wait_minute,
				"taxi_income", "" + def.prices.yong_jin, "name", "模板A", "modeType", d.default_modetype);
		// A save without template_id creates a template and returns its id. keep_template then
		// makes it the user's current template and returns a rule page that must show the step
		// times.
		final String a = box(453, l -> core.doPriceTemplate(l, cd(), p)).template_id;
		CEDJDataBox k = box(462, l -> core.doKeepTemplate(l, cd(), map("uid", uid, "template_id", a)));
		assertEquals(a, k.template_id);
		assertEquals(a, k.mUser.template_id);
		assertTrue(k.url, k.url.startsWith("https://"));
		assertTrue(fetch(k.url, null).contains("07:00-21:59"));

		// a custom one
		final HashMap<String, String> pb = map("uid", uid, "user_id", userId, "qb", "00:00-11:59,40|12:00-23:59,60",
				"plus", "15", "qb_distance", "8", "distance_plus", "4", "wait", "10", "wait_minute", "20",
				"taxi_income", "70", "name", "模板B", "modeType", d.modeType[3]);
		final String b = box(453, l -> core.doPriceTemplate(l, cd(), pb)).template_id;

		// template_view: one price per entry, in order
		CEDJDataBox v = box(469, l -> core.doTemplateView(l, cd(), map("uid", uid)));
		assertEquals(2, v.priceArr.size());
		assertEquals(a, v.priceArr.get(0).prices.template_id);
		assertEquals(def.mArrQibu.size(), v.priceArr.get(0).mArrQibu.size());
		CEDJPrice pB = v.priceArr.get(1);
		assertEquals(b, pB.prices.template_id);
		assertEquals("模板B", pB.prices.name);
		assertEquals(8, pB.prices.qb_distance);
		assertEquals(4, pB.prices.distance_plus);
		assertEquals("15", pB.prices.plus);
		assertEquals("20", pB.prices.wait_minute);
		assertEquals(70, pB.prices.yong_jin);
		assertEquals(d.modeType[3], pB.prices.modeType);
		assertEquals("12:00-23:59", pB.mArrQibu.get(1).mQbTime);
		assertEquals("60", pB.mArrQibu.get(1).mQbPrice);
		assertFalse(v.djx.isEmpty());

		// get_web: a customer added on the add_customer page gets the current template
		CEDJDataBox w = box(473, l -> core.doGetWeb(l, cd(), AppUtils.getWebParams(uid, me().mID, "")));
		assertTrue(w.lmClerkAndYJ.yongjin.startsWith("https://"));
		assertTrue(w.lmClerkAndYJ.clerk.startsWith("https://"));
		assertTrue(w.lmClerkAndYJ.customer.startsWith("https://"));
		assertTrue(w.lmClerkAndYJ.more, w.lmClerkAndYJ.more.contains("计费模板2个"));
		fetch(w.lmClerkAndYJ.add_customer, "customer_name=" + URLEncoder.encode("西湖酒店", "UTF-8")
				+ "&mobile=13700000001&address=x&lat=30.28&lng=120.16");
		CEDJCustomer c = box(468, l -> core.doLMEditCustomer(l, cd(), AppUtils.getDoLMOriginListParams(uid, me().mID,
				"select"))).customers.get(0);
		assertEquals("西湖酒店", c.customer_name);
		assertEquals("13700000001", c.mobile);
		assertEquals(30.28, Double.parseDouble(c.lat), 1e-9);
		assertEquals(120.16, Double.parseDouble(c.lng), 1e-9);
		assertEquals(a, c.price_template_id);
		assertEquals("模板A", c.price_template_name);

		// edit A (ParamSetEditFragment): saved as new C, C kept, A checked and deleted
		p.put("template_id", a);
		p.put("name", "模板A2");
		final String c2 = box(453, l -> core.doPriceTemplate(l, cd(), p)).template_id;
		assertFalse(a.equals(c2));
		assertEquals(c2, box(462, l -> core.doKeepTemplate(l, cd(), map("uid", uid, "template_id", c2))).template_id);
		// A check on A returns a non-200 code with a message, while the delete without an action
		// succeeds; a check on B returns 200.
		CoreMsg m = reply(l -> core.doUpdateTemplate(l, cd(), map("uid", uid, "template_id", a, "action", "check")));
		assertFalse(m.mEventCode == 200);
		assertFalse(m.mEventMsg.isEmpty());
		ok(reply(l -> core.doUpdateTemplate(l, cd(), map("uid", uid, "template_id", a))), 470);
		ok(reply(l -> core.doUpdateTemplate(l, cd(), map("uid", uid, "template_id", b, "action", "check"))), 470);
		v = box(469, l -> core.doTemplateView(l, cd(), map("uid", uid)));
		// The remaining templates keep their creation order, B before C, and the customer moved
		// from A to C.
		assertEquals(Arrays.asList(b, c2), Arrays.asList(v.priceArr.get(0).prices.template_id, v.priceArr.get(1).prices.template_id));
		c = box(468, l -> core.doLMEditCustomer(l, cd(), AppUtils.getDoLMOriginListParams(uid, me().mID, "select"))).customers.get(0);
		assertEquals(c2, c.price_template_id);
		assertEquals("模板A2", c.price_template_name);

		// keep_template action=default only reports
		k = box(462, l -> core.doKeepTemplate(l, cd(), map("uid", uid, "action", "default")));
		assertEquals(c2, k.template_id);
		assertFalse(k.url.isEmpty());
	}

	/** Order, list, push to all, a driver takes it, edit_order (given), cancel. */
	@Test
	public void orderLifecycle() {
		login("13800000031", "daijia");
		final String uid = me().mToken;
		final int userId = me().mID;
		AgentOrder ao = new AgentOrder();
		ao.one_origin = "88";
		LocationItem end = new LocationItem();
		end.lati = "30.25";
		end.logi = "120.10";
		// The order time is one hour ahead in epoch seconds, and the server must store it as that
		// decimal string.
		final long time = System.currentTimeMillis() / 1000 + 3600;
		CoreMsg m = reply(l -> core.doAgentOrder(l, cd(), AppUtils.getDoAgentOrderParams(uid, "13911112222", "文三路1号",
				30.27, 120.15, 2, time, me().template_id, me().sub_mobile, ao, end, "西湖")));
		ok(m, 456);
		assertEquals("下单成功", m.mEventMsg);

		// The same list parameters (page 1, 10 per page, filter TRIP) are reused for every read
		// below.
		final HashMap<String, String> lp = AppUtils.getDoLMOrderListParams(uid, userId, "view_order", 1, 10, "TRIP", "");
		CEDJDataBox l1 = box(428, l -> core.doLMORDERLIST(l, cd(), lp));
		assertEquals(1, l1.mPage);
		assertEquals(1, l1.mPageTotal);
		assertEquals(1, l1.mUserOrderList.size());
		CEDJOrder o = l1.mUserOrderList.get(0).mOrder;
		assertEquals("WAITING", o.mOrderStatus);
		assertTrue(o.can_cancel);
		assertEquals("", o.push_type);
		// The creation time is set by the server and must lie within a minute of now.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - o.mCreateTime) < 60);
		final int oid = o.mID;
		assertEquals("13911112222", server.order(oid).get("mobile"));
		assertEquals("2", server.order(oid).get("num"));
		assertEquals("" + time, server.order(oid).get("time"));
		assertEquals("88", server.order(oid).get("one_origin"));
		assertEquals("30.25", server.order(oid).get("end_lat"));

		ok(reply(l -> core.doPushOrder(l, cd(), AppUtils.getPushALLParams(uid, userId, "" + oid))), 471);
		// The order is moved to COMING with a partner's mobile before the edit, so the edit reply
		// can mention that partner.
		server.setOrderStatus(oid, "COMING", "13600000001");
		CommandEditOrder edit = new CommandEditOrder();
		m = reply(l -> edit.excute(l, cd(), map("uid", uid, "orderid", "" + oid, "end_address", "灵隐寺")));
		// CommandEditOrder replies with event type 200001 and a string object containing the
		// partner's mobile.
		assertTrue((String) ok(m, 200001), ((String) m.mEventObject).contains("13600000001"));
		assertEquals("灵隐寺", server.order(oid).get("end_address"));
		l1 = box(428, l -> core.doLMORDERLIST(l, cd(), lp));
		o = l1.mUserOrderList.get(0).mOrder;
		assertEquals("COMING", o.mOrderStatus);
		// After the push to all, push_type reads all and the list entry carries the partner.
		assertEquals("all", o.push_type);
		assertEquals("13600000001", l1.mUserOrderList.get(0).mPartner.mMobile);

		m = reply(l -> core.doDJUserCancelOrder(l, cd(), map("orderid", "" + oid, "uid", uid)));
		ok(m, 438);
		assertEquals("订单已取消", m.mEventMsg);
		o = box(428, l -> core.doLMORDERLIST(l, cd(), lp)).mUserOrderList.get(0).mOrder;
		assertEquals("CANCEL", o.mOrderStatus);
		assertFalse(o.can_cancel);
	}

	/** zd_partner: CommandSearch by mobile (always a partner object), CommandAudit by id. */
	@Test
	public void zdPartner() {
		// The partner's user is kept before the second login replaces the current user.
		login("13800000041", "personal");
		final CEDJUser partner = me();
		login("13800000042", "daijia");
		final String uid = me().mToken;
		CEDJRenZhengPartner r = (CEDJRenZhengPartner) ok(reply(l -> new CommandSearch().excute(l, cd(),
				map("uid", uid, "mobile", partner.mMobile))), 490);
		assertEquals("" + partner.mID, r.id);
		assertEquals(partner.mName, r.name);
		assertEquals(partner.id_card, r.id_card);
		assertEquals("0", r.audit_status);

		CoreMsg m = reply(l -> new CommandAudit().excute(l, cd(), map("uid", uid, "partner_id", r.id, "audit_status", "1")));
		ok(m, 489);
		assertEquals("审核已提交", m.mEventMsg);
		assertEquals("1", server.user(partner.mMobile).get("audit_status"));

		m = reply(l -> new CommandSearch().excute(l, cd(), map("uid", uid, "mobile", "13899999999")));
		// An unknown mobile gives 2020 and no object.
		assertEquals(2020, m.mEventCode);
		assertNull(m.mEventObject);
		// A bare 200 reply without data still yields a partner object, with a null id.
		StubServerRule.call("nextReply", 200, "{\"code\":200,\"error\":\"\"}");
		CEDJRenZhengPartner empty = (CEDJRenZhengPartner) ok(reply(l -> new CommandSearch().excute(l, cd(),
				map("uid", uid, "mobile", partner.mMobile))), 490);
		assertNull(empty.id);
	}

	/** upload_avatar as InfoSetAct sends and reads it; user_edit then carries the picture. */
	@Test
	public void uploadAvatar() throws Exception {
		login("13800000051", "yongjin");
		HashMap<String, String> params = new HashMap<String, String>();
		// addDefaultData adds the common fields from core data before the request's own fields.
		HttpClientC.addDefaultData(params, cd());
		params.put("type", "upload_avatar");
		params.put("uid", me().mToken);
		params.put("orderid", "1");
		Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		String res = HttpClientC.postBmpAsJpg("https://m.service.example/api/data.php", params,
				new ArrayList<String>(Arrays.asList("imgs0")), new ArrayList<Bitmap>(Arrays.asList(bmp)));
		JSONObject jo = new JSONObject(res);
		// getString throws JSONException when the field is absent, so this line requires error to
		// be present.
		jo.getString("error");
		assertEquals(res, 200, jo.getInt("code"));
		String img = jo.optString("img");
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		// The stored image must equal, byte for byte, a JPEG of the same bitmap at quality 90.
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
		assertTrue(jpg.size() > 0);
		assertArrayEquals(jpg.toByteArray(), fetch(img, null).getBytes("ISO-8859-1"));

		CEDJUser u = box(455, l -> core.doUserEdit(l, cd(), AppUtils.getDoLMMerchantsInformParams(me().mToken, me().mID,
				me().mName, "文三路1号", 30.27, 120.15, "yongjin", "1", ""))).mUser;
		// After the upload, the next profile save returns the user with the image link as avatar.
		assertEquals(img, u.avatar);
	}

	/** 7001 HTTP status, 7003 reply not understood, 8010 stale token, 7002 no connection. */
	@Test
	public void failures() {
		// nextReply affects only the next request. A 502 gives 7001 while the event type stays
		// 464, and no object is returned.
		StubServerRule.call("nextReply", 502, "");
		CoreMsg m = reply(l -> core.doShangjiaTypes(l, cd(), null));
		assertEquals(464, m.mEventType);
		assertEquals(7001, m.mEventCode);
		assertNull(m.mEventObject);

		login("13800000061", null);
		final String stale = me().mToken;
		// template_view needs prices_config
		StubServerRule.call("nextReply", 200, "{\"code\":200,\"error\":\"\"}");
		// A 200 reply that lacks prices_config cannot be read into a template box and gives 7003.
		m = reply(l -> core.doTemplateView(l, cd(), map("uid", stale)));
		assertEquals(7003, m.mEventCode);
		assertNull(m.mEventObject);

		// Logging in again replaces the token, so the earlier one is stale and get_web gives 8010
		// with a message.
		login("13800000061", null);
		m = reply(l -> core.doGetWeb(l, cd(), map("uid", stale)));
		assertEquals(8010, m.mEventCode);
		assertFalse(m.mEventMsg.isEmpty());
		assertNull(m.mEventObject);

		// With the server stopped the request cannot connect and gives 7002; the finally block
		// restarts the server so that later tests still reach it.
		StubServerRule.call("stop");
		try {
			m = reply(l -> core.doDJGetCode(l, cd(), map("mobile", "13800000061")));
			assertEquals(410, m.mEventType);
			assertEquals(7002, m.mEventCode);
		} finally {
			StubServerRule.call("start");
		}
	}
}
