package fr.allarel.prophetes1;

import android.util.Log;

import com.flurry.android.a;

/**
 * The analytics listener that the application hands to the analytics agent at start.
 */
public class AnalyticsHelper$1 implements a.SessionListener {
    public AnalyticsHelper$1() { }

    @Override
    public void onSessionStart() {
        Log.i("AnalyticsHelper", "Analytics session started");
    }
}
