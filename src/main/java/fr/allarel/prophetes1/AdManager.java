package fr.allarel.prophetes1;

import android.app.Activity;
import android.widget.LinearLayout;

import ads.AdService;

/**
 * Ads of the app. Ads are an outside service: each call hands on to the ad stand-in, which serves
 * none, so the ad layout stays empty.
 */
public class AdManager {
    private AdManager() { }

    /** Called once, at the application's start. */
    static void initialize() {
        AdService.initialize(AndromoApplication.getAppContext());
    }

    /** Loads a banner into the screen's R.id.contentAdLayout. */
    static void loadBannerAd(Activity activity, LinearLayout adLayout) {
        AdService.loadBanner(adLayout);
    }

    /** Called when a screen comes back from the background. */
    static void refresh() {
        AdService.refresh();
    }
}
