/*
 * Drives the settings screen, the web page screen, the update agent, the binding screen and the
 * repeating timer through Robolectric, against the test server and helpers of the base class. Each
 * test logs in as one kind of account, builds activities, waits for background work, then compares
 * shown text, loaded URLs, started intents, notifications or scheduled alarms. The update agent
 * keeps its listener and dialog flag in static fields and writes into the app's update folder, so
 * the @After method resets both and empties the folder before the next test. The private helpers
 * at the end read view text, the visible settings rows and the badge drawable, and drain started
 * intents.
 */
package com.gallano.djlm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cf.update.CfUpdateAgent;
import com.cf.update.UpdateConfig;
import com.cf.update.UpdateDialogAct;
import com.gallano.djlm.act.BindWX;
import com.gallano.djlm.act.MainAct;
import com.gallano.djlm.act.OriginList;
import com.gallano.djlm.act.SettingAct;
import com.gallano.djlm.act.WebviewAct;
import com.gallano.djlm.service.TimerService;
import com.gallano.djlm.util.AppUtils;
import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.djentity.CEDJDataBox;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Settings, its web pages, WeChat binding, the app update and the timer (issue #6). */
public class SettingJobsTest extends AppTestBase {

	/**
	 * Host every expected web URL is built on; pages are asked for as API +
	 * "/web/<page>?uid=<token>".
	 */
	static final String API = "https://m.api-host.example";

	@After
	public void cleanUp() throws Exception {
		// The listener and the dialog flag are static on the update classes, so they outlive a
		// test unless cleared here.
		CfUpdateAgent.setUpdateListenerC(null);
		UpdateConfig.isUpdateDlgShow = false;
		// getDir creates the folder when missing, so listFiles has a directory to read; deleting
		// every file keeps a downloaded apk from one run out of the next.
		for (File f : app().getDir(CfUpdateAgent.APP_DIR, 0).listFiles())
			Files.delete(f.toPath());
	}

	@Test
	public void settingShowsTheUserAndTheRowsOfItsType() throws Exception {
		login("13800000001", "yongjin");
		SettingAct s = Robolectric.buildActivity(SettingAct.class).setup().get();
		// The summary row is filled after the screen starts, so the test waits for it before
		// reading the texts.
		waitFor(() -> text(s, R.id.gaoji_info).length() > 0);
		assertEquals("测试0001 13800000001 员工0人，客户0个，计费模板0个",
				text(s, R.id.name) + " " + text(s, R.id.phone) + " " + text(s, R.id.gaoji_info));
		// For this account the summary text is set (read above) but its row is hidden, which is
		// why rows() leaves it out here.
		assertEquals("信息设置 收费设置 佣金设置 订单查询 佣金管理 员工管理 绑定微信", rows(s));
		assertEquals(R.drawable.jinglibiaoqian, badge(s));

		// a driving company (4) with one employee: company name, every row, the server's summary shown
		login("13800000004", null);
		// Sends the user-edit parameters with type "daijia" and a company name, turning this
		// account into a driving company on the server.
		HashMap<String, String> p = AppUtils.getDoLMDivnginformParams(app().mAppData.mCurrentUser.mToken,
				app().mAppData.mCurrentUser.mID, "安途代驾", "王五", "330106199001011234", 30.27, 120.15, "daijia", "");
		// The edited user from the reply replaces the current one, so the screen built next shows
		// the company name instead of the personal one.
		app().mAppData.mCurrentUser = ((CEDJDataBox) reply(l -> CoreLayer.getInstance().doUserEdit(l, app().mCoreData, p)).mEventObject).mUser;
		app().mAppData.saveDefault_info(app());
		// Posts through the employees page's form so the server's summary counts one employee.
		addEmployee(app().mAppData.mCurrentUser.mToken, "李四", "13900000006");
		SettingAct c = Robolectric.buildActivity(SettingAct.class).setup().get();
		waitFor(() -> text(c, R.id.gaoji_info).length() > 0);
		assertEquals("安途代驾 13800000004", text(c, R.id.name) + " " + text(c, R.id.phone));
		// Here the summary row is visible, so rows() appends it last after the seven menu rows.
		assertEquals("信息设置 收费设置 佣金设置 订单查询 佣金管理 员工管理 常用客户 绑定微信 员工1人，客户0个，计费模板0个", rows(c));
		assertEquals(R.drawable.gongsibiaoqian, badge(c));

		// its employee (6): the company's name, orders only
		login("13900000006", null);
		SettingAct e = Robolectric.buildActivity(SettingAct.class).setup().get();
		assertEquals("安途代驾 13900000006", text(e, R.id.name) + " " + text(e, R.id.phone));
		assertEquals("订单查询", rows(e));
		assertEquals(R.drawable.yuangongbiaoqian, badge(e));
		// after a restart it is still the employee when the user is saved again
		app().onCreate();
		app().mAppData.saveDefault_info(app());
		assertEquals("订单查询", rows(Robolectric.buildActivity(SettingAct.class).setup().get()));

		// a partner (3): every row and the customers
		login("13800000003", "personal");
		SettingAct h = Robolectric.buildActivity(SettingAct.class).setup().get();
		assertEquals("信息设置 收费设置 佣金设置 订单查询 佣金管理 员工管理 常用客户 绑定微信", rows(h));
		assertEquals(R.drawable.hehuorenbiaoqian, badge(h));
	}

	@Test
	public void webPagesLoadTheServersUrlsRefreshFailAndGoBack() throws Exception {
		login("13800000003", "personal");
		// Every page URL ends with the logged-in user's token as the uid query.
		String q = "?uid=" + app().mAppData.mCurrentUser.mToken;
		Activity s = Robolectric.buildActivity(SettingAct.class).setup().get();
		Activity o = Robolectric.buildActivity(OriginList.class).setup().get();
		// Each entry is the screen, the button to click on it and the page name the opened web
		// screen must load.
		Object[][] opens = { { s, R.id.to_yongjin, "Commission.html" }, { s, R.id.to_employer, "Employee_manage.html" },
				{ s, R.id.to_customer, "Customer_manage.html" }, { o, R.id.add_customer, "Customer_add.html" } };
		for (Object[] t : opens) {
			((Activity) t[0]).findViewById((Integer) t[1]).performClick();
			// The intent the click started becomes the web screen's own intent, carrying the URL
			// to load.
			WebviewAct w = Robolectric.buildActivity(WebviewAct.class, shadowOf((Activity) t[0]).getNextStartedActivity()).setup().get();
			ShadowWebView v = shadowOf((WebView) w.findViewById(R.id.webview));
			// The load may happen after setup returns, so the test waits until some URL is
			// recorded.
			waitFor(() -> v.getLastLoadedUrl() != null);
			assertEquals(API + "/web/" + t[2] + q, v.getLastLoadedUrl());
		}

		String rule = API + "/web/Rule.html" + q, link = API + "/web/Commission.html" + q;
		WebviewAct w = Robolectric.buildActivity(WebviewAct.class, new Intent(app(), WebviewAct.class).putExtra("url", rule)).setup().get();
		WebView wv = w.findViewById(R.id.webview);
		ShadowWebView v = shadowOf(wv);
		WebViewClient client = v.getWebViewClient();
		assertEquals(rule, v.getLastLoadedUrl());
		// the page finishes, a link starts another; refresh reloads the finished page
		client.onPageFinished(wv, rule);
		client.shouldOverrideUrlLoading(wv, link);
		assertEquals(link, v.getLastLoadedUrl());
		w.findViewById(R.id.title_refresh).performClick();
		assertEquals("加载中...", text(w, R.id.title));
		assertEquals(rule, v.getLastLoadedUrl());

		// back steps through the history, then closes
		v.pushEntryToHistory(rule);
		v.pushEntryToHistory(link);
		w.findViewById(R.id.back).performClick();
		assertEquals(rule, wv.getUrl());
		assertFalse(w.isFinishing());

		// a failed load shows the bundled error page
		client.onReceivedError(wv, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", link);
		assertEquals("加载失败", text(w, R.id.title));
		assertEquals("file:///android_asset/error.html", v.getLastLoadedUrl());
		assertTrue(new String(app().getAssets().open("error.html").readAllBytes(), StandardCharsets.UTF_8).contains("页面加载失败"));

		// While the error page is shown, back closes the screen instead of stepping through
		// history.
		w.findViewById(R.id.back).performClick();
		assertTrue(w.isFinishing());

		// the error page's own load keeps the failed page: refresh tries it again
		client.onPageStarted(wv, "file:///android_asset/error.html", null);
		client.onPageFinished(wv, "file:///android_asset/error.html");
		w.findViewById(R.id.title_refresh).performClick();
		assertEquals(link, v.getLastLoadedUrl());

		// a file the page asks for reaches the page
		WebChromeClient chrome = v.getWebChromeClient();
		// openFileChooser is looked up by reflection because the test has only the WebChromeClient
		// type; setAccessible allows the call when the concrete class is not public.
		Method open = chrome.getClass().getMethod("openFileChooser", ValueCallback.class);
		open.setAccessible(true);
		Uri[] got = new Uri[1];
		open.invoke(chrome, (ValueCallback<Uri>) u -> got[0] = u);
		Uri file = Uri.parse("content://media/external/images/1");
		// The chooser was started for a result; answering it with a data URI must hand that same
		// URI to the page's callback.
		shadowOf(w).receiveResult(shadowOf(w).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(file));
		assertEquals(file, got[0]);
	}

	@Test
	public void updateChecksTheVersionAndDownloadsAndInstallsANewerOne() throws Exception {
		login("13800000001", "yongjin");
		// ret[0] holds the status, ret[1] the message; the listener writes the message before the
		// status, so a wait on ret[0] sees both.
		final Object[] ret = new Object[2];
		CfUpdateAgent.setUpdateListenerC((status, r) -> {
			ret[1] = r.info;
			ret[0] = status;
		});
		// the version the app has (2.3.5): reported as the latest, no dialog
		server.setLatestVersion("2.3.5");
		Robolectric.buildActivity(MainAct.class).setup();
		waitFor(() -> ret[0] != null);
		assertEquals("1 当前已经是最新版本", ret[0] + " " + ret[1]);

		ret[0] = null;
		server.setLatestVersion("2.4.0");
		Robolectric.buildActivity(MainAct.class).setup();
		Intent[] dlg = new Intent[1];
		// nextStarted drains started activities until the dialog appears, skipping others such as
		// the main screen's own starts.
		waitFor(() -> (dlg[0] = nextStarted(UpdateDialogAct.class.getName())) != null);
		// Status 2 is reported when a newer version is found and the dialog is shown.
		assertEquals(2, ret[0]);
		UpdateDialogAct d = Robolectric.buildActivity(UpdateDialogAct.class, dlg[0]).setup().get();
		assertEquals("发现新版本 2.4.0", text(d, R.id.cf_update_title));
		assertEquals("代驾联盟 2.4.0", text(d, R.id.umeng_update_content));

		// OK: the notification, the apk under its md5 name in the app's own folder, then the check
		String url = "https://m.service.example/app/djlm-2.4.0.apk";
		// Expected file name: MD5 over the URL followed by the dialog title, the content and the
		// version, as 32 lowercase hex digits; signum 1 keeps the number positive and %032x pads
		// leading zeros, then ".apk" is added.
		String name = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
				.digest((url + "发现新版本 2.4.0代驾联盟 2.4.02.4.0").getBytes(StandardCharsets.UTF_8)))) + ".apk";
		File apk = new File(app().getDir(CfUpdateAgent.APP_DIR, 0), name);
		d.findViewById(R.id.umeng_update_id_ok).performClick();
		// The download runs off the main thread, so real time is polled for up to 15 s until the
		// file appears.
		long end = System.currentTimeMillis() + 15000;
		while (!apk.exists() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// the notification was posted before the download, its removal after: run the main tasks one by one
		ShadowNotificationManager nm = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Running one task at a time stops as soon as the notification exists; idling the whole
		// queue would also run its removal and nothing could be read.
		while (nm.getNotification(CfUpdateAgent.NOTIFY_ID) == null && !main.isIdle())
			main.runOneTask();
		assertEquals("新版本下载中...", nm.getNotification(CfUpdateAgent.NOTIFY_ID).tickerText);
		// the stub's file is no package signed as this app: not installed
		waitFor(() -> "新版本下载失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(nextStarted(Intent.ACTION_VIEW));
		assertNull(nm.getNotification(CfUpdateAgent.NOTIFY_ID));
		assertTrue(d.isFinishing());
		byte[] got = Files.readAllBytes(apk.toPath());
		// The test server's body is 64 KiB of repeated file-name lines; the whole body must land
		// in the final file and the .tmp file must be gone.
		assertEquals(64 * 1024, got.length);
		assertTrue(new String(got, StandardCharsets.UTF_8).startsWith("djlm-2.4.0.apk\ndjlm-2.4.0.apk\n"));
		assertFalse(new File(apk.getParent(), name + ".tmp").exists());

		// a package of this app with its signature is installed, readable by the installer
		ShadowPackageManager pm = shadowOf(app().getPackageManager());
		PackageInfo same = new PackageInfo();
		same.packageName = app().getPackageName();
		// The same signature is set on the installed package and on the archive info for the apk
		// path, so the downloaded file now matches this app.
		same.signatures = pm.getInternalMutablePackageInfo(same.packageName).signatures = new Signature[] { new Signature("30820122") };
		pm.setPackageArchiveInfo(apk.getPath(), same);
		// A fresh dialog from the same intent; this time the matching file must lead to the
		// installer intent.
		Robolectric.buildActivity(UpdateDialogAct.class, dlg[0]).setup().get().findViewById(R.id.umeng_update_id_ok).performClick();
		Intent[] install = new Intent[1];
		waitFor(() -> (install[0] = nextStarted(Intent.ACTION_VIEW)) != null);
		assertEquals("file://" + apk.getPath(), install[0].getDataString());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The installer is given a file URI, so the apk must be readable by other users.
		assertTrue(apk.canRead() && Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_READ));
	}

	@Test
	public void bindWxOpensFromSettingAsAPlainScreen() {
		login("13800000001", "yongjin");
		SettingAct s = Robolectric.buildActivity(SettingAct.class).setup().get();
		s.findViewById(R.id.bind_wx).performClick();
		BindWX b = Robolectric.buildActivity(BindWX.class, shadowOf(s).getNextStartedActivity()).setup().get();
		assertEquals("绑定微信 此版本暂不支持绑定微信", text(b, R.id.title) + " " + text(b, R.id.bind_wx_tip));
		b.findViewById(R.id.back).performClick();
		assertTrue(b.isFinishing());
	}

	@Test
	public void timerStartsTheServiceEvery10sUntilFini() {
		login("13800000001", "yongjin");
		ShadowAlarmManager.setAutoSchedule(true);
		ShadowAlarmManager am = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		app().startTimer();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, am.peekNextScheduledAlarm().getType());
		main.idle();
		assertNotNull(nextService());
		main.idleFor(Duration.ofMillis(9900));
		assertNull(nextService());
		main.idleFor(Duration.ofMillis(100));
		assertNotNull(nextService());

		app().doFini();
		assertTrue(am.getScheduledAlarms().isEmpty());
		assertEquals(TimerService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		main.idleFor(Duration.ofSeconds(20));
		assertNull(nextService());
	}

	/** The next TimerService start, or null. */
	private Intent nextService() {
		// Every started service must be TimerService; any other one fails the test.
		Intent i = shadowOf(app()).getNextStartedService();
		if (i != null)
			assertEquals(TimerService.class.getName(), i.getComponent().getClassName());
		return i;
	}

	/** The next started activity of that class or action; others are skipped. */
	private Intent nextStarted(String what) {
		Intent i;
		// Drains the queue of started activities; non-matching intents are consumed and lost, and
		// null means none matched.
		while ((i = shadowOf(app()).getNextStartedActivity()) != null)
			if (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName()))
				return i;
		return null;
	}

	/** What the employees page's form sends: a new employee of the account token logs in to. */
	private static void addEmployee(String token, String name, String mobile) throws Exception {
		// Posts the employees page's form for the account that token belongs to; the name is
		// URL-encoded because it is not ASCII, the digits of mobile need no encoding.
		HttpURLConnection c = (HttpURLConnection) new URL(API + "/web/Employee_manage.html?uid=" + token).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("name=" + URLEncoder.encode(name, "UTF-8") + "&mobile=" + mobile).getBytes(StandardCharsets.UTF_8));
		// Reading the response code sends the request and fails the test unless the server
		// accepted it.
		assertEquals(200, c.getResponseCode());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The shown rows of the settings screen, the company summary last. */
	private static String rows(Activity a) {
		// Ids run in a fixed order and hidden rows are skipped, so the string shows exactly which
		// rows the account's role sees.
		StringBuilder b = new StringBuilder();
		for (int id : new int[] { R.id.to_info, R.id.to_charge, R.id.to_yongjin_set, R.id.to_order, R.id.to_yongjin,
				R.id.to_employer, R.id.to_customer, R.id.bind_wx, R.id.gaoji_info })
			if (a.findViewById(id).getVisibility() == View.VISIBLE)
				b.append(b.length() > 0 ? " " : "").append(text(a, id));
		return b.toString();
	}

	/** The job label's drawable. */
	private static int badge(Activity a) {
		// The resource id the label's background was created from, which tells the role badge
		// apart.
		return shadowOf(a.findViewById(R.id.zhiwei).getBackground()).getCreatedFromResId();
	}
}
