package fr.allarel.prophetes1;

import android.content.Context;

/**
 * The app's own name, which the share text falls back on.
 */
final class AppNames {

	private AppNames() { }

	/** The string id of the app name: the application label. */
	static int getAppNameId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String getName(Context context, int appNameId) {
		return context.getString(appNameId);
	}
}
