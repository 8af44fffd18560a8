/*
 * Shows a plain list of seven entries built in code and opens the one tapped: the first four rows
 * start the audio screens, the next two run the store links, and the last opens the settings.
 */
package fr.allarel.prophetes1;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's first screen: it lists the four audio screens, the two store links and the settings,
 * and opens the one chosen.
 */
public class LauncherActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * The order must match the first four entries built in onCreate, since onItemClick maps a row
     * position straight to this array.
     */
    private static final Class<?>[] SCREENS = {
        Audio39449.class,
        Audio65946.class,
        Audio67751.class,
        Audio77650.class,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] entries = {
            getString(R.string.Audio39449_activity_title),
            getString(R.string.Audio65946_activity_title),
            getString(R.string.Audio67751_activity_title),
            getString(R.string.Audio77650_activity_title),
            getString(R.string.Market42261_title),
            getString(R.string.Market42262_title),
            getString(R.string.settings_title),
        };
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The rows after the screens are offset from SCREENS.length: with four screens, position 4
        // runs Market42261, 5 runs Market42262, and any higher position opens the settings.
        if (position < SCREENS.length) {
            startActivity(new Intent(this, SCREENS[position]));
        } else if (position == SCREENS.length) {
            new Market42261().runIntent(this);
        } else if (position == SCREENS.length + 1) {
            new Market42262().runIntent(this);
        } else {
            startActivity(new Intent(this, SettingsActivity.class));
        }
    }
}
