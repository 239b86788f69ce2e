package com.talsaTec;

import android.content.Context;

/**
 * The app's own colour and name.
 */
public class AppColors {

	/** The theme's accent colour. */
	public static int getDefaultAccent(Context context) {
		return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
	}

	/** What a share says is playing when no track is: the app, whatever its accent colour. */
	public static String getAppName(Context context, int accentColor) {
		return context.getString(R.string.app_name);
	}
}
