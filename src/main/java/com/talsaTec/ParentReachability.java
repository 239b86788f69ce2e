package com.talsaTec;

import android.content.ComponentName;
import android.content.pm.PackageManager;

/**
 * Tells whether a screen has a parent screen to go up to: one named in its parent class names
 * that the app declares.
 */
public class ParentReachability {

	/** The navigation style is the screen's: "material" up navigation is the only one. */
	public boolean isReachable(AndromoActivity activity, String navigationStyle) {
		for (String className : activity.getParentClassNamesArray()) {
			try {
				activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				// not a screen of this app
			}
		}
		return false;
	}
}
