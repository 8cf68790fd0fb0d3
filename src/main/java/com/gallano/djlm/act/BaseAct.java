package com.gallano.djlm.act;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 界面基类. Screens of the login and profile flow add themselves to one static list, so a
 * finishAll at the end of the flow closes them all.
 */
public class BaseAct extends Activity {
	private static List<Activity> activityList = new ArrayList<Activity>();

	public static void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public static void removeActivity(Activity activity) {
		activityList.remove(activity);
	}

	/**
	 * Finishes every listed screen, including the caller when it added itself.
	 */
	public static void finishAll() {
		for (Activity activity : new ArrayList<Activity>(activityList)) {
			activity.finish();
		}
		activityList.clear();
	}
}
