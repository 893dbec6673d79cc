package com.mivorio.dev683406.app1001962;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours and styles from the screens' themes. */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The style resource an attribute of the context's theme names, or 0. */
	public static int resolveThemeRes(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** A theme made of the given style. */
	public static Resources.Theme getTheme(Context context, int styleRes) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(styleRes, true);
		return theme;
	}

	private static int getColor(Resources.Theme theme, int attr, int fallback) {
		TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
		try {
			return array.getColor(0, fallback);
		} finally {
			array.recycle();
		}
	}

	/** The theme's primary text colour. */
	public static int getPrimaryColor(Resources.Theme theme) {
		return getColor(theme, android.R.attr.textColorPrimary, -1);
	}

	/** The theme's secondary text colour, or the fallback. */
	public static int getSecondaryColor(Resources.Theme theme, int fallback) {
		return getColor(theme, android.R.attr.textColorSecondary, fallback);
	}

	/** A colour attribute of the context's theme. */
	public static int getThemeColorAttr(Context context, int attr) {
		return getColor(context.getTheme(), attr, -1);
	}
}
