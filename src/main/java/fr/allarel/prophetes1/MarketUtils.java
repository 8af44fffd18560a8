package fr.allarel.prophetes1;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store helpers of the store links (Market42261, Market42262). A sublink is a Google Play link
 * without its address, such as "details?id=<app id>" or "developer?id=<name>".
 */
public class MarketUtils {
    /** The store that this build is for; with both false, the links go to Google Play. */
    private static final boolean AMAZON_STORE = false;
    private static final boolean ALTERNATIVE_STORE = false;
    private static final String DETAILS = "details?id=";

    private MarketUtils() { }

    static boolean isAmazonStore() {
        return AMAZON_STORE;
    }

    static boolean isAlternativeStore() {
        return ALTERNATIVE_STORE;
    }

    /** The app id that a "details?id=" sublink names, or "" when the sublink names no app. */
    static String getAmazonAppId(String sublink) {
        if (!sublink.startsWith(DETAILS)) {
            return "";
        }
        String appId = sublink.substring(DETAILS.length());
        int end = appId.indexOf('&');
        return end < 0 ? appId : appId.substring(0, end);
    }

    /** The alternative store's link to the app that the sublink names, or null when it names none. */
    static String resolveStoreLink(Context context, String sublink) {
        String appId = getAmazonAppId(sublink);
        return appId.length() > 0 ? "market://" + DETAILS + appId : null;
    }

    /** Opens appUri, or webUrl when no installed app views appUri. */
    static void openMarketLink(Context context, String appUri, String webUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUri));
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            intent.setData(Uri.parse(webUrl));
        }
        context.startActivity(intent);
    }
}
