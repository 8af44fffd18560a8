package fr.allarel.prophetes1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass which manages Audio77650 playlists.
 *
 */
public class Audio77650_PlaylistManager extends IntentService {
    /**
     * The single playlist that can be managed by Audio77650.
     */
    private static Playlist currentPlaylist;

    /**
     * Reads playlist data from a file and writes playlists to a file.
     */
    private volatile Playlist.PlaylistLoader storage;

    /**
     * Expands a playlist with the track data read from resource arrays.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Whether loading or expanding was cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The current status of the Audio77650 playlist manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio77650_PlaylistManager() {
        // The name identifies the worker thread.
        super(Audio77650_PlaylistManager.class.getSimpleName());
    }

    /**
     * Gets the single playlist that can be managed by Audio77650.
     * @return the Audio77650 playlist
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads a playlist from a file.
     * @param fileName the name of the file from which the playlist will be loaded
     * @param maxAgeMilliSecs the maximum duration between the last modification of the playlist
     *                        and the current device date
     * @return the playlist loaded from the file
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        try {
            // The current time is taken before the read, so the time spent reading does not
            // add to the file's age.
            long nowMilliSecs = System.currentTimeMillis();
            storage.open(this, fileName);
            // A cancelled read returns null without changing the status; a failed one sets
            // ERROR_LOADING.
            if (storage.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            else if (!storage.isCancelled()) {
                long ageMilliSecs = nowMilliSecs - storage.lastModifiedMillis;
                // A maximum age of zero or less turns the age check off. Otherwise a negative
                // age (a modification time later than now) counts as stale, and an age equal
                // to the maximum still counts as fresh. For example, with the default one-day
                // limit, a file written an hour ago (3600000 ms) is fresh, and one written 25
                // hours ago (90000000 ms) is stale.
                if ((maxAgeMilliSecs <= 0) || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {
                    playlist = storage.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
                else {
                    // A stale file is not converted, so the caller sees null and broadcasts
                    // PLAYLIST_NOT_LOADED with status STALE.
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Gets the latest status of the Audio77650 playlist manager.
     * @return the latest status of the Audio77650 playlist manager
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus status = defaultStatus;
        final SharedPreferences sharedPref =
                context.getSharedPreferences("fr.allarel.prophetes1.Audio77650.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((sharedPref != null) &&
                (sharedPref.contains("STATUS"))) {
            // valueOf throws if the stored name is no longer a PlaylistStatus constant, so
            // constant names must stay stable across releases.
            status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", defaultStatus.name()));
        }
        return status;
    }

    /**
     * Sets the single playlist that can be managed by Audio77650.
     * @param playlist the Audio77650 playlist
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file.
     * @param playlist the playlist to save
     * @param fileName the name of the file to which the playlist will be saved
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name fails the save before any file is touched. The
        // error broadcast then carries no playlist id.
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            try {
                storage.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();
                // PLAYLIST_SAVED is sent only after the write has completed without an
                // exception.
                i.setAction("fr.allarel.prophetes1.Audio77650.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(i);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Updates the status of the Audio77650 playlist manager and saves it into the preferences.
     * @param status the new status of the Audio77650 playlist manager
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPref =
                this.getSharedPreferences("fr.allarel.prophetes1.Audio77650.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so getStatus called from another component sees the
                // new status as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Immediately broadcasts an error returned by the Audio77650 playlist manager.
     * @param fileName the name of the file for which the error was detected
     * @param playlistId the identifier of the playlist for which the error was detected
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction("fr.allarel.prophetes1.Audio77650.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so every caller sets the status before broadcasting an
        // error.
        i.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            i.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            i.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i);
    }

    /**
     * Whether the Audio77650 playlist manager is expanding.
     * @param context the current context
     * @return true if the Audio77650 playlist manager is currently expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether the Audio77650 playlist manager is not ready.
     * @param context the current context
     * @return true if the Audio77650 playlist manager is not ready, false otherwise
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Expanding counts as not ready, as well as loading.
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Whether the Audio77650 playlist manager is saving.
     * @param context the current context
     * @return true if the Audio77650 playlist manager is currently saving, false otherwise
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Expanding also counts as saving, because an expansion can end in a save.
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Force cancel the task if still working on the loader
        if ((status != PlaylistStatus.SAVING) &&
                (storage != null) &&
                ((storage.isReading()) ||
                        (storage.isWriting())) ) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Force cancel the task if still working on the expanding
        if ((expander != null) &&
                ((expander.isPending()) ||
                        (expander.isRunning())) ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("fr.allarel.prophetes1.Audio77650.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("fr.allarel.prophetes1.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 × 60 × 60 × 1000, or one
                // day.
                final long maxAgeMilliSecs = intent.getLongExtra("fr.allarel.prophetes1.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                if ((fileName == null) ||
                        ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
                    if ((cancelled) ||
                            ((storage != null) && (storage.isCancelled())) ||
                            ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist == null) {
                        Intent i = new Intent();
                        i.setAction("fr.allarel.prophetes1.Audio77650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(i);
                    }
                    else {
                        Intent i = new Intent();
                        i.setAction("fr.allarel.prophetes1.Audio77650.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only when a load succeeds.
                        currentPlaylist = playlist;
                        i.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(i);
                    }
                }
            } else if ("fr.allarel.prophetes1.Audio77650.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This snapshot keeps the expansion on one playlist even if setPlaylist replaces
                // the shared one meanwhile.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    Playlist playlist = null;
                    // A missing resource id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an invalid id.
                    final int filesArrayResId = intent.getIntExtra("fr.allarel.prophetes1.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayResId = intent.getIntExtra("fr.allarel.prophetes1.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayResId = intent.getIntExtra("fr.allarel.prophetes1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesArrayResId = intent.getIntExtra("fr.allarel.prophetes1.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("fr.allarel.prophetes1.PlaylistManager.extra.FILENAME");
                    // An empty file name disables saving. A null name with the flag set reaches
                    // savePlaylist and ends in ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(fileName)) &&
                                    intent.getBooleanExtra("fr.allarel.prophetes1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // This flag is only ever set to true, so once set it stays true for this
                    // service instance, and nothing is built.
                    if (!cancelled) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            expander =
                                    new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            String[] playlistFiles = res.getStringArray(filesArrayResId);
                            String[] playlistTitles = res.getStringArray(titlesArrayResId);
                            String[] playlistDescriptions = res.getStringArray(descriptionsArrayResId);
                            String[] playlistTrackTypes = res.getStringArray(trackTypesArrayResId);
                            // The expander is built from the id and title only, so the
                            // remaining metadata is copied over from the old playlist.
                            expander.description = oldPlaylist.description;
                            expander.copyright = oldPlaylist.copyright;
                            expander.author = oldPlaylist.author;
                            expander.link = oldPlaylist.link;
                            playlist = expander.addTracks(
                                    playlistFiles, playlistTitles, playlistDescriptions,
                                    playlistTrackTypes
                            ).build();
                        }
                    }
                    // Cancellation is checked before the null result, so a cancelled expansion
                    // reports CANCELLED_EXPANDING instead of ERROR_EXPANDING.
                    if (cancelled || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                    else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                    else {
                        // EXPANDED is set and broadcast before the optional save, which then moves
                        // the status on to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent i = new Intent();
                        i.setAction("fr.allarel.prophetes1.Audio77650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(i);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("fr.allarel.prophetes1.Audio77650.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist has been loaded or expanded yet, this save fails with
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("fr.allarel.prophetes1.PlaylistManager.extra.FILENAME"));
            } else if ("fr.allarel.prophetes1.Audio77650.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) &&
            ("fr.allarel.prophetes1.Audio77650.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or expander still
            // pending or running.
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
