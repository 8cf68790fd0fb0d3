/*
 * Robolectric tests for regular customers, billing by rule or fixed price, placing orders and the
 * order list, checked against the order and user records read through server. started drains the
 * intents an activity has started until one names the wanted class, so each flow can move to the
 * next screen without caring about other screens started on the way. Forms are posted straight to
 * the server's web pages with postForm, orders are placed directly through order, and lastOrder
 * finds the newest record. StubServerRule.call changes order times and stops or starts the
 * connection.
 */
package com.gallano.djlm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.gallano.djlm.act.LocationSelectActivity;
import com.gallano.djlm.act.LoginAct;
import com.gallano.djlm.act.MainAct;
import com.gallano.djlm.act.OrderQuery;
import com.gallano.djlm.act.OriginList;
import com.gallano.djlm.act.WebviewAct;
import com.gallano.djlm.entity.AgentOrder;
import com.gallano.djlm.util.AppUtils;
import com.gallano.djlm.util.LocationItem;
import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.djentity.CEDJDataBox;
import com.gartetia.taxi.core.djentity.CEDJUser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServerRule;

/**
 * Issue #5, jobs 5–8: regular customers, billing, placing an order and the order list.
 */
public class OrderJobsTest extends AppTestBase {

	/**
	 * This is the base for both the web pages posted to and the page URLs expected in the asserts.
	 */
	static final String API = "https://m.api-host.example";


	/** The order form for a freshly logged-in user, reached from the launcher through auto login; its template is set up. */
	private ActivityController<MainAct> startMain() {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage("com.gallano.djlm");
		LoginAct login = Robolectric.buildActivity(LoginAct.class, launch).setup().get();
		ActivityController<MainAct> c = Robolectric.buildActivity(MainAct.class, started(login, MainAct.class)).setup();
		TextView rule = c.get().findViewById(R.id.jifei_name);
		// The template name shows only after the default template has been created and loaded, so
		// an empty name means the form is not ready yet.
		waitFor(() -> rule.getText().length() > 0); // default template made and loaded
		return c;
	}

