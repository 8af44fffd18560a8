/*
 * JUnit tests under Robolectric for the app's start: the application object, the launcher's
 * entries, the settings screen, and a screen built like the audio screens. choose() builds a
 * launcher and clicks one list position, and tests read the activity it then started. Screen
 * overrides the abstract hooks of AndromoActivity minimally, recording the toolbar colour it is
 * given.
 */
package fr.allarel.prophetes1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Builds a fresh launcher each call and clicks the row, passing the position as the row id
     * too.
     */
    static LauncherActivity choose(int position) {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        list.performItemClick(null, position, position);
        return launcher;
    }

    @Test
    public void applicationStartsWithItsStartupPieces() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AndromoApplication);
        // The application created for the test must be the one the static accessor returns.
        assertSame(app, AndromoApplication.getAppContext());
        assertTrue(com.flurry.android.a.a_2.a instanceof AnalyticsSessionListener);
    }

    @Test
    public void launcherOpensTheChosenScreen() {
        Intent started = shadowOf(choose(2)).getNextStartedActivity();
        // Position 2 opens the audio screen Audio67751.
        assertEquals("fr.allarel.prophetes1.Audio67751", started.getComponent().getClassName());
    }

    @Test
    public void settingsScreenShowsThePreferences() {
        Intent started = shadowOf(choose(6)).getNextStartedActivity();
        // The settings screen is built from the very intent the launcher started, so it gets the
        // launcher's extras.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        assertTrue(settings.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof AndromoPreferencesFragment);
    }

    /** A screen as the audio screens are made: its parent is the launcher. */
    public static class Screen extends AndromoActivity {
        int toolbarColor;
        @Override protected String getActivityTitleForAnalytics() { return "Screen"; }
        @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
        @Override protected boolean isDetailActivity() { return false; }
        /**
         * Reachability is decided by ParentChecker with "material".
         */
        @Override protected boolean isParentReachable() { return new ParentChecker().isReachable(this, "material"); }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected void onToolbarSwatchReady(int toolbarColor, int controlColor) { this.toolbarColor = toolbarColor; }
        @Override protected void setContentView() { setContentView(new ListView(this)); }
    }

    @Test
    public void screenGetsItsToolbarColourAndGoesUpToTheLauncher() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertTrue(screen.toolbarColor != -1);
        assertTrue(screen.isParentReachable());
        // Clicking home starts the launcher and finishes the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
