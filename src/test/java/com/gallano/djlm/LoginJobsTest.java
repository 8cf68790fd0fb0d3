/*
 * Drives the login flow through real activities under Robolectric against the stub server. Each
 * test builds screens directly, types into views and clicks them. It then checks what was started
 * from the application's started-activity queue, the toasts, the shared preferences and the
 * server's user records. The helpers at the end wrap those steps; started() consumes one queued
 * intent per call, so the order of calls matters.
 */
package com.gallano.djlm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.gallano.djlm.act.ContinueToSet;
import com.gallano.djlm.act.DivingInformation;
import com.gallano.djlm.act.InviterAct;
import com.gallano.djlm.act.LoginAct;
import com.gallano.djlm.act.LoginGetCodeAct;
import com.gallano.djlm.act.LoginIdentity;
import com.gallano.djlm.act.MainAct;
import com.gallano.djlm.act.MerchantsSearch;
import com.gallano.djlm.act.ParnerInformation;
import com.gallano.djlm.act.SettingAct;
import com.gallano.djlm.entity.ConstC;
import com.gallano.djlm.util.AppUtils;
import com.gartetia.taxi.core.CoreLayer;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServerRule;

/**
 * Account jobs (issue #4): start, SMS-code login, inviter code, identity, ContinueToSet, logout
 * and token expiry, through the screens against the stub server.
 */
public class LoginJobsTest extends AppTestBase {

	@Test
	public void startGoesHomeOnlyWithAutoLoginAndAToken() {
		// With the flag set but nobody logged in, launching must stay on LoginAct and start
		// nothing.
		autoLogin(true); // but no token yet
		Activity a = launch();
		assertTrue(a instanceof LoginAct);
		assertNull(shadowOf(app()).getNextStartedActivity());
		// A five-digit number is rejected with a toast before any screen is started.
		text(a, R.id.login_phone, "12345");
		click(a, R.id.login_next);
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedActivity());

		login("13800000001", "yongjin");
		// Once login() has saved a user, the same launch forwards to MainAct and finishes the
		// launcher.
		a = launch();
		assertEquals(MainAct.class.getName(), started().getComponent().getClassName());
		assertTrue(a.isFinishing());

		autoLogin(false);
		// With auto login off, the launcher stays open even though a user is saved.
		a = launch();
		assertFalse(a.isFinishing());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void smsCodeLoginSavesTheUser() {
		LoginAct start = Robolectric.buildActivity(LoginAct.class).setup().get();
		// The typed spaces must be removed by the screens, since the code is later looked up under
		// the digits alone.
		text(start, R.id.login_phone, "138 0000 0002");
		click(start, R.id.login_next);
		LoginGetCodeAct a = Robolectric.buildActivity(LoginGetCodeAct.class, started()).setup().get();
		waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
		String code = server.lastCode("13800000002");
		View next = a.findViewById(R.id.next);
		// Three digits keep next disabled, while any four digits enable it.
		text(a, R.id.phone_code, code.substring(0, 3));
		assertFalse(next.isEnabled());
		// Adding one modulo 10000 always gives a different four-digit code: 0427 becomes 0428 and
		// 9999 wraps to 0000. The server must reject it, and nothing may be started.
		text(a, R.id.phone_code, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
		assertTrue(next.isEnabled());
		next.performClick();
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(app()).getNextStartedActivity());

		// With the right code the user is logged in and both login screens close.
		text(a, R.id.phone_code, code);
		next.performClick();
		// a new user has no recommender: the inviter code comes next
		assertEquals(InviterAct.class.getName(), started().getComponent().getClassName());
		assertTrue(a.isFinishing() && start.isFinishing());
		String token = (String) server.user("13800000002").get("token");
		assertEquals(token, app().getAppData().mCurrentUser.mToken);
		// The token is also checked in the "df" preferences file under df_uid, not just in memory.
		assertEquals(token, app().getSharedPreferences("df", 0).getString("df_uid", ""));
	}

