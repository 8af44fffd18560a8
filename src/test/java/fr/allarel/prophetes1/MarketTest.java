/*
 * Checks how store links are opened. The screens that StartTest.choose returns send ACTION_VIEW
 * intents: to the market URI when an app resolves it, otherwise to a web address. Market42262
 * builds a web address from a sublink string resource, and MarketUtils parses sublinks. Each
 * intent is read back from the activity's started-activity queue.
 */
package fr.allarel.prophetes1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {

    private static Intent viewed(LauncherActivity launcher) {
        // Fails the test unless the next activity the launcher started is an ACTION_VIEW intent.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    @Test
    public void storeLinksOpenTheStoreAppOrElseTheWebPage() {
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Details";
        Uri details = Uri.parse("market://details?id=fr.allarel.prophetes1");
        // Registering a resolver for the details URI makes a store app look installed for that
        // link only. Screen 5's developer link has no resolver, so it falls back to its web
        // address.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, details), store);
        assertEquals(details, viewed(StartTest.choose(4)).getData());
        assertEquals("http://play.google.com/store/apps/developer?id=Allarel", viewed(StartTest.choose(5)).getDataString());
    }

    /** The web address that Market42262 opens for a sublink when no store app is installed. */
    private static String webAddress(final String sublink) {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Resources real = launcher.getResources();
        // Returns the test's sublink for any string id, so Market42262 reads that sublink
        // whichever resource it asks for.
        final Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override public String getString(int id) { return sublink; }
        };
        new Market42262().runIntent(new ContextWrapper(launcher) {
            // The wrapper returns itself as the application context, so the replaced resources are
            // seen there too. Activities are still started through launcher, where viewed finds
            // them.
            @Override public Context getApplicationContext() { return this; }
            @Override public Resources getResources() { return resources; }
        });
        return viewed(launcher).getDataString();
    }

    @Test
    public void playPathPicksTheWebAddressBySublink() {
        // The scheme of the web address depends on the sublink: "dev?id=42" gives https,
        // "search?q=audio" gives http.
        assertEquals("https://play.google.com/store/apps/dev?id=42", webAddress("dev?id=42"));
        assertEquals("http://play.google.com/store/search?q=audio", webAddress("search?q=audio"));
    }

    @Test
    public void sublinksNameAnAppIdOnlyInDetails() {
        assertEquals("a.b", MarketUtils.getAmazonAppId("details?id=a.b&hl=fr"));
        // Only a "details" sublink yields an app id, taken from its id parameter with later
        // parameters dropped; the other sublinks give "". For those, resolveStoreLink returns
        // null.
        assertEquals("", MarketUtils.getAmazonAppId("developer?id=Allarel"));
        assertEquals("", MarketUtils.getAmazonAppId("dev?id=42"));
        assertEquals("market://details?id=a.b", MarketUtils.resolveStoreLink(null, "details?id=a.b"));
        assertNull(MarketUtils.resolveStoreLink(null, "dev?id=42"));
    }
}
