package com.mivorio.dev683406.app1001962;

import android.content.Context;

/** The app's name and icon colour as the screens show them. */
public final class AppIcons {
	private AppIcons() {
	}

	/** The app's name; the app has one icon, so the colour does not change it. */
	public static String getAppName(Context context, int iconColor) {
		return context.getString(R.string.app_name);
	}

	/** The icon's colour: the theme's primary colour. */
	public static int getDefaultColor(Context context) {
		return ThemeUtils.getThemeColorAttr(context, R.attr.colorPrimary);
	}
}