	@Test
	public void codeWindowEndsAfter60sAndResendOpensIt() {
		LoginGetCodeAct a = codeScreen("13800000003");
		// idleFor advances the looper clock, so after 59 seconds resend is still hidden, and one
		// more second ends the window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertEquals(View.GONE, a.findViewById(R.id.send_code).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, a.findViewById(R.id.send_code).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.time).getVisibility());
		// The correct code is refused once the window has closed, with a resend prompt instead of
		// a login.
		text(a, R.id.phone_code, server.lastCode("13800000003"));
		click(a, R.id.next);
		assertEquals("请重新发送验证码", ShadowToast.getTextOfLatestToast());

		// The toast count is taken before the click, so waitFor sees the answer to this send and
		// not an earlier toast.
		int toasts = ShadowToast.shownToastCount();
		click(a, R.id.send_code); // a new code and a new window
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(View.VISIBLE, a.findViewById(R.id.time).getVisibility());
		text(a, R.id.phone_code, server.lastCode("13800000003"));
		click(a, R.id.next);
		assertEquals(InviterAct.class.getName(), started().getComponent().getClassName());

		// a send the server refuses ends the window at once: resend is offered
		StubServerRule.call("nextReply", "get_code", 200, "{\"code\":1003,\"error\":\"发送过于频繁\",\"time\":0}");
		LoginGetCodeAct b = codeScreen("13800000004");
		// The toast shows the reply's error text verbatim, and the zero time leaves no countdown
		// running.
		assertEquals("发送过于频繁", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, b.findViewById(R.id.send_code).getVisibility());
		assertEquals(View.GONE, b.findViewById(R.id.time).getVisibility());
	}

	@Test
	public void loginGoesOnByAccount() {
		// a finished profile (create_from "UNION") goes home and turns auto login on
		login("13800000004", "personal");
		// Auto login is switched off first, so the assertion below shows that the code screen
		// itself turns it on.
		autoLogin(false);
		assertEquals(MainAct.class.getName(), loginThroughScreen("13800000004").getComponent().getClassName());
		assertTrue(prefs().getBoolean(ConstC.IS_AUTO_LOGIN, false));

		// a recommender but no profile yet: straight to the identity choice
		login("13800000005", null);
		// This edit fills only the last argument, so the account has a recommender and an
		// otherwise empty profile.
		reply(l -> CoreLayer.getInstance().doUserEdit(l, app().mCoreData, AppUtils.getDoLMParnerinformParams(
				app().getAppData().mCurrentUser.mToken, app().getAppData().mCurrentUser.mID, "", "", 0, 0, "", "100001")));
		Intent i = loginThroughScreen("13800000005");
		assertEquals(LoginIdentity.class.getName(), i.getComponent().getClassName());
		// The extra must be present and false; the default of true makes a missing extra fail the
		// check.
		assertFalse(i.getBooleanExtra("back", true));
	}

	@Test
	public void inviterCodeGoesWithTheProfile() {
		login("13800000006", null);
		InviterAct a = Robolectric.buildActivity(InviterAct.class).setup().get();
		// The padding spaces must be trimmed before the code is stored in AppData.
		text(a, R.id.inviter_code, " 100001 ");
		click(a, R.id.inviter_next);
		assertEquals(LoginIdentity.class.getName(), started().getComponent().getClassName());
		assertEquals("100001", app().getAppData().recommender);

		ParnerInformation p = Robolectric.buildActivity(ParnerInformation.class).setup().get();
		text(p, R.id.name, "张三");
		text(p, R.id.id_card, "330106199001011234");
		click(p, R.id.next);
		// The recommender is checked on the server after the profile submit. waitFor polls because
		// the edit runs on a worker thread.
		waitFor(() -> "100001".equals(server.user("13800000006").get("recommender")));
	}

	@Test
	public void identityPicksTheForm() {
		LoginIdentity a = Robolectric.buildActivity(LoginIdentity.class).setup().get();
		// Opened without extras, the identity screen hides its back button.
		assertEquals(View.GONE, a.findViewById(R.id.back).getVisibility());
		click(a, R.id.next);
		assertEquals("请选择您的身份", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedActivity());
		// The two arrays are paired by index: each radio, followed by next, must start its form,
		// checked in order.
		int[] radios = { R.id.merchants, R.id.partner, R.id.diving };
		Class<?>[] forms = { MerchantsSearch.class, ParnerInformation.class, DivingInformation.class };
		for (int k = 0; k < radios.length; k++) {
			click(a, radios[k]);
			click(a, R.id.next);
			assertEquals(forms[k].getName(), started().getComponent().getClassName());
		}
	}

