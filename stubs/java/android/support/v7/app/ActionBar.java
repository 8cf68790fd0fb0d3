// Stand-in for the appcompat-v7 ActionBar (not on Maven Central): a thin wrapper over the platform
// action bar of the activity, with the members the app calls.
package android.support.v7.app;

import android.view.View;

public class ActionBar {
	/**
	 * Extends the platform ActionBar.LayoutParams here, while appcompat's own LayoutParams extends
	 * ViewGroup.MarginLayoutParams.
	 */
	public static class LayoutParams extends android.app.ActionBar.LayoutParams {
		public LayoutParams(int width, int height, int gravity) {
			super(width, height, gravity);
		}
	}

	private final android.app.ActionBar mBar;

	ActionBar(android.app.ActionBar bar) {
		mBar = bar;
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		mBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setDisplayShowCustomEnabled(boolean showCustom) {
		mBar.setDisplayShowCustomEnabled(showCustom);
	}

	public void setTitle(CharSequence title) {
		mBar.setTitle(title);
	}

	public void setCustomView(View view, LayoutParams layoutParams) {
		mBar.setCustomView(view, layoutParams);
	}
}
