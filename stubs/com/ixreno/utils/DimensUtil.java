package com.ixreno.utils;

import android.content.Context;

/** Stand-in for the maker's com.ixreno.utils.DimensUtil: dp to pixels and the screen width. */
public final class DimensUtil {
	private DimensUtil() {}

	public static int dp2Px(Context context, float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
