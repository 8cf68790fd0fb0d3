/*
 * Launches whatever activity the manifest declares as launcher, checks that it is the login
 * screen, and prints every visible text on it, showing the hint in parentheses when a field is
 * empty. It then renders the window into a bitmap and saves it as a PNG. Finally it checks that
 * application start-up left the core data version set, the image loader initialised and the
 * location setup done.
 */
package com.gallano.djlm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gallano.djlm.act.LoginAct;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, with the stub server running: MainApp and the launcher activity from the manifest, the texts on
 * the screen printed and a screenshot saved as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends AppTestBase {

	@Test
	public void startsOnThePhoneField() throws Exception {
		// The launch intent is read from the manifest, so the test follows the declared launcher
		// rather than naming a class; getLaunchIntentForPackage returns null when no launcher is
		// declared.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.gallano.djlm");
		Activity act = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		assertEquals(LoginAct.class, act.getClass());
		View root = act.getWindow().getDecorView();
		printTexts(root);
		// The bitmap uses the decor view's laid-out size, so setup() must have run first; the
		// native graphics mode on the class makes draw produce real pixels.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertNotNull((EditText) act.findViewById(R.id.login_phone));
		// MainApp.onCreate ran through: core data, image loader, AppData, the location client
		assertEquals("2.3.5", app().mCoreData.mAppVersion);
		assertTrue(ImageLoader.getInstance().isInited());
		assertTrue(app().getAppData().mLocationInit);
		assertEquals(0x7f02005a, R.drawable.driver);
	}

	private static void printTexts(View v) {
		// An invisible or gone view is skipped together with its whole subtree, so only what the
		// user could see is printed.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			System.out.println("[" + t.getClass().getSimpleName() + "] " + t.getText()
					+ (t.getText().length() == 0 && t.getHint() != null ? "(" + t.getHint() + ")" : ""));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
