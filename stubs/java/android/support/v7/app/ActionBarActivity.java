// Stand-in for appcompat-v7's ActionBarActivity (not on Maven Central): a support-v4
// FragmentActivity whose support action bar wraps the platform action bar, so the activity needs
// a theme with an action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {
	private ActionBar mSupportActionBar;

	public ActionBar getSupportActionBar() {
		if (mSupportActionBar == null) {
			// With a theme that has no action bar, this wraps null, where appcompat's
			// getSupportActionBar returns null itself.
			mSupportActionBar = new ActionBar(getActionBar());
		}
		return mSupportActionBar;
	}
}