	@Test
	public void continueToSetGoesHomeOrToSettings() {
		login("13800000007", "yongjin");
		autoLogin(false);
		ContinueToSet c = Robolectric.buildActivity(ContinueToSet.class).setup().get();
		// Go home starts MainAct without a true infoset extra, finishes ContinueToSet and turns
		// auto login back on.
		click(c, R.id.go_home);
		Intent home = started();
		assertEquals(MainAct.class.getName(), home.getComponent().getClassName());
		assertFalse(home.getBooleanExtra("infoset", false));
		assertTrue(c.isFinishing());
		assertTrue(prefs().getBoolean(ConstC.IS_AUTO_LOGIN, false));

		autoLogin(false);
		c = Robolectric.buildActivity(ContinueToSet.class).setup().get();
		click(c, R.id.next_set);
		Intent set = started();
		assertEquals(MainAct.class.getName(), set.getComponent().getClassName());
		assertTrue(prefs().getBoolean(ConstC.IS_AUTO_LOGIN, false));
		// Opening MainAct with that intent must eventually start SettingAct. The loop drains other
		// started intents first, and waitFor inside started() fails after 15 seconds if none
		// comes.
		Robolectric.buildActivity(MainAct.class, set).setup();
		Intent next;
		do {
			next = started();
		} while (!next.getComponent().getClassName().equals(SettingAct.class.getName()));
	}

	@Test
	public void logoutAndTokenExpiryGoBackToLogin() {
		login("13800000008", "yongjin");
		SettingAct s = Robolectric.buildActivity(SettingAct.class).setup().get();
		click(s, R.id.logout);
		// Confirming the dialog's positive button is what performs the logout.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent out = started();
		assertLoginInNewTask(out);
		LoginAct l = Robolectric.buildActivity(LoginAct.class, out).setup().get();
		assertFalse(l.isFinishing());
		// A plain logout shows no reason text on the login screen.
		assertEquals(View.GONE, l.findViewById(R.id.login_reason).getVisibility());

		// token no longer valid (8010): the server forgets every token
		login("13800000008", "yongjin");
		// After reset, merely opening SettingAct must send the user to login, marked with
		// TAG_GOTOLOGINK so LoginAct shows the reason.
		StubServerRule.call("reset");
		Robolectric.buildActivity(SettingAct.class).setup();
		Intent expired = started();
		assertLoginInNewTask(expired);
		assertEquals(ConstC.TAG_GOTOLOGINK, expired.getIntExtra("tag", 0));
		l = Robolectric.buildActivity(LoginAct.class, expired).setup().get();
		TextView reason = (TextView) l.findViewById(R.id.login_reason);
		assertEquals(View.VISIBLE, reason.getVisibility());
		assertEquals("登录已过期，请重新登录", reason.getText().toString());
	}

	// ---- helpers ----

	private void assertLoginInNewTask(Intent i) {
		assertEquals(LoginAct.class.getName(), i.getComponent().getClassName());
		// Only the two flag bits are compared, so other flags on the intent do not fail the check;
		// auto login must also be off.
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		assertEquals(flags, i.getFlags() & flags);
		assertFalse(prefs().getBoolean(ConstC.IS_AUTO_LOGIN, true));
	}

	/** The launcher activity from the manifest. */
	private Activity launch() {
		// The launcher class is read from the manifest's launch intent rather than named, so the
		// test follows whichever activity the manifest marks.
		Intent launch = app().getPackageManager().getLaunchIntentForPackage("com.gallano.djlm");
		try {
			return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
					.asSubclass(Activity.class), launch).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The code screen once its code request has been answered. */
	private LoginGetCodeAct codeScreen(String phone) {
		// Counting toasts before building the screen lets waitFor wait for the toast the code
		// request produces, whether it reports success or a refusal.
		int toasts = ShadowToast.shownToastCount();
		LoginGetCodeAct a = Robolectric.buildActivity(LoginGetCodeAct.class,
				new Intent(app(), LoginGetCodeAct.class).putExtra("phone", phone)).setup().get();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		return a;
	}

	/** Logs in on the code screen with the code sent; the screen started next. */
	private Intent loginThroughScreen(String phone) {
		LoginGetCodeAct a = codeScreen(phone);
		text(a, R.id.phone_code, server.lastCode(phone));
		click(a, R.id.next);
		return started();
	}

	private Intent started() {
		// Each call removes one intent from the started-activity queue, polling until one is
		// there; the array carries it out of the lambda.
		final Intent[] i = new Intent[1];
		waitFor(() -> (i[0] = shadowOf(app()).getNextStartedActivity()) != null);
		return i[0];
	}

	private SharedPreferences prefs() {
		return app().getSharedPreferences(ConstC.APP_SETTINGS, 0);
	}

	private void autoLogin(boolean on) {
		prefs().edit().putBoolean(ConstC.IS_AUTO_LOGIN, on).commit();
	}

	private static void text(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}
}
