/*
 * Runs each of the four playlist manager services through the EXPAND and LOAD intents the screens
 * send. handle calls onHandleIntent directly on a created service and reads the broadcasts it
 * adds. The managers keep their playlist and status in static state, reached through static
 * methods whose names differ by class. MANAGERS lists those names, and callStatic finds them by
 * name and argument count through reflection. Tests check the short broadcast names and the status
 * reported after each step.
 */
package fr.allarel.prophetes1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The four playlist managers, driven by the intents the screens send them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra names are shared by all four managers, while the action names carry each manager's
     * number.
     */
    private static final String EXTRA = "fr.allarel.prophetes1.PlaylistManager.extra.";

    /** A manager's class and the names of its own static API. */
    private static final Object[][] MANAGERS = {
            {Audio39449_PlaylistManager.class, "39449", "setCurrentPlaylist", "getCurrentPlaylist", "readStatus"},
            {Audio65946_PlaylistManager.class, "65946", "setCurrentPlaylist", "getCurrentPlaylist", "readStatus"},
            {Audio67751_PlaylistManager.class, "67751", "setCurrentPlaylist", "getCurrentPlaylist", "getStatus"},
            {Audio77650_PlaylistManager.class, "77650", "setPlaylist", "getPlaylist", "getStatus"},
    };

    private final Application app = RuntimeEnvironment.getApplication();

    private static Object callStatic(Object[] manager, int nameIndex, Object... args) throws Exception {
        // Takes the first declared method with the listed name and the same parameter count;
        // setAccessible lets non-public ones be called. No match fails the test.
        for (Method m : ((Class<?>) manager[0]).getDeclaredMethods()) {
            if (m.getName().equals(manager[nameIndex]) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new AssertionError("no " + manager[nameIndex]);
    }

    /** Sends one intent to a new manager and gives the actions of the broadcasts it sent. */
    @SuppressWarnings("unchecked")
    private String[] handle(Object[] manager, String action, Intent extras) throws Exception {
        Class<? extends IntentService> type = (Class<? extends IntentService>) manager[0];
        IntentService service = Robolectric.buildService(type).create().get();
        Intent intent = new Intent(extras).setAction("fr.allarel.prophetes1.Audio" + manager[1] + ".PlaylistManager.action." + action);
        // Broadcasts sent earlier are counted first, so only the ones this intent causes are
        // returned.
        int before = shadowOf(app).getBroadcastIntents().size();
        Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // Called on the test thread rather than a worker thread, so every broadcast is recorded by
        // the time invoke returns.
        onHandleIntent.invoke(service, intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        String[] actions = new String[sent.size() - before];
        for (int i = before; i < sent.size(); i++) {
            String name = sent.get(i).getAction();
            // Only the part after the last dot is kept, for example "PLAYLIST_SAVED".
            actions[i - before] = name.substring(name.lastIndexOf('.') + 1);
        }
        return actions;
    }

    private static Intent arrays(String screen) {
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        String pkg = "fr.allarel.prophetes1";
        // Looks up the screen's four arrays by name; getIdentifier gives 0 for a name with no
        // resource.
        return new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", res.getIdentifier("Audio" + screen + "_track_files", "array", pkg))
                .putExtra(EXTRA + "TITLES_RES_ID", res.getIdentifier("Audio" + screen + "_track_titles", "array", pkg))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res.getIdentifier("Audio" + screen + "_track_descriptions", "array", pkg))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", res.getIdentifier("Audio" + screen + "_track_types", "array", pkg));
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsItsPlaylist() throws Exception {
        for (Object[] manager : MANAGERS) {
            String file = "Audio" + manager[1] + "_playlist.json";
            Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
            skeleton.key = "Audio" + manager[1] + "/playlist";
            // A playlist with only a key is set first; the expanded list must keep that key as its
            // id.
            callStatic(manager, 2, skeleton.build());

            Intent expand = arrays((String) manager[1]).putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            // With SAVE_AFTER_EXPANDING, a single EXPAND broadcasts the expansion and then the
            // save, in that order.
            assertEquals(manager[1] + " expand", "PLAYLIST_EXPANDED,PLAYLIST_SAVED", String.join(",", handle(manager, "EXPAND", expand)));
            Playlist expanded = (Playlist) callStatic(manager, 3);
            String[] files = app.getResources().getStringArray(app.getResources().getIdentifier(
                    "Audio" + manager[1] + "_track_files", "array", "fr.allarel.prophetes1"));
            // At least as many tracks as file entries, since an expandable entry can add several.
            assertTrue(expanded.size() >= files.length);
            assertEquals(skeleton.key, expanded.id);
            assertEquals(PlaylistStatus.SAVED, callStatic(manager, 4, (ContextWrapper) app));

            // Clearing the static playlist means the LOAD that follows has to read it back from
            // the file.
            callStatic(manager, 2, (Playlist) null);
            // 86400000 ms is one day, the oldest a file may be and still be loaded.
            Intent load = new Intent().putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
            assertEquals(manager[1] + " load", "PLAYLIST_LOADED", String.join(",", handle(manager, "LOAD", load)));
            Playlist loaded = (Playlist) callStatic(manager, 3);
            // The loaded list must match the expanded one and hold the same tracks, and the status
            // becomes FRESH.
            assertTrue(expanded.matches(loaded) && expanded.hasSameTracks(loaded));
            assertEquals(PlaylistStatus.FRESH, callStatic(manager, 4, (ContextWrapper) app));
        }
    }

    @Test
    public void aMissingStaleOrUnreadableFileIsNotLoaded() throws Exception {
        for (Object[] manager : MANAGERS) {
            String file = "Audio" + manager[1] + "_old.json";
            Intent load = new Intent().putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
            assertEquals("PLAYLIST_NOT_LOADED", String.join(",", handle(manager, "LOAD", load)));
            // With no file present, the load is refused and the status is NOT_FOUND.
            assertEquals(PlaylistStatus.NOT_FOUND, callStatic(manager, 4, (ContextWrapper) app));

            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
            builder.key = "old";
            new Playlist.PlaylistLoader(builder.build()).save(app, file);
            File saved = app.getFileStreamPath(file);
            // Backdating the file two days, beyond the one-day limit, makes the next load report
            // STALE.
            assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
            assertEquals("PLAYLIST_NOT_LOADED", String.join(",", handle(manager, "LOAD", load)));
            assertEquals(PlaylistStatus.STALE, callStatic(manager, 4, (ContextWrapper) app));

            // A file that holds no playlist is an error, not a load that goes on.
            Files.write(saved.toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
            // Content that is not a playlist is refused with ERROR_LOADING rather than loaded.
            assertEquals("PLAYLIST_NOT_LOADED", String.join(",", handle(manager, "LOAD", load)));
            assertEquals(PlaylistStatus.ERROR_LOADING, callStatic(manager, 4, (ContextWrapper) app));
        }
    }

    @Test
    public void anExpandableListIsExpandedFromItsPlaylistFileInOrder() {
        // The Audio39449 lists count as expandable and the Audio65946 lists do not.
        assertTrue(Playlist.isExpandable(app, R.array.Audio39449_track_types, R.array.Audio39449_track_files));
        assertTrue(!Playlist.isExpandable(app, R.array.Audio65946_track_types, R.array.Audio65946_track_files));
        Playlist playlist = new Playlist.PlaylistExpander(app).withResources(app, R.array.Audio67751_track_files,
                R.array.Audio67751_track_titles, R.array.Audio67751_track_descriptions, R.array.Audio67751_track_types).build();
        String[] titles = new String[playlist.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = playlist.itemAt(i).title;
        }
        // Titles come out in file order, with the live entry last as a live stream.
        assertEquals("Tone E,Tone A,Live radio", String.join(",", titles));
        assertTrue(playlist.itemAt(0).isAsset());
        assertTrue(playlist.itemAt(2).stream.isLive());
    }
}
