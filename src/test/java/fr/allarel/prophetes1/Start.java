/*
 * Builds the launcher under Robolectric and prints the application class, the launcher's title and
 * each entry of its list; it asserts nothing and is meant to be run on its own.
 */
package fr.allarel.prophetes1;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric and prints what its launcher shows:
 * mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        System.out.println(RuntimeEnvironment.getApplication().getClass().getSimpleName() + " started");
        System.out.println(launcher.getTitle());
        // Entries are printed through toString in list order.
        ListAdapter entries = ((ListView) launcher.findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            System.out.println("  " + entries.getItem(i));
        }
    }
}
