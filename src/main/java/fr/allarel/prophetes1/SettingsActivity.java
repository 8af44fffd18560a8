/*
 * Fills the window's content with a new preferences fragment when the activity is first created.
 */
package fr.allarel.prophetes1;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The settings screen: it shows AndromoPreferencesFragment.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AndromoPreferencesFragment()).commit();
        }
    }
}
