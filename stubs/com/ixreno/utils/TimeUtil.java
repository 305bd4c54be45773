package com.ixreno.utils;

import java.util.Locale;

/** Stand-in for the maker's com.ixreno.utils.TimeUtil. */
public final class TimeUtil {
	private TimeUtil() {}

	/** 83500 ms gives "00:01:23". */
	public static String msToDuration(long milliseconds) {
		long seconds = milliseconds / 1000;
		return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}
}
