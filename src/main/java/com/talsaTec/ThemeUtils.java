package com.talsaTec;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
public class ThemeUtils {

	/** The style an attribute of the theme points to, or 0. */
	public static int getThemeAttrResId(Context context, int attr) {
		final TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context's theme with the style laid over it. */
	public static Resources.Theme obtainTheme(Context context, int style) {
		final Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(style, true);
		return theme;
	}

	public static int getPrimaryTextColor(Resources.Theme theme) {
		return getColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
	}

	public static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
		return getColor(theme, android.R.attr.textColorSecondary, fallback);
	}

	public static int getAttrColor(Context context, int attr) {
		return getColor(context.getTheme(), attr, Color.BLACK);
	}

	private static int getColor(Resources.Theme theme, int attr, int fallback) {
		final TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
		try {
			return values.getColor(0, fallback);
		} finally {
			values.recycle();
		}
	}
}
