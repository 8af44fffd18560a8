package fr.allarel.prophetes1;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads attributes of the current theme, or of another theme through a themed context; the
 * screens take their control colours from the toolbar theme this way.
 */
final class ThemeAttrs {

	private ThemeAttrs() { }

	/** The resource id the attribute points at, or 0 when the theme leaves it unset. */
	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** A context that reads its attributes from the given theme. */
	static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour, the colour of active controls. */
	static int getPrimaryTextColor(Context themed) {
		return resolveColor(themed, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, the colour of inactive controls; fallbackColor when unset. */
	static int getSecondaryTextColor(Context themed, int fallbackColor) {
		return color(themed, android.R.attr.textColorSecondary, fallbackColor);
	}

	/** The colour the attribute holds or points at (the default colour of a state list); black when unset. */
	static int resolveColor(Context context, int attr) {
		return color(context, attr, Color.BLACK);
	}

	private static int color(Context context, int attr, int fallbackColor) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		try {
			return values.getColor(0, fallbackColor);
		} finally {
			values.recycle();
		}
	}
}
