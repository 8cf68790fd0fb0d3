/*
 * Drives the billing template screens end to end. Each test logs in, starts the main screen (which
 * creates the first template and fetches the template limit), and then moves to settings and the
 * charge screen. Each hop takes the intent the shadow recorded and builds the next activity from
 * it. List rows come from the adapter, pickers are turned by walking the top view tree, and
 * dialogs are confirmed by their message. Outcomes are checked against the app's current user, the
 * server's user records and the template list read back through CoreLayer. The last test exercises
 * ParamSetHelper.checkTime24 directly with plain EditTexts.
 */
package com.gallano.djlm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.gallano.djlm.act.FragAct;
import com.gallano.djlm.act.MainAct;
import com.gallano.djlm.act.SettingAct;
import com.gallano.djlm.act.YongJinSetAct;
import com.gallano.djlm.helper.ParamSetHelper;
import com.gallano.djlm.util.SPUtil;
import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.djentity.CEDJDataBox;
import com.gartetia.taxi.core.djentity.CEDJPrice;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServerRule;

/** Billing templates (settings → 收费设置) and the commission screen, from the main screen on. */
public class TemplateJobsTest extends AppTestBase {

	/** Starts the main screen (it creates the first template and reads max_num) and opens settings. */
	private SettingAct openSettings() {
		// setup() runs create, start and resume. The main screen's loading is asynchronous, so the
		// wait holds until both the limit and the first template id are known; otherwise settings
		// would open with that data missing.
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		waitFor(() -> app().mAppData.mCurrentUser.max_num > 0 && !TextUtils.isEmpty(app().mAppData.mCurrentUser.template_id));
		// On the main screen the back control starts settings; getNextStartedActivity consumes
		// that intent so it is not picked up again.
		main.findViewById(R.id.back).performClick();
		return Robolectric.buildActivity(SettingAct.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Settings' charge row: the list for a partner, the current template's edit screen for a merchant. */
	private FragAct openCharge() {
		SettingAct set = openSettings();
		set.findViewById(R.id.to_charge).performClick();
		// The charge row starts its activity only after a server reply, so peekNextStartedActivity
		// is polled without consuming, and the intent is taken once it exists.
		waitFor(() -> shadowOf(set).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(FragAct.class, shadowOf(set).getNextStartedActivity()).setup().get();
	}

	/** Row i of the template list once the list holds n rows (made by its adapter: not all rows fit the screen). */
	private static View row(FragAct f, int n, int i) {
		waitFor(() -> {
			View v = f.findViewById(R.id.price_main_view);
			// Waiting for exactly n rows makes sure the list has reloaded after an add, save or
			// delete before any row is read.
			return v instanceof ListView && ((ListView) v).getAdapter() != null && ((ListView) v).getAdapter().getCount() == n;
		});
		ListView lv = (ListView) f.findViewById(R.id.price_main_view);
		// getView with a null convertView inflates a fresh row for any position, including rows
		// off screen that findViewById on the list would never reach.
		return lv.getAdapter().getView(i, null, lv);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String tips(View row) {
		ViewGroup g = (ViewGroup) row.findViewById(R.id.tips_container);
		// The tip texts are joined without separators, so callers check them with contains rather
		// than equality.
		String s = "";
		for (int i = 0; i < g.getChildCount(); i++)
			s += ((TextView) g.getChildAt(i)).getText();
		return s;
	}

	/** Turns the wheels of the picker on top and presses its "确定". */
	private static void pick(Activity a, int... values) {
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		List<View> all = new ArrayList<View>();
		// The last child of the content frame is taken as the picker just opened, because the
		// picker is added on top of the screen.
		collect(content.getChildAt(content.getChildCount() - 1), all);
		int w = 0;
		// Values go to the NumberPickers in depth-first order. For example, pick(f, 20, 59) sets
		// the first wheel to 20 and the second to 59. Extra values are ignored, and wheels without
		// a value keep their current position.
		for (View v : all)
			if (v instanceof NumberPicker && w < values.length)
				((NumberPicker) v).setValue(values[w++]);
		// Every button labelled 确定 in the picker tree is clicked; setting the wheels alone does
		// not commit the choice.
		for (View v : all)
			if (v instanceof Button && "确定".equals(((Button) v).getText().toString()))
				v.performClick();
	}

	private static void collect(View v, List<View> out) {
		out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	private static void confirm(String message) {
		// The dialog must be showing with exactly this message. When two dialogs follow each
		// other, the second confirm therefore waits for the second dialog instead of clicking the
		// first one again.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** A template saved straight through the core layer (a second screen's work). */
	private void addTemplate(String name) {
		HashMap<String, String> p = new HashMap<String, String>();
		// The parameters mirror a template save: qb holds one step covering the whole day at 50,
		// followed by the distance and waiting fields. Any reply other than 200 fails the test
		// here.
		p.put("uid", app().mAppData.mCurrentUser.mToken);
		p.put("qb", "00:00-23:59,50");
		p.put("qb_distance", "10");
		p.put("distance_plus", "5");
		p.put("plus", "20");
		p.put("wait_minute", "30");
		p.put("wait", "20");
		p.put("name", name);
		assertEquals(200, reply(l -> CoreLayer.getInstance().doPriceTemplate(l, app().mCoreData, p)).mEventCode);
	}

	/** The templates as the server now holds them. */
	private ArrayList<CEDJPrice> serverTemplates() {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("uid", app().mAppData.mCurrentUser.mToken);
		// priceArr keeps the server's order. If the reply carried no object, the field access
		// throws.
		return ((CEDJDataBox) reply(l -> CoreLayer.getInstance().doTemplateView(l, app().mCoreData, p)).mEventObject).priceArr;
	}

	@Test
	public void listAddPresetSelectAndSave() {
		login("13800000001", "personal");
		FragAct f = openCharge();
		// A fresh personal user has exactly one template, the one the main screen created, and
		// that row is shown as selected with its detail block visible.
		View r0 = row(f, 1, 0);
		String first = app().mAppData.mCurrentUser.template_id;
		assertEquals("自定义模板1", text(r0, R.id.mode_name));
		assertEquals(View.VISIBLE, r0.findViewById(R.id.param_sel_content_all).getVisibility());
		assertEquals("22:00-23:59", text(r0, R.id.time2));
		assertEquals("58", text(r0, R.id.price2));
		assertTrue(tips(r0), tips(r0).contains("起步价含10公里，之后每超5公里加收20元"));

		// 新增模板: the default template opens in the edit screen; preset two adds 10 yuan to each step
		f.findViewById(R.id.add).performClick();
		// The edit screen fills its defaults asynchronously, so the wait keys on the third step's
		// price reaching 78; preset two then raises it to 88.
		waitFor(() -> f.findViewById(R.id.mode1_price3) != null && "78元".equals(text(f.getWindow().getDecorView(), R.id.mode1_price3)));
		f.findViewById(R.id.default2_lay).performClick();
		assertEquals("88元", text(f.getWindow().getDecorView(), R.id.mode1_price3));
		((EditText) f.findViewById(R.id.model_name_et)).setText("加价模板");
		f.findViewById(R.id.save).performClick();

		// After saving, the list reloads with two rows. The new template is the second row and is
		// not selected, because selection only moves through mode_sel.
		View r1 = row(f, 2, 1);
		assertEquals("加价模板", text(r1, R.id.mode_name));
		assertEquals("88", text(r1, R.id.price3));
		assertEquals(View.GONE, r1.findViewById(R.id.param_sel_content_all).getVisibility());

		// select it and save the choice
		r1.findViewById(R.id.mode_sel).performClick();
		// Rows are inflated again after the click, so reading them anew shows that the selection
		// moved and that only one row at a time shows its details.
		assertEquals(View.VISIBLE, row(f, 2, 1).findViewById(R.id.param_sel_content_all).getVisibility());
		assertEquals(View.GONE, row(f, 2, 0).findViewById(R.id.param_sel_content_all).getVisibility());
		f.findViewById(R.id.save).performClick();
		// The choice is stored only after the server accepts it, so the wait is on the user's
		// template_id changing; the server's record must then hold the same id.
		waitFor(() -> !first.equals(app().mAppData.mCurrentUser.template_id));
		assertEquals(app().mAppData.mCurrentUser.template_id, server.user("13800000001").get("template_id"));
		// The preset picked while adding is stored as the new template's modeType.
		assertEquals("10", serverTemplates().get(1).prices.modeType);
		assertTrue(f.isFinishing());
	}

	@Test
	public void editCustomStepsAndSave() {
		login("13800000002", "personal");
		FragAct f = openCharge();
		View r0 = row(f, 1, 0);
		String old = app().mAppData.mCurrentUser.template_id;
		r0.findViewById(R.id.to_edit).performClick(); // no customer uses it: the check passes straight to the edit screen
		waitFor(() -> f.findViewById(R.id.time3_1) != null && "00:00".equals(text(f.getWindow().getDecorView(), R.id.time3_1))
				&& "78元".equals(text(f.getWindow().getDecorView(), R.id.mode1_price3)));
		// After the fourth preset is chosen, the mode_style2 block must be visible.
		f.findViewById(R.id.default4_lay).performClick();
		assertEquals(View.VISIBLE, f.findViewById(R.id.mode_style2).getVisibility());

		// a step that starts an hour late is refused, with both ends marked
		f.findViewById(R.id.time3_1).performClick();
		// Moving the third step's start to 01:00 leaves a gap after the second step's end at
		// 23:59. Save is therefore refused with a toast, and the second step's end turns red.
		pick(f, 1, 0);
		f.findViewById(R.id.save).performClick();
		assertEquals("前一个时间区间的结束时间和后一个时间区间的开始时间不吻合", ShadowToast.getTextOfLatestToast());
		assertEquals(f.getResources().getColor(R.color.red), ((EditText) f.findViewById(R.id.time2_2)).getCurrentTextColor());

		// an end time moves the next start along
		f.findViewById(R.id.time1_2).performClick();
		// Setting the first step's end to 20:59 moves the second step's start to the next minute,
		// 21:00. Likewise, 23:59 as the second end makes the third start 00:00, which closes the
		// earlier gap.
		pick(f, 20, 59);
		assertEquals("21:00", text(f.getWindow().getDecorView(), R.id.time2_1));
		f.findViewById(R.id.time2_2).performClick();
		pick(f, 23, 59);
		assertEquals("00:00", text(f.getWindow().getDecorView(), R.id.time3_1));
		f.findViewById(R.id.price1).performClick();
		// Picker positions are indexes, not amounts: 39 becomes a start price of 40, 7 becomes 8
		// km, 19 becomes 20 minutes and 24 becomes a commission of 25, as the checks below show.
		pick(f, 39);
		f.findViewById(R.id.qibu_dis).performClick();
		pick(f, 7);
		f.findViewById(R.id.wait_time).performClick();
		pick(f, 19);
		f.findViewById(R.id.yongjin).performClick();
		pick(f, 24);
		((EditText) f.findViewById(R.id.model_name_et)).setText("夜间模板");
		f.findViewById(R.id.save).performClick();

		// back in the list: the edited template replaced the old one and is the current one
		waitFor(() -> f.findViewById(R.id.add) != null && !old.equals(app().mAppData.mCurrentUser.template_id));
		View r = row(f, 1, 0);
		assertEquals("夜间模板", text(r, R.id.mode_name));
		assertEquals("07:00-20:59", text(r, R.id.time1));
		assertEquals("40", text(r, R.id.price1));
		assertEquals("21:00-23:59", text(r, R.id.time2));
		assertTrue(tips(r), tips(r).contains("起步价含8公里") && tips(r).contains("等候时间不满20分钟不收费"));
		CEDJPrice saved = serverTemplates().get(0);
		assertEquals(app().mAppData.mCurrentUser.template_id, saved.prices.template_id);
		// Custom steps are stored with modeType -1, unlike presets, which store the preset's own
		// value.
		assertEquals("-1", saved.prices.modeType);
		assertEquals(25, saved.prices.yong_jin);
	}

	@Test
	public void refusedSavesAreShown() {
		login("13800000006", "personal");
		SettingAct set = openSettings();
		set.findViewById(R.id.to_charge).performClick();
		waitFor(() -> shadowOf(set).peekNextStartedActivity() != null);
		// The controller is kept so that the activity can be destroyed later while a reply is
		// still pending.
		ActivityController<FragAct> c = Robolectric.buildActivity(FragAct.class, shadowOf(set).getNextStartedActivity()).setup();
		FragAct f = c.get();
		String old = app().mAppData.mCurrentUser.template_id;

		// the edit is saved but the old template's removal is refused: the server's words, the edit stays
		row(f, 1, 0).findViewById(R.id.to_edit).performClick();
		waitFor(() -> f.findViewById(R.id.mode1_price3) != null && "78元".equals(text(f.getWindow().getDecorView(), R.id.mode1_price3)));
		// nextReply makes the server answer only the next update_template request with code 2003
		// and this error text; the screen must show that text as a toast.
		StubServerRule.call("nextReply", "update_template", 200, "{\"code\":2003,\"error\":\"计费模板不存在\",\"time\":0}");
		f.findViewById(R.id.save).performClick();
		waitFor(() -> "计费模板不存在".equals(ShadowToast.getTextOfLatestToast()));
		// The screen stays on the edit form: the price field is present and the list's add control
		// is absent.
		assertTrue(f.findViewById(R.id.mode1_price3) != null && f.findViewById(R.id.add) == null);

		// back in the list: the old one is picked, removed elsewhere, and the screen closes on save;
		// the refusal still reaches the user
		f.findViewById(R.id.back).performClick();
		// The list now holds two rows, the saved edit and the old template whose removal was
		// refused.
		row(f, 2, 0).findViewById(R.id.mode_sel).performClick();
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("uid", app().mAppData.mCurrentUser.mToken);
		p.put("template_id", old);
		// The old template is removed directly through CoreLayer, so the screen's next save refers
		// to a template the server no longer has.
		assertEquals(200, reply(l -> CoreLayer.getInstance().doUpdateTemplate(l, app().mCoreData, p)).mEventCode);
		int toasts = ShadowToast.shownToastCount();
		f.findViewById(R.id.save).performClick();
		// The activity is destroyed right after save, yet the refusal toast must still appear, so
		// the reply handling must not depend on the screen still being alive.
		c.pause().stop().destroy();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("计费模板不存在", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void merchantEditsTheCurrentTemplateStraightAway() {
		login("13800000005", "yongjin");
		FragAct f = openCharge();
		String old = app().mAppData.mCurrentUser.template_id;
		// For a merchant the charge row opens the current template's editor directly, with the
		// first step priced at 38.
		waitFor(() -> f.findViewById(R.id.mode1_price1) != null && "38元".equals(text(f.getWindow().getDecorView(), R.id.mode1_price1)));
		// The third preset raises that first step to 58, and saving then finishes the screen.
		f.findViewById(R.id.default3_lay).performClick();
		assertEquals("58元", text(f.getWindow().getDecorView(), R.id.mode1_price1));
		f.findViewById(R.id.save).performClick();
		waitFor(() -> f.isFinishing());
		ArrayList<CEDJPrice> ts = serverTemplates();
		assertEquals(1, ts.size());
		// One template remains, under a new id; the old id is gone and the user points at the new
		// one.
		assertFalse(old.equals(ts.get(0).prices.template_id));
		assertEquals(ts.get(0).prices.template_id, server.user("13800000005").get("template_id"));
		assertEquals("20", ts.get(0).prices.modeType);
		assertEquals("58", ts.get(0).mArrQibu.get(0).mQbPrice);
	}

	@Test
	public void addRefusedAtMaxThenDeleteAfterCheck() throws Exception {
		login("13800000003", "personal");
		// Four templates are added on top of the first, giving five rows, and after that the add
		// button only shows a refusal toast.
		for (int i = 1; i <= 4; i++)
			addTemplate("模板" + i);
		FragAct f = openCharge();
		String current = app().mAppData.mCurrentUser.template_id;
		row(f, 5, 4);
		f.findViewById(R.id.add).performClick();
		assertEquals("不能现添加了", ShadowToast.getTextOfLatestToast());

		// a customer rides on the current template: the check asks first, then the user moves to the
		// first template and the current one goes
		HttpURLConnection c = (HttpURLConnection) new URL("https://m.api-host.example/web/Customer_add.html?uid="
				+ app().mAppData.mCurrentUser.mToken).openConnection();
		// Redirects are not followed, so the test checks the form's own 302 answer; the posted
		// form gives the current template a customer.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write("customer_name=Zhang&mobile=13900000009".getBytes("UTF-8"));
		}
		assertEquals(302, c.getResponseCode());
		// Row 4 holds the current template, as the final loop shows. Deleting it asks two
		// confirmations in order: the plain delete first, then the switch of its customer.
		row(f, 5, 4).findViewById(R.id.del).performClick();
		confirm("确认删除该模板？");
		confirm("当前有客户正在使用该模板，是否确认将客户正在使用的模板切换为默认模板并删除当前模板？");
		// Four rows remain. The first is now selected, and its mode_sel tag equals the template id
		// the server stores for the user.
		View r0 = row(f, 4, 0);
		assertEquals("模板1", text(r0, R.id.mode_name));
		assertEquals(View.VISIBLE, r0.findViewById(R.id.param_sel_content_all).getVisibility());
		assertEquals(r0.findViewById(R.id.mode_sel).getTag(), server.user("13800000003").get("template_id"));
		for (CEDJPrice p : serverTemplates())
			assertFalse(current.equals(p.prices.template_id));
	}

	@Test
	public void commissionPickAndSave() {
		login("13800000004", "yongjin");
		SettingAct set = openSettings();
		set.findViewById(R.id.to_yongjin_set).performClick();
		YongJinSetAct y = Robolectric.buildActivity(YongJinSetAct.class, shadowOf(set).getNextStartedActivity()).setup().get();
		View v = y.getWindow().getDecorView();
		// The two shares start at 70% and 30% and always add up to 100, so wheel index 3, shown as
		// 75%, leaves 25%.
		assertEquals("70%", text(v, R.id.yongjin));
		assertEquals("30%", text(v, R.id.yongjin_other));
		y.findViewById(R.id.yongjin).performClick();
		pick(y, 3);
		assertEquals("75%", text(v, R.id.yongjin));
		y.findViewById(R.id.save).performClick();
		confirm("佣金设置成功");
		// After the confirmation the value is in local preferences, in both display fields and on
		// the server as 75.
		assertEquals(75, SPUtil.getYongjin(y));
		assertEquals("25%", text(v, R.id.yongjin_other));
		assertEquals("25%", text(v, R.id.yongjin_other1));
		assertEquals(75, server.user("13800000004").get("yongjin"));

		// signed in elsewhere meanwhile: the save is refused with the server's words, nothing stored
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("mobile", "13800000004");
		// The code request's reply is not awaited; the code is read from the server. Logging in
		// again issues a new token, which leaves the screen's token stale.
		CoreLayer.getInstance().doDJGetCode(null, app().mCoreData, p);
		p.put("verifycode", server.lastCode("13800000004"));
		assertEquals(200, reply(l -> CoreLayer.getInstance().doDJUserLogin(l, app().mCoreData, p)).mEventCode);
		y.findViewById(R.id.yongjin).performClick();
		pick(y, 0);
		y.findViewById(R.id.save).performClick();
		// The stale save is refused with the server's message; the preferences and the display
		// keep 75 and 25.
		waitFor(() -> "登录已过期，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(75, SPUtil.getYongjin(y));
		assertEquals("25%", text(v, R.id.yongjin_other));
	}

	/** The 24-hour rule the edit screen's save rests on. */
	@Test
	public void checkTime24Branches() {
		assertFalse(covers()); // nothing filled
		assertFalse(covers("", "23:59")); // a half-filled row counts as empty
		assertTrue(covers("00:00", "23:59"));
		assertTrue(covers("08:00", "07:59")); // over midnight, split in two
		assertTrue(covers("12:00", "23:59", "", "", "00:00", "11:59")); // blank rows skipped, order free
		assertTrue(covers("07:00", "21:59", "22:00", "06:59"));
		assertFalse(covers("00:00", "11:59", "12:01", "23:59")); // a gap
		assertFalse(covers("00:00", "12:00", "12:00", "23:59")); // an overlap
		assertFalse(covers("00:00", "23:58"));
		assertFalse(covers("00:01", "23:59"));
	}

	/**
	 * Arguments pair up as one row's start and end. For example, covers("a", "b", "c", "d") builds
	 * rows a-b and c-d; an odd trailing value is dropped by the integer division.
	 */
	private boolean covers(String... hhmm) {
		EditText[] sta = new EditText[hhmm.length / 2], end = new EditText[hhmm.length / 2];
		for (int i = 0; i < sta.length; i++) {
			sta[i] = new EditText(app());
			sta[i].setText(hhmm[2 * i]);
			end[i] = new EditText(app());
			end[i].setText(hhmm[2 * i + 1]);
		}
		return ParamSetHelper.checkTime24(sta, end);
	}
}
