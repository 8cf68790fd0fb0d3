/*
 * Shared base for the app's Robolectric tests. Each test gets the stub server rule. Helpers make
 * core-layer calls synchronously, log a user in the way the login screens do, and pump the main
 * looper until a condition holds. The @After hook waits for the app's worker pool to drain first.
 */
package com.gallano.djlm;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import com.gallano.djlm.entity.ConstC;
import com.gallano.djlm.util.AppUtils;
import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.djentity.CEDJDataBox;

import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServerRule;

/**
 * Base of the app's tests: MainApp from the manifest, the stub server running with fresh state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Rule
	public StubServerRule server = new StubServerRule();

	/** Calls the screens still have under way end in their own test, not against the next test's server. */
	@After
	public void callsDone() {
		// The cast assumes MainApp.executorService is a ThreadPoolExecutor. Its active count and
		// its queue together show whether any task is still running or waiting.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) MainApp.executorService;
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
	}

	protected MainApp app() {
		return (MainApp) RuntimeEnvironment.getApplication();
	}

	/** One core-layer call made on this thread, as the screens' worker threads make it. */
	protected static CoreMsg reply(Consumer<CoreMsgListener> call) {
		// A one-element array lets the lambda store the reply, since a captured local must be
		// effectively final. If the listener is not called before call returns, the result is
		// null.
		final CoreMsg[] got = new CoreMsg[1];
		call.accept(m -> got[0] = m);
		return got[0];
	}

	/**
	 * Logs in as LoginGetCodeAct does (code, login, user saved, auto login on); with a fanli_type
	 * the user edit of the sign-up screens follows ("yongjin" merchant, "personal" partner,
	 * "daijia" company).
	 */
	protected void login(String mobile, String fanliType) {
		final CoreLayer core = CoreLayer.getInstance();
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("mobile", mobile);
		// The code request passes a null listener and its reply is not read. The code is then
		// fetched from the stub server and added to the same map for the login call.
		core.doDJGetCode(null, app().mCoreData, p);
		p.put("verifycode", server.lastCode(mobile));
		AppData d = app().getAppData();
		d.mCurrentUser = ((CEDJDataBox) reply(l -> core.doDJUserLogin(l, app().mCoreData, p)).mEventObject).mUser;
		if (fanliType != null) {
			// The display name is a fixed prefix plus the mobile's characters from index 7, so
			// 13800000001 gives 0001. The position 30.27, 120.15 and the empty last argument are
			// fixed values.
			final HashMap<String, String> e = AppUtils.getDoLMParnerinformParams(d.mCurrentUser.mToken,
					d.mCurrentUser.mID, "测试" + mobile.substring(7), "330106199001011234", 30.27, 120.15, fanliType, "");
			d.mCurrentUser = ((CEDJDataBox) reply(l -> core.doUserEdit(l, app().mCoreData, e)).mEventObject).mUser;
		}
		d.saveDefault_info(app());
		app().getSharedPreferences(ConstC.APP_SETTINGS, 0).edit().putBoolean(ConstC.IS_AUTO_LOGIN, true).commit();
	}

	/** Runs the main looper until cond holds (the screens' calls answer from worker threads). */
	protected static void waitFor(BooleanSupplier cond) {
		// The deadline is 15 seconds. A condition that already holds returns at once without
		// idling the looper, and the 20 ms sleep gives worker threads time to post their answers.
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** A content provider that tests fill with the rows a screen queries; nothing else is asked of it. */
	public abstract static class QueryProvider extends ContentProvider {

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
