package ads;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service, an outside service that is not rebuilt here. It serves no ad: the
 * layouts handed to it stay empty.
 */
public final class AdService {
    private AdService() { }

    public static void initialize(Context context) { }

    public static void loadBanner(ViewGroup adLayout) { }

    public static void refresh() { }
}