	/** Waits until act has started a screen of class c (other screens started meanwhile are passed over). */
	private static Intent started(Activity act, Class<?> c) {
		// A one-element array lets the polling lambda hand back the intent it found.
		Intent[] got = new Intent[1];
		waitFor(() -> {
			// Each poll drains every intent started so far. Intents that do not match, or that
			// have no component, are dropped for good.
			for (Intent i; (i = shadowOf(act).getNextStartedActivity()) != null;)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) {
					got[0] = i;
					return true;
				}
			return false;
		});
		return got[0];
	}

	/** Taps the field, searches name in LocationSelectActivity and picks the first hit. */
	private static void pickPlace(MainAct main, int field, String name) {
		main.findViewById(field).performClick();
		LocationSelectActivity sel = Robolectric.buildActivity(LocationSelectActivity.class,
				started(main, LocationSelectActivity.class)).setup().get();
		((EditText) sel.getActionBar().getCustomView().findViewById(R.id.location_select_search)).setText(name);
		ListView hits = sel.findViewById(R.id.booking_city_listview);
		waitFor(() -> hits.getAdapter() != null && hits.getAdapter().getCount() > 0);
		hits.performItemClick(null, 0, 0);
		// Picking a hit finishes the screen at once, and the following idle delivers the
		// broadcast.
		assertTrue(sel.isFinishing());
		shadowOf(Looper.getMainLooper()).idle(); // the broadcast reaches MainAct
	}

	/** Sets the wheel of the picker shown over act and taps "确定". */
	private static void pick(Activity act, int option) {
		View root = act.findViewById(android.R.id.content);
		((NumberPicker) find(root, NumberPicker.class, null)).setValue(option);
		find(root, Button.class, "确定").performClick();
	}

	private static View find(View v, Class<?> c, String text) {
		// A null text matches any view of the class. With a text given, the class must be a
		// TextView subclass, or the cast fails.
		if (c.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), c, text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** A form posted to one of the server's web pages (add customer, add employee), as the page would. */
	private static void postForm(String page, String uid, String... kv) throws Exception {
		StringBuilder form = new StringBuilder();
		// Pairs are joined as key=value with "&". Only values are URL-encoded, so ("a","b c")
		// gives "a=b+c". An odd number of arguments runs past the array end.
		for (int i = 0; i < kv.length; i += 2)
			form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(API + "/web/" + page + "?uid=" + uid).openConnection();
		// Redirects are not followed, so a 3xx answer to the post counts as success under the
		// check for codes below 400.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		c.getOutputStream().write(form.toString().getBytes("UTF-8"));
		assertTrue(c.getResponseCode() < 400);
	}

	/** The newest order on the server (orders share the id sequence with users, templates and customers). */
	private Map<String, Object> lastOrder() {
		Map<String, Object> last = null;
		// Ids share one sequence, so there are gaps. The last id below 60 that holds an order is
		// the newest; orders with higher ids are not seen.
		for (int id = 1; id < 60; id++)
			if (server.order(id) != null)
				last = server.order(id);
		return last;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity act, int id) {
		// Reading through the decor view also reaches views in the window that are outside the
		// content layout.
		return text(act.getWindow().getDecorView(), id);
	}

	@Test
	public void regularCustomerFillsTheForm() throws Exception {
		login("13800000005", "personal");
		ActivityController<MainAct> mc = startMain();
		MainAct main = mc.get();
		CEDJUser u = app().getAppData().mCurrentUser;
		HashMap<String, String> t = new HashMap<String, String>();
		// Each entry is split on "=", and only the first two parts are used, so every value here
		// is free of "=".
		for (String kv : new String[] { "uid=" + u.mToken, "qb=22:00-06:59,58", "qb_distance=10", "distance_plus=5", "plus=20",
				"wait_minute=30", "wait=20", "taxi_income=70", "name=夜间模板" })
			t.put(kv.split("=")[0], kv.split("=")[1]);
		// The customer below is tied to this template id, and the order placed later must carry
		// it.
		String night = ((CEDJDataBox) reply(l -> CoreLayer.getInstance().doPriceTemplate(l, app().mCoreData, t)).mEventObject).template_id;
		postForm("Customer_add.html", u.mToken, "customer_name", "青枫饭店", "mobile", "13912345678", "address", "青枫路20号",
				"lat", "30.27462", "lng", "120.15581", "price_template_id", night);

		main.findViewById(R.id.to_origin_sel).performClick();
		Intent toList = started(main, OriginList.class);
		OriginList list = Robolectric.buildActivity(OriginList.class, toList).setup().get();
		ListView lv = list.findViewById(R.id.order_c_ll);
		waitFor(() -> lv.getAdapter() != null);
		// Position 0 is the pull-to-refresh header, so the one customer is at position 1.
		assertEquals(2, lv.getAdapter().getCount()); // pull header + the customer
		assertEquals("青枫饭店", text(lv.getAdapter().getView(1, null, lv), R.id.origin_name));

		list.findViewById(R.id.add_customer).performClick();
		Intent add = started(list, WebviewAct.class);
		assertEquals(6, add.getIntExtra("tag", 0));
		WebView web = Robolectric.buildActivity(WebviewAct.class, add).setup().get().findViewById(R.id.webview);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		// The add-customer page loads with the user's token as uid.
		assertEquals(API + "/web/Customer_add.html?uid=" + u.mToken, shadowOf(web).getLastLoadedUrl());

		// Picking the customer finishes the list with a result. MainAct is paused, given that
		// result, then resumed.
		lv.performItemClick(null, 1, 1);
		assertTrue(list.isFinishing());
		mc.pause();
		shadowOf(main).receiveResult(toList, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		mc.resume();
		// The phone is filled after the result is handled, so the test waits for it.
		waitFor(() -> "13912345678".equals(text(main, R.id.order_phone)));
		assertEquals("青枫饭店", text(main, R.id.order_place));
		assertEquals("夜间模板", text(main, R.id.jifei_name));

		// An order now starts at the customer and is billed by the customer's rule.
		main.findViewById(R.id.order).performClick();
		started(main, OrderQuery.class);
		Map<String, Object> o = lastOrder();
		assertEquals("青枫路20号", o.get("address"));
		assertEquals("30.27462", o.get("lat"));
		assertEquals(night, o.get("template_id"));
		assertEquals("13912345678", o.get("mobile"));
	}

	@Test
	public void billingByRuleOrFixedPrice() {
		login("13800000006", "yongjin");
		MainAct main = startMain().get();
		// In rule mode the rule layout shows and the fixed-price layout is gone. The pickers below
		// swap the two.
		View rule = main.findViewById(R.id.jifen_lay), fixed = main.findViewById(R.id.yikoujia_lay);
		assertEquals(View.VISIBLE, rule.getVisibility());
		assertEquals(View.GONE, fixed.getVisibility());

		main.findViewById(R.id.jifei_name).performClick();
		Intent page = started(main, WebviewAct.class);
		String url = API + "/web/Rule.html?uid=" + app().getAppData().mCurrentUser.mToken;
		assertEquals(url, page.getStringExtra("url"));
		WebView web = Robolectric.buildActivity(WebviewAct.class, page).setup().get().findViewById(R.id.webview);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		main.findViewById(R.id.jifei_model).performClick();
		// Option 1 on the billing wheel switches to a fixed price.
		pick(main, 1); // 一口价
		assertEquals(View.GONE, rule.getVisibility());
		assertEquals(View.VISIBLE, fixed.getVisibility());
		((EditText) main.findViewById(R.id.yikoujia)).setText("88");
		main.findViewById(R.id.order).performClick();
		started(main, OrderQuery.class);
		// The fixed price entered in yikoujia reaches the server as one_origin.
		assertEquals("88", lastOrder().get("one_origin"));

		main.findViewById(R.id.yikoujia_model).performClick();
		// Option 0 on the fixed-price wheel switches back to billing by rule.
		pick(main, 0); // 当前计费规则为：…
		assertEquals(View.VISIBLE, rule.getVisibility());
		assertEquals(View.GONE, fixed.getVisibility());
	}

	@Test
	public void placeOrderWithDestination() {
		login("13800000007", "yongjin");
		MainAct main = startMain().get();
		CEDJUser u = app().getAppData().mCurrentUser;
		EditText phone = main.findViewById(R.id.order_phone);
		// An empty phone is refused in the app with "输入不完整", before any request.
		phone.setText("");
		main.findViewById(R.id.order).performClick();
		assertEquals("输入不完整", ShadowToast.getTextOfLatestToast());

		// The server refuses a bad number: its message, no order, the form stays.
		phone.setText("1391234");
		main.findViewById(R.id.order).performClick();
		waitFor(() -> "请输入正确的客户手机号".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(lastOrder());

		phone.setText("13912345678");
		pickPlace(main, R.id.order_end_place, "云栖大酒店");
		assertEquals("云栖大酒店-西湖区云栖街112号", text(main, R.id.order_end_place));
		// Seconds, because the order's time field is in seconds.
		long before = System.currentTimeMillis() / 1000;
		main.findViewById(R.id.order).performClick();
		started(main, OrderQuery.class);
		assertEquals("下单成功", ShadowToast.getTextOfLatestToast());
		Map<String, Object> o = lastOrder();
		LocationItem end = new LocationItem();
		end.lati = "30.26841";
		end.logi = "120.14793";
		// The expected parameters come from the same AppUtils builder. The server's own time is
		// used so the timestamp cannot differ, and only the listed keys are compared.
		Map<String, String> want = AppUtils.getDoAgentOrderParams(u.mToken, "13912345678", u.mName, u.mAddressLat, u.mAddressLng, 1,
				Long.parseLong((String) o.get("time")), u.template_id, "", new AgentOrder(), end, "云栖大酒店-西湖区云栖街112号");
		for (String k : new String[] { "mobile", "address", "lat", "lng", "num", "template_id", "one_origin", "end_address", "end_lat", "end_lng" })
			assertEquals(k, want.get(k), o.get(k));
		assertTrue(Long.parseLong((String) o.get("time")) >= before);

		// The first order is still waiting: a second one is placed only after confirming.
		int first = (Integer) o.get("id");
		// With the first order still waiting, a second tap asks for confirmation, and no order is
		// made until ok is tapped.
		main.findViewById(R.id.order).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.ok) != null);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("当前有订单正在进行，确认需要再下一单吗？", text(ask.getWindow().getDecorView(), R.id.textView1));
		assertEquals(first, lastOrder().get("id"));
		ask.findViewById(R.id.ok).performClick();
		started(main, OrderQuery.class);
		assertTrue((Integer) lastOrder().get("id") > first);
	}

	@Test
	public void companyOrdersForAllOrOwnDrivers() throws Exception {
		login("13800000017", "daijia");
		ActivityController<MainAct> mc = startMain();
		MainAct main = mc.get();
		// For this account type the single order button is hidden, and orders go through order_all
		// or order_my.
		assertEquals(View.GONE, main.findViewById(R.id.order).getVisibility());
		pickPlace(main, R.id.order_place, "青枫茶楼");
		main.findViewById(R.id.order_all).performClick();
		started(main, OrderQuery.class);
		assertEquals("all", lastOrder().get("push_type"));
		// The order's latitude comes from the place picked as the start.
		assertEquals("30.27388", lastOrder().get("lat"));
		postForm("Employee_manage.html", app().getAppData().mCurrentUser.mToken, "name", "小王", "mobile", "13800000018");
		// MainAct is torn down before logging in as the employee, so the old form cannot take the
		// employee's broadcasts.
		mc.pause().stop().destroy();

		login("13800000018", null); // the company's employee: user type 6
		main = startMain().get();
		pickPlace(main, R.id.order_place, "青枫茶楼");
		main.findViewById(R.id.order_my).performClick();
		started(main, OrderQuery.class);
		assertEquals("own", lastOrder().get("push_type"));
		// An order placed by the employee carries the employee's number as sub_mobile.
		assertEquals("13800000018", lastOrder().get("sub_mobile"));
	}

	/** Places an order as the core layer does for MainAct (fixed price, so no template needed). */
	private void order(String pushType) {
		CEDJUser u = app().getAppData().mCurrentUser;
		AgentOrder a = new AgentOrder();
		a.one_origin = "60";
		a.push_type = pushType;
		HashMap<String, String> p = AppUtils.getDoAgentOrderParams(u.mToken, "13912345678", "青枫饭店", 30.27462, 120.15581, 1,
				System.currentTimeMillis() / 1000, "", "", a, new LocationItem(), "");
		// Code 200 is required, so a refused order fails the test here and not later in the list
		// checks.
		assertEquals(200, reply(l -> CoreLayer.getInstance().doAgentOrder(l, app().mCoreData, p)).mEventCode);
	}

	@Test
	public void orderList() {
		login("13800000008", "yongjin");
		ActivityController<OrderQuery> qc = Robolectric.buildActivity(OrderQuery.class).setup();
		View empty = qc.get().findViewById(R.id.error_ll);
		// With no orders the list shows its error layout, and the test waits for it because the
		// query runs asynchronously.
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.zanwudingdan, shadowOf(((ImageView) qc.get().findViewById(R.id.error_iv)).getDrawable()).getCreatedFromResId());
		qc.pause().stop().destroy();

		// Orders 2..12 (user 1); the newest comes first, 10 to a page.
		for (int i = 0; i < 11; i++)
			order(i == 8 ? "all" : "");
		server.setOrderStatus(10, "COMING", "13900000002"); // row 2: taken, pushed to all
		server.setOrderStatus(9, "BAO", "13900000002"); // row 3
		server.setOrderStatus(8, "CANCEL", null); // row 4
		long yesterday = System.currentTimeMillis() / 1000 - 86400;
		StubServerRule.call("setOrderTime", 4, yesterday); // row 8
		StubServerRule.call("setOrderTime", 3, yesterday); // row 9
		OrderQuery q = Robolectric.buildActivity(OrderQuery.class).setup().get();
		ListView lv = q.findViewById(R.id.order_c_ll);
		waitFor(() -> lv.getAdapter() != null);
		// The header plus one page of ten rows, so order 2 is not shown.
		assertEquals(1 + 10, lv.getAdapter().getCount());
		View[] rows = new View[10];
		for (int i = 0; i < 10; i++)
			rows[i] = lv.getAdapter().getView(1 + i, null, lv);
		SimpleDateFormat day = new SimpleDateFormat("MM月dd");
		// A row shows the day only when it is the first of that day. Row 8 starts yesterday and
		// row 9 shares its day, so row 9 hides it.
		assertEquals(day.format(new Date()), text(rows[0], R.id.order_day));
		assertEquals(View.GONE, rows[1].findViewById(R.id.order_day).getVisibility());
		assertEquals(View.VISIBLE, rows[8].findViewById(R.id.order_day).getVisibility());
		assertEquals(day.format(new Date(yesterday * 1000)), text(rows[8], R.id.order_day));
		assertEquals(View.GONE, rows[9].findViewById(R.id.order_day).getVisibility());
		String[] status = { "等待接单", "等待接单", "正在服务", "服务完成", "订单取消" };
		for (int i = 0; i < status.length; i++)
			assertEquals(status[i], text(rows[i], R.id.order_status));
		// A finished order (row 3, BAO) offers no cancel.
		assertEquals(View.GONE, rows[3].findViewById(R.id.order_cencel).getVisibility());
		assertEquals("推送全部司机", text(rows[0], R.id.order_call));

		// Call the driver who took the order.
		assertEquals("联系司机", text(rows[2], R.id.order_call));
		rows[2].findViewById(R.id.order_call).performClick();
		Intent dial = shadowOf(q).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13900000002", dial.getDataString());

		// Push the newest order to all drivers.
		rows[0].findViewById(R.id.order_call).performClick();
		// The push updates the server, and the list reloads. The row is read again through getView
		// because the old row view is not rebound.
		waitFor(() -> "all".equals(server.order(12).get("push_type")) && "下单成功".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> "联系司机".equals(text(lv.getAdapter().getView(1, null, lv), R.id.order_call)));

		// Cancel the second, after confirming.
		rows[1].findViewById(R.id.order_cencel).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		// The order stays WAITING until the dialog's ok is tapped.
		assertEquals("WAITING", server.order(11).get("status"));
		ask.findViewById(R.id.ok).performClick();
		waitFor(() -> "订单已取消".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("CANCEL", server.order(11).get("status"));
		// The cancelled order is row 2 and sits at adapter position 2, after the header.
		waitFor(() -> "订单取消".equals(text(lv.getAdapter().getView(2, null, lv), R.id.order_status)));
	}

	@Test
	public void orderListRefusals() {
		login("13800000009", "yongjin");
		// The user is id 1, so this first order is id 2.
		order(""); // order 2
		OrderQuery q = Robolectric.buildActivity(OrderQuery.class).setup().get();
		ListView lv = q.findViewById(R.id.order_c_ll);
		waitFor(() -> lv.getAdapter() != null);
		View row = lv.getAdapter().getView(1, null, lv);

		// A driver took it before the push reached the server.
		server.setOrderStatus(2, "COMING", "13900000002");
		row.findViewById(R.id.order_call).performClick();
		waitFor(() -> "下单失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", server.order(2).get("push_type"));

		// ...and finished it before the cancel did.
		server.setOrderStatus(2, "BAO", null);
		// The cancel is refused because the order has ended, and the list then reloads to show it
		// as finished.
		row.findViewById(R.id.order_cencel).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		waitFor(() -> "订单已结束，不能取消".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> "服务完成".equals(text(lv.getAdapter().getView(1, null, lv), R.id.order_status)));
		assertEquals("BAO", server.order(2).get("status"));

		// with the connection gone a pull to refresh shows the error and closes its header
		StubServerRule.call("stop");
		// The tip text is the second child of the header row.
		TextView tip = (TextView) ((ViewGroup) lv.getAdapter().getView(0, null, lv)).getChildAt(1);
		long t = SystemClock.uptimeMillis();
		// The finger goes down at y 10 and moves to y 1000, a drag of 990 pixels that is far
		// enough to trigger the refresh.
		lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		lv.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 1000, 0));
		lv.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 1000, 0));
		// The tip reads refreshing straight after the finger lifts. After the failure the error
		// text shows and the tip goes back to "下拉刷新".
		assertEquals("正在刷新...", tip.getText().toString());
		waitFor(() -> "网络连接失败".equals(text(q, R.id.error_tv)));
		assertEquals("下拉刷新", tip.getText().toString());
		StubServerRule.call("start");
	}
}
