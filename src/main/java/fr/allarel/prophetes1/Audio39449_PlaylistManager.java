/*
 * IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome by broadcast. onHandleIntent dispatches on the LOAD, EXPAND and SAVE actions.
 * loadPlaylist and savePlaylist go through a Playlist.PlaylistLoader, and EXPAND builds a new
 * playlist from four string-array resources with a Playlist.PlaylistExpander. The result lives in
 * the static currentPlaylist, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist call.
 * Each step writes a PlaylistStatus to a field and to shared preferences, where the static
 * isLoading, isSaving and isExpanding checks read it. CANCEL is caught in onStartCommand on the
 * main thread and flags the running loader and expander.
 */
package fr.allarel.prophetes1;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio39449_PlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives the service instance, which an IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these fields on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set only by a CANCEL intent and never reset. Once set, later LOAD and EXPAND intents handled
     * by this instance end as cancelled, while SAVE does not check it.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio39449_PlaylistManager() {
        super("Audio39449_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns a playlist only when the file opens without failure or cancel and is fresh enough.
     * Otherwise it returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        this.playlistStore = new Playlist.PlaylistLoader();
        try {
            long now = System.currentTimeMillis();
            this.playlistStore.open(this, fileName);
            // A cancelled open returns null and leaves the status as it was (LOADING when
            // called from onHandleIntent); a failed one sets ERROR_LOADING.
            if (this.playlistStore.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            } else if (!this.playlistStore.isCancelled()) {
                // Example: with the default max age of 86400000 ms (24 hours), a file modified 2
                // hours ago is FRESH and one modified 30 hours ago is STALE. A file dated in the
                // future gives a negative age and counts as STALE. A max age of zero or less turns
                // the check off.
                long fileAge = now - this.playlistStore.lastModifiedMillis;
                if ((maxAgeMilliSecs <= 0L) || ((fileAge >= 0L) && (fileAge <= maxAgeMilliSecs))) {
                    playlist = this.playlistStore.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any context without a
     * service instance. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("fr.allarel.prophetes1.Audio39449.PlaylistManager", MODE_PRIVATE);
        return ((prefs != null) && (prefs.contains("STATUS"))) ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : status;
    }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name goes straight to ERROR_SAVING and an error
        // broadcast, as does an IOException. Only success returns early.
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader, so a CANCEL arriving now targets this save.
            this.playlistStore = new Playlist.PlaylistLoader(playlist);
            try {
                this.playlistStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                Intent savedIntent = new Intent();
                savedIntent.setAction("fr.allarel.prophetes1.Audio39449.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory("android.intent.category.DEFAULT");
                savedIntent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows
     * and receivers calling readStatus see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("fr.allarel.prophetes1.Audio39449.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status field, which tells receivers which failure
     * happened. The file name and id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("fr.allarel.prophetes1.Audio39449.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            errorIntent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() { super.onCreate(); }

    @Override
    public void onDestroy() {
        // A read or write still in progress is flagged cancelled unless the status is SAVING, so a
        // save is left to finish. An expander that is pending or running is cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null)
                && ((this.playlistStore.isReading()) || (this.playlistStore.isWriting()))) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.playlistBuilder != null) && ((this.playlistBuilder.isPending()) || (this.playlistBuilder.isRunning()))) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("fr.allarel.prophetes1.Audio39449.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the file name is checked, so a missing name still
                // passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra("fr.allarel.prophetes1.PlaylistManager.extra.FILENAME");
                long maxPlaylistAgeMillisecs = intent.getLongExtra("fr.allarel.prophetes1.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if ((playlistFileName != null) && (!"".equals(playlistFileName))) {
                    Playlist playlist = loadPlaylist(playlistFileName, maxPlaylistAgeMillisecs);
                    // A cancel is detected three ways: the service flag, the loader's state, or an
                    // expander left over from an earlier EXPAND in this instance.
                    if ((this.cancelled) || ((this.playlistStore != null) && (this.playlistStore.isCancelled())) ||
                            ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("fr.allarel.prophetes1.Audio39449.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is set before the broadcast, so receivers calling
                            // getCurrentPlaylist see the loaded playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.FILENAME", playlistFileName);
                            sendBroadcast(loadedIntent);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("fr.allarel.prophetes1.Audio39449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The STATUS extra carries the reason loadPlaylist recorded, such as
                            // NOT_FOUND or STALE.
                            notLoadedIntent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.FILENAME", playlistFileName);
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if ("fr.allarel.prophetes1.Audio39449.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // The four array ids default to 0 when missing, and all four are passed to
                    // getStringArray, so the sender must supply each of them.
                    int filesArrayResId = intent.getIntExtra("fr.allarel.prophetes1.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayResId = intent.getIntExtra("fr.allarel.prophetes1.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayResId = intent.getIntExtra(
                            "fr.allarel.prophetes1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesArrayResId = intent.getIntExtra("fr.allarel.prophetes1.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("fr.allarel.prophetes1.PlaylistManager.extra.FILENAME");
                    // A null file name passes this test, because only the empty string is
                    // excluded. savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra(
                            "fr.allarel.prophetes1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (this.cancelled) {
                        newPlaylist = null;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            this.playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            String[] files = res.getStringArray(filesArrayResId);
                            String[] titles = res.getStringArray(titlesArrayResId);
                            String[] descriptions = res.getStringArray(descriptionsArrayResId);
                            String[] types = res.getStringArray(typesArrayResId);

                            Playlist.PlaylistExpander builder = this.playlistBuilder;
                            builder.description = playlist.description;
                            builder.copyright = playlist.copyright;
                            builder.author = playlist.author;
                            builder.link = playlist.link;
                            newPlaylist = builder
                                    .addTracks(files, titles, descriptions, types)
                                    .build();
                        }
                    }
                    // A cancel before or during the build wins even if a playlist was produced.
                    if ((!this.cancelled) && ((this.playlistBuilder == null) || (!this.playlistBuilder.isCancelled()))) {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("fr.allarel.prophetes1.Audio39449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = newPlaylist;
                            expandedIntent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            sendBroadcast(expandedIntent);
                            // The save runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVING and ends at SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("fr.allarel.prophetes1.Audio39449.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if it is null, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("fr.allarel.prophetes1.PlaylistManager.extra.FILENAME"));
            } else if ("fr.allarel.prophetes1.Audio39449.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while an earlier intent is still in onHandleIntent. The intent is still passed to
        // super afterwards, and onHandleIntent ignores it.
        if ((intent != null) && ("fr.allarel.prophetes1.Audio39449.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }
            // stopSelf without a start id asks the whole service to stop, even if other intents
            // are still queued.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
