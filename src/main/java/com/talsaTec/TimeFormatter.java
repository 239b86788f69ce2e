package com.talsaTec;

import java.util.Locale;

/**
 * Formats a time in ms as minutes and seconds, "m:ss".
 */
public class TimeFormatter {

	public static String format(int ms) {
		final int seconds = Math.max(ms, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
