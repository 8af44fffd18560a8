/*
 * Application subclass that sets up process-wide state at startup. attachBaseContext installs
 * MultiDex, then onCreate creates an Otto event bus, stores the resources and application context
 * in static fields, forces StartupManager to initialize, configures analytics and calls
 * AdManager.initialize, and finally forces PostStartupManager to initialize.
 */
package fr.allarel.prophetes1;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.otto.Bus;

public class AndromoApplication extends AirBopApplication {
    private static Resources resources;
    private static Context appContext;
    private Bus eventBus;

    public static Context getAppContext() { return appContext; }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Done in attachBaseContext so classes in secondary dex files can load before onCreate or
        // anything it touches runs.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        eventBus = new Bus();
        resources = getResources();
        // Static and null until onCreate reaches this line, so getAppContext returns null before
        // then.
        appContext = getApplicationContext();
        // Reading the holder instances forces the singletons to initialize.
        StartupManager startup = StartupManager.Holder.INSTANCE;
        com.flurry.android.a.a("5.0.13");
        com.flurry.android.a.a_2 builder = new com.flurry.android.a.a_2();
        builder.b = false;
        builder.c = 2;
        com.flurry.android.a.a_2.a = new AnalyticsSessionListener();
        com.flurry.android.a.a(com.flurry.android.a.a_2.a, builder.b, builder.c, builder.d, builder.e, builder.f, builder.g, builder.h, this, "YOUR_FLURRY_API_KEY");
        AdManager.initialize();
        PostStartupManager postStartup = PostStartupManager.Holder.INSTANCE;
    }
}
