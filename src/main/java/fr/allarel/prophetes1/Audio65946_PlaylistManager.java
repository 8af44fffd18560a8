/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reports each outcome by
 * broadcast, and stores the latest status name in private shared preferences so that other
 * components can query it through the static helpers. onHandleIntent handles LOAD, EXPAND and
 * SAVE. LOAD opens a file through a PlaylistLoader and checks the file's age, EXPAND rebuilds the
 * current playlist's tracks from four string-array resources through a PlaylistExpander, and SAVE
 * writes through a new loader. The resulting playlist goes into a static field shared by every
 * instance, so EXPAND and SAVE act on whatever LOAD, EXPAND or setCurrentPlaylist stored last.
 * CANCEL is handled on the main thread in onStartCommand, and the worker checks the cancel state
 * after each step.
 */
package fr.allarel.prophetes1;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio65946_PlaylistManager extends IntentService {
    /**
     * Private preferences file in which setStatus stores the latest status name under
     * PREFS_KEY_STATUS and readStatus reads it back.
     */
    private static final String PREFS_NAME = "fr.allarel.prophetes1.Audio65946.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * CANCEL is acted on in onStartCommand; LOAD, EXPAND and SAVE are acted on in onHandleIntent.
     */
    private static final String ACTION_LOAD = "fr.allarel.prophetes1.Audio65946.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "fr.allarel.prophetes1.Audio65946.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "fr.allarel.prophetes1.Audio65946.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "fr.allarel.prophetes1.Audio65946.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast this service sends carries CATEGORY_DEFAULT.
     */
    private static final String ACTION_PLAYLIST_LOADED_BROADCAST =
        "fr.allarel.prophetes1.Audio65946.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST =
        "fr.allarel.prophetes1.Audio65946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST =
        "fr.allarel.prophetes1.Audio65946.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED_BROADCAST =
        "fr.allarel.prophetes1.Audio65946.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR_BROADCAST =
        "fr.allarel.prophetes1.Audio65946.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "fr.allarel.prophetes1.PlaylistManager.extra.FILENAME";
    /**
     * Holds a PlaylistStatus constant's name, never the constant itself.
     */
    private static final String EXTRA_STATUS = "fr.allarel.prophetes1.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "fr.allarel.prophetes1.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "fr.allarel.prophetes1.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "fr.allarel.prophetes1.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "fr.allarel.prophetes1.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "fr.allarel.prophetes1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "fr.allarel.prophetes1.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the file-name extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "fr.allarel.prophetes1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audio65946_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio65946_PlaylistManager");
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, so a cancel can reach a load
        // or expansion that the worker thread is still running. The CANCEL intent is still passed
        // to super below, so it is also queued for onHandleIntent, which ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag stays set for the rest of this instance's life, so any later LOAD or
                // EXPAND that this instance handles ends in a cancelled status.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns UNKNOWN when the key has never been written. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREFS_KEY_STATUS)) {
                final String statusName = sharedPreferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A loader that is running while the status is SAVING is left alone, so a save in progress
        // is not cancelled; a load or other use of the loader is cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
            && (playlistLoader.isReading() || playlistLoader.isWriting())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread, one intent at a time, in arrival
        // order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is stored before the work starts, so isLoading already reports true
                // while the file is being read.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age: one day
                final long maxFileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist loadedPlaylist = null;
                // A missing or empty file name skips loading and ends in ERROR_LOADING. The error
                // broadcast then carries no file name when the extra was null.
                if ((fileName != null) && !"".equals(fileName)) {
                    loadedPlaylist = loadPlaylist(fileName, maxFileAge);
                    // playlistExpander may be left over from an earlier EXPAND, so a cancelled
                    // expansion also makes this load report CANCELLED_LOADING.
                    if (cancelled
                        || ((playlistLoader != null) && playlistLoader.isCancelled())
                        || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // On success loadPlaylist has already set FRESH. On failure it has set
                        // NOT_FOUND, STALE or ERROR_LOADING, or left LOADING, and the not-loaded
                        // broadcast carries that status.
                        if (loadedPlaylist != null) {
                            final Intent message = new Intent();
                            message.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
                            message.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success, so a failed load
                            // keeps the previous one.
                            currentPlaylist = loadedPlaylist;
                            message.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(message);
                        } else {
                            final Intent message = new Intent();
                            message.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                            message.addCategory(Intent.CATEGORY_DEFAULT);
                            message.putExtra(EXTRA_STATUS, status.name());
                            message.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(message);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlistToBeExpanded = currentPlaylist;
                if (playlistToBeExpanded != null) {
                    // Kept so that both error broadcasts below name the playlist that was to be
                    // expanded.
                    final String previousPlaylistId = playlistToBeExpanded.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null file name passes this test, because "".equals(null) is false. The
                    // save flag is then read, and the later save fails with ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    final Playlist expandedPlaylist;
                    if (cancelled) {
                        expandedPlaylist = null;
                    } else {
                        expandedPlaylist = expandPlaylist(playlistToBeExpanded,
                            filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    // Cancellation is checked before the null result, so a cancelled expansion
                    // reports CANCELLED_EXPANDING even when expandPlaylist returned null.
                    if (cancelled || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousPlaylistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, previousPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        final Intent message = new Intent();
                        message.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        message.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(message);
                        // Saving happens after the expanded broadcast, so the status then moves on
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing file name makes savePlaylist end in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Only a successful write returns early. Every other path, including an invalid argument or an
     * IOException, falls through to ERROR_SAVING and an error broadcast naming the file. The new
     * loader replaces the field, so onDestroy and a cancel see this one.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                final Intent message = new Intent();
                message.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
                message.addCategory(Intent.CATEGORY_DEFAULT);
                message.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(message);
                return;
            } catch (IOException e) {
                // After the trace is printed, control falls through to the error status below.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Returns null unless the file was read, is not cancelled or failed, and passes the age check.
     * A cancelled read leaves the status unchanged; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxFileAge) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        try {
            // The current time is taken before the file is opened, so time spent reading does not
            // count toward the file's age.
            final long now = System.currentTimeMillis();
            playlistLoader.open(this, fileName);
            if (playlistLoader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            } else if (!playlistLoader.isCancelled()) {
                final long age = now - playlistLoader.lastModifiedMillis;
                // Example: with the default maximum of 86400000 ms, a file last modified 25 hours
                // ago has an age of 90000000 ms, which is over the limit, so the status is STALE.
                // A negative age, meaning a modification time in the future, is also stale.
                if ((maxFileAge > 0) && ((age < 0) || (age > maxFileAge))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = playlistLoader.createPlaylist(Audio65946_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (FileNotFoundException e) {
            // This must come before the IOException handler, because FileNotFoundException is a
            // subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * The result keeps the source playlist's id, title, description, copyright, author and link. Its
     * tracks come from the four resource arrays.
     */
    private Playlist expandPlaylist(final Playlist playlist,
        final int filesFromRes, final int titlesFromRes, final int descriptionsFromRes, int trackTypesResId) {
        Playlist expandedPlaylist = null;
        if (playlist != null) {
            final Resources resources = getResources();
            if (resources != null) {
                // The expander is stored in the field before the arrays are read, so a cancel from
                // onStartCommand or onDestroy reaches it.
                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                final String[] files = resources.getStringArray(filesFromRes);
                final String[] titles = resources.getStringArray(titlesFromRes);
                final String[] descriptions = resources.getStringArray(descriptionsFromRes);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                playlistExpander.description = playlist.description;
                playlistExpander.copyright = playlist.copyright;
                playlistExpander.author = playlist.author;
                playlistExpander.link = playlist.link;
                expandedPlaylist = playlistExpander
                    .addTracks(files, titles, descriptions, trackTypes)
                    .build();
            }
        }
        return expandedPlaylist;
    }

    /**
     * The status extra is read from the field at call time, so each caller sets the status before
     * calling this. The file name and id extras are added only when they are non-null.
     */
    private void broadcastError(String fileName, String previousPlaylistId) {
        final Intent message = new Intent();
        message.setAction(ACTION_ERROR_BROADCAST);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            message.putExtra(EXTRA_FILENAME, fileName);
        }
        if (previousPlaylistId != null) {
            message.putExtra(EXTRA_PLAYLIST_ID, previousPlaylistId);
        }
        sendBroadcast(message);
    }

    /**
     * commit writes synchronously, so a static reader called right after this sees the new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING counts as loading too.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving too.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the current Playlist.
     */
    static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
        // The field is static, so the next EXPAND or SAVE on any instance uses this playlist.
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Returns the currently loaded Playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The currently loaded Playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Current playlist status and errors.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * A PlaylistLoader object for loading and saving the playlist.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * A PlaylistExpander object for expanding the Playlist object.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
     * the write visible across the two threads.
     */
    private volatile boolean cancelled;
}
