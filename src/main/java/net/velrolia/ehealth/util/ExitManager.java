/*
 * Keeps one app-wide list of open activities so that they can be finished together. Screens
 * register with addActivity, and exit finishes every one still listed.
 */
package net.velrolia.ehealth.util;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;

public class ExitManager {
	private static ExitManager instance;
	private List<Activity> activities = new ArrayList<Activity>();

	public static synchronized ExitManager getInstance() {
		if (instance == null) {
			instance = new ExitManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void remove(Activity activity) {
		activities.remove(activity);
		// remove finishes the activity as well as dropping it from the list.
		activity.finish();
	}

	public void exit() {
		for (Activity activity : activities) {
			activity.finish();
		}
		// The list is cleared after finishing, so a second exit does nothing.
		activities.clear();
	}
}
