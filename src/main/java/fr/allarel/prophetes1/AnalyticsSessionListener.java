package fr.allarel.prophetes1;

import android.util.Log;

import com.flurry.android.a;

/**
 * The analytics listener that the application hands to the analytics agent at start.
 */
public class AnalyticsSessionListener implements a.SessionListener {
    public AnalyticsSessionListener() { }

    @Override
    public void onSessionStart() {
        Log.i("AnalyticsHelper", "Analytics session started");
    }
}
