/*
 * Keeps a per-URI record of cached audio files inside an Android service and coordinates three
 * helper services through intents: FileDownloader fetches a file, AudioCacheSaver writes the
 * record to a named file, and AudioCacheLoader reads one back. Requests arrive as onStartCommand
 * actions or as direct calls from bound clients, and each one starts a helper service. An inner
 * receiver registered in onCreate then matches the helper's reply against a URI in the store or
 * against the file name being saved or loaded, updates the record and sends an AudioCache
 * broadcast. Shared fields hold the current record file name, the names of any save or load in
 * flight, and a pending name that is loaded only after the current record has been saved. State
 * changes that the store reports to its listener are sent out as STATUS_CHANGE broadcasts and
 * passed on to one optional outside listener.
 */
package fr.allarel.prophetes1;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Every AudioCacheStore method except setListener hands off to the store field and returns an
 * empty or neutral value when the store is null, which it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheStore
{
    /**
     * Turns FileDownloader progress broadcasts into store updates and AudioCache broadcasts. URIs
     * that are not already in the store are ignored, so these replies never add entries.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction ();

            // FileDownloader reports that the transfer has begun. Until then, download() has left
            // the item QUEUED.
            if ("fr.allarel.prophetes1.FileDownloader.broadcast.DOWNLOADING".equals (action))
            {
                String fromUri = intent.getStringExtra ("fr.allarel.prophetes1.extra.FROM_URI");

                if (fromUri != null && fromUri.length () > 0)
                {
                    // The contains check comes before any write, so a reply for an entry that a
                    // cache load has since replaced changes nothing.
                    if (store.contains (fromUri))
                    {
                        String toPath = intent.getStringExtra ("fr.allarel.prophetes1.extra.TO_PATH");

                        // The listener attached to the store sends a STATUS_CHANGE broadcast for
                        // this change. The DOWNLOADING broadcast below also carries the target
                        // path.
                        store.setState (fromUri, CacheItem.CacheState.DOWNLOADING);

                        Intent newIntent = new Intent();
                        newIntent.setAction ("fr.allarel.prophetes1.AudioCache.broadcast.DOWNLOADING");
                        newIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra ("fr.allarel.prophetes1.extra.FROM_URI", fromUri);
                        newIntent.putExtra ("fr.allarel.prophetes1.extra.TO_PATH", toPath);

                        sendBroadcast (newIntent);
                    }
                }
            }
            else if ("fr.allarel.prophetes1.FileDownloader.broadcast.DOWNLOADED".equals (action))
            {
                String fromUri = intent.getStringExtra ("fr.allarel.prophetes1.extra.FROM_URI");

                if (fromUri != null && fromUri.length () > 0)
                {
                    if (store.contains (fromUri))
                    {
                        String toPath = intent.getStringExtra ("fr.allarel.prophetes1.extra.TO_PATH");
                        // Completion is set before the state change, so anything that reacts to
                        // DOWNLOADED already finds the item complete.
                        store.setCompleted (fromUri, true);
                        store.setState (fromUri, CacheItem.CacheState.DOWNLOADED);

                        // The autoplay flag is the one that download() gave the downloader. It is
                        // carried through unchanged so whoever receives DOWNLOADED knows whether
                        // to start playback.
                        boolean autoplay = intent.getBooleanExtra ("fr.allarel.prophetes1.extra.AUTOPLAY", false);

                        Intent newIntent = new Intent();
                        newIntent.setAction ("fr.allarel.prophetes1.AudioCache.broadcast.DOWNLOADED");
                        newIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra ("fr.allarel.prophetes1.extra.FROM_URI", fromUri);
                        newIntent.putExtra ("fr.allarel.prophetes1.extra.TO_PATH", toPath);
                        newIntent.putExtra ("fr.allarel.prophetes1.extra.AUTOPLAY", autoplay);

                        sendBroadcast (newIntent);
                    }
                }
            }
            else if ("fr.allarel.prophetes1.FileDownloader.broadcast.CANCELLED".equals (action))
            {
                String fromUri = intent.getStringExtra ("fr.allarel.prophetes1.extra.FROM_URI");

                if (fromUri != null && fromUri.length () > 0)
                {
                    if (store.contains (fromUri))
                    {
                        // Cancellation only updates the state. No AudioCache broadcast is sent
                        // here apart from the status change the store listener produces.
                        store.setState (fromUri, CacheItem.CacheState.CANCELLED);
                    }
                }
            }
            else if ("fr.allarel.prophetes1.FileDownloader.broadcast.ERROR".equals (action))
            {
                String fromUri = intent.getStringExtra ("fr.allarel.prophetes1.extra.FROM_URI");

                if (fromUri != null && fromUri.length () > 0)
                {
                    if (store.contains (fromUri))
                    {
                        store.setState (fromUri, CacheItem.CacheState.ERROR);

                        String message = intent.getStringExtra ("fr.allarel.prophetes1.extra.ERROR_MESSAGE");

                        // A non-empty error message from the downloader is passed on. With no
                        // message, the generic error broadcast goes out with an empty FILE extra.
                        if (message != null && message.length () > 0)
                        {
                            Intent newIntent = new Intent ();
                            newIntent.setAction ("fr.allarel.prophetes1.AudioCache.broadcast.ERROR");
                            newIntent.addCategory (Intent.CATEGORY_DEFAULT);
                            newIntent.putExtra ("fr.allarel.prophetes1.extra.FILE", message);

                            sendBroadcast (newIntent);
                        }
                        else
                        {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the outcome of a save started by saveCache. A reply counts only when its file name
     * equals savingFileName, so replies for other names are dropped. Saved, cancelled and error
     * replies all end the save and then start any pending load, so a file switch goes ahead even
     * when the save fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction ();

            if ("fr.allarel.prophetes1.AudioCacheSaver.broadcast.SAVED".equals (action))
            {
                String cacheFileName = intent.getStringExtra ("fr.allarel.prophetes1.extra.FILENAME");

                // Comparing against the in-flight name also makes a second reply for the same save
                // do nothing, because savingFileName is cleared on the first one.
                if (cacheFileName != null && cacheFileName.equals (savingFileName))
                {
                    Intent newIntent = new Intent();
                    newIntent.setAction ("fr.allarel.prophetes1.AudioCache.broadcast.SAVED");
                    newIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra ("fr.allarel.prophetes1.extra.FILENAME", cacheFileName);

                    sendBroadcast(newIntent);

                    saving = false;
                    // Clearing the name lets saveCache accept the same file again, since it
                    // refuses a name equal to savingFileName.
                    savingFileName = "";

                    // Example: with "a" current, switchCacheFile("b") sets pending to "b" and
                    // saves "a". When the SAVED reply for "a" arrives, this branch calls
                    // loadCache("b"), which already clears the pending name when it matches. The
                    // assignment after it clears the name in every case.
                    if (pendingCacheFile != null && pendingCacheFile.length () > 0)
                    {
                        loadCache(pendingCacheFile);
                        pendingCacheFile = "";
                    }
                }
            }
            else if ("fr.allarel.prophetes1.AudioCacheSaver.broadcast.CANCELLED".equals (action))
            {
                String cacheFileName = intent.getStringExtra ("fr.allarel.prophetes1.extra.FILENAME");

                if (cacheFileName != null && cacheFileName.equals (savingFileName))
                {
                    broadcastCancelled(cacheFileName);

                    saving = false;
                    savingFileName = "";

                    if (pendingCacheFile != null && pendingCacheFile.length () > 0)
                    {
                        loadCache(pendingCacheFile);
                        pendingCacheFile = "";
                    }
                }
            }
            else if ("fr.allarel.prophetes1.AudioCacheSaver.broadcast.ERROR".equals (action))
            {
                String cacheFileName = intent.getStringExtra ("fr.allarel.prophetes1.extra.FILENAME");

                if (cacheFileName != null && cacheFileName.equals (savingFileName))
                {
                    broadcastError ();

                    saving = false;
                    savingFileName = "";

                    if (pendingCacheFile != null && pendingCacheFile.length () > 0)
                    {
                        loadCache(pendingCacheFile);
                        pendingCacheFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the outcome of a load started by loadCache, matched by file name against
     * loadingFileName. Only a LOADED reply changes the current record file and the store.
     * Cancelled and error replies just end the load and leave the previous store in place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction ();

            if ("fr.allarel.prophetes1.AudioCacheLoader.broadcast.LOADED".equals (action))
            {
                String cacheFileName = intent.getStringExtra ("fr.allarel.prophetes1.extra.FILENAME");

                if (cacheFileName != null && cacheFileName.equals (loadingFileName))
                {
                    // The local variable shadows the field of the same name, so the outer instance
                    // is named explicitly. This becomes the file that onDestroy and the next
                    // switch will save to.
                    AudioCacheService.this.cacheFileName = cacheFileName;
                    // The whole store is swapped for the loaded one, and entries held before the
                    // load are dropped.
                    store = (AudioCacheMap) intent.getParcelableExtra ("fr.allarel.prophetes1.extra.AUDIO_CACHE");

                    // A pending switch to this same file is now done, so the pending name is
                    // cleared.
                    if (cacheFileName.equals (pendingCacheFile))
                    {
                        pendingCacheFile = "";
                    }

                    // The new store object has no listener yet. Without this forwarding listener,
                    // status changes would produce neither broadcasts nor outside listener calls.
                    // The wiring is the same as in onCreate.
                    store.setListener(new CacheStatusListener()
                    {
                        @Override
                        public final void onStatusChanged(String fromUri, CacheItem.CacheState state)
                        {
                            broadcastStatus(fromUri, state);

                            if (listener != null) {
                                listener.onStatusChanged(fromUri, state);
                            }
                        }
                    });

                    Intent newIntent = new Intent();
                    newIntent.setAction ("fr.allarel.prophetes1.AudioCache.broadcast.LOADED");
                    newIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra ("fr.allarel.prophetes1.extra.FILENAME", cacheFileName);

                    sendBroadcast (newIntent);

                    // The load flags are cleared only after the LOADED broadcast has gone out.
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("fr.allarel.prophetes1.AudioCacheLoader.broadcast.CANCELLED".equals (action))
            {
                String cacheFileName = intent.getStringExtra ("fr.allarel.prophetes1.extra.FILENAME");

                if (cacheFileName != null && cacheFileName.equals (loadingFileName))
                {
                    broadcastCancelled(cacheFileName);

                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("fr.allarel.prophetes1.AudioCacheLoader.broadcast.ERROR".equals (action))
            {
                String cacheFileName = intent.getStringExtra ("fr.allarel.prophetes1.extra.FILENAME");

                if (cacheFileName != null && cacheFileName.equals (loadingFileName))
                {
                    broadcastError ();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Name of the record file last loaded successfully. It stays empty until then, and because
     * saveCache skips empty names, onDestroy saves nothing in that case.
     */
    private String cacheFileName = "";

    /**
     * File that switchCacheFile wants loaded once the current save finishes. An empty value means
     * nothing is waiting.
     */
    private String pendingCacheFile = "";

    /**
     * Set to a new map when the service is built, replaced whenever a load succeeds, and set to
     * null in onDestroy. Every use in this class checks it for null first.
     */
    private AudioCacheStore store = new AudioCacheMap();

    /**
     * Outside listener, called after the STATUS_CHANGE broadcast for each reported change.
     */
    private CacheStatusListener listener;

    private boolean saving;
    /**
     * Name of the save in flight, or empty. saveCache will not start a second save with the same
     * name while this one is set.
     */
    private String savingFileName;

    private boolean loading;
    /**
     * Name of the load in flight, or empty. The loader receiver ignores replies for any other
     * name, and loadCache will not restart the same name while it is set.
     */
    private String loadingFileName;

    /**
     * These stay null until onCreate registers them and go back to null in onDestroy, so each
     * receiver is registered only once per service life.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Sends each action to the matching method. START and SET_ITEM do nothing beyond making sure
     * the service is running. START_NOT_STICKY means the system does not recreate the service with
     * a null intent after killing it.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals ("fr.allarel.prophetes1.AudioCache.action.START"))
        {

        }
        else if (action.equals ("fr.allarel.prophetes1.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra ("fr.allarel.prophetes1.extra.FILENAME");

            if (filename == null || filename.length () == 0)
            {
                // Save and load use the same default name, so an unnamed save can later be loaded
                // the same way.
                filename = "fr.allarel.prophetes1_cache.dat";
            }

            saveCache(filename);

        }
        else if (action.equals ("fr.allarel.prophetes1.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra ("fr.allarel.prophetes1.extra.FILENAME");

            if (filename == null || filename.length () == 0)
            {
                filename = "fr.allarel.prophetes1_cache.dat";
            }

            loadCache(filename);
        }
        else if (action.equals ("fr.allarel.prophetes1.AudioCache.action.SET_ITEM"))
        {

        }
        else if (action.equals ("fr.allarel.prophetes1.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra ("fr.allarel.prophetes1.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra ("fr.allarel.prophetes1.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra ("fr.allarel.prophetes1.extra.AUTOPLAY", false);

            // The boolean result of download() is discarded here. Callers learn the outcome from
            // broadcasts.
            download(fromUri, overwrite, autoplay);
        }
        else if (action.equals ("fr.allarel.prophetes1.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra ("fr.allarel.prophetes1.extra.FROM_URI");

            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder that holds this service, so bound clients can call
        // its public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind, rather than onBind again, when clients
        // come back after all have unbound.
        return true;
    }

    @Override
    public void onCreate()
    {
        // The cached files go to a folder of the app's private cache directory.
        AudioCacheMap.directory = AudioCacheMap.directoryIn (this).getPath ();

        // A fresh map replaces a null store or the shared EMPTY instance, so the listener below is
        // never attached to that shared object.
        if (store == null || store == AudioCacheMap.EMPTY)
        {
            store = new AudioCacheMap();
        }

        // Each status change reported by the store is broadcast first and then passed to the
        // outside listener, if one is set.
        store.setListener(new CacheStatusListener()
        {
            @Override
            public final void onStatusChanged(String fromUri, CacheItem.CacheState state)
            {
                broadcastStatus(fromUri, state);

                if (listener != null) {
                    listener.onStatusChanged(fromUri, state);
                }
            }
        });

        // All three filters require CATEGORY_DEFAULT, and only intents that carry that category
        // match.
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderIntentFilter = new IntentFilter ();
            downloaderIntentFilter.addAction ("fr.allarel.prophetes1.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction ("fr.allarel.prophetes1.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction ("fr.allarel.prophetes1.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction ("fr.allarel.prophetes1.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory (Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            registerPrivateReceiver(downloaderReceiver, downloaderIntentFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter saverIntentFilter = new IntentFilter ();
            saverIntentFilter.addAction ("fr.allarel.prophetes1.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction ("fr.allarel.prophetes1.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction ("fr.allarel.prophetes1.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory (Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            registerPrivateReceiver (saverReceiver, saverIntentFilter);

            // The save flags start cleared so the first saveCache call is not mistaken for a
            // duplicate.
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderIntentFilter = new IntentFilter ();
            loaderIntentFilter.addAction ("fr.allarel.prophetes1.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction ("fr.allarel.prophetes1.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction ("fr.allarel.prophetes1.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory (Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            registerPrivateReceiver (loaderReceiver, loaderIntentFilter);

            loading = false;
            loadingFileName = "";
        }
    }

    /**
     * Receivers are unregistered first, and the save flags are cleared before the final saveCache.
     * Because savingFileName is emptied, the duplicate-name check cannot block this last save. Its
     * reply arrives after the saver receiver is gone, so no AudioCache SAVED broadcast follows it.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            unregisterReceiver (downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            unregisterReceiver (saverReceiver);
            saverReceiver = null;

            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            unregisterReceiver (loaderReceiver);
            loaderReceiver = null;

            loading = false;
            loadingFileName = "";
        }

        saveCache(cacheFileName);

        if (store != null)
        {
            // The store's listener is detached before the field is cleared, so later changes to
            // that object reach neither the broadcasts nor the outside listener.
            store.setListener(null);
        }

        store = null;
    }

    /**
     * From API level 33 (TIRAMISU), RECEIVER_NOT_EXPORTED stops broadcasts from other apps from
     * reaching the receiver. Earlier versions use the two-argument form, which takes no such flag.
     */
    private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver (receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver (receiver, filter);
        }
    }

    /**
     * The save needs a non-empty name, a live store and a name that is not already being saved.
     * The store travels as a parcelable extra, which relies on it being an AudioCacheMap. That
     * holds for the field initializer, onCreate and the loader receiver. The saving flags are set
     * before the service starts so the saver receiver can match the reply.
     */
    private void saveCache(String fileName)
    {
        if (fileName != null && fileName.length () > 0 && store != null && !fileName.equals (savingFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra ("fr.allarel.prophetes1.extra.AUDIO_CACHE", (AudioCacheMap) store);
            intent.putExtra ("fr.allarel.prophetes1.extra.FILENAME", fileName);

            saving = true;
            savingFileName = fileName;

            startService(intent);
        }
    }

    /**
     * Starts AudioCacheLoader for the named file without checking whether a save is in progress.
     * switchCacheFile avoids that overlap by deferring its load through pendingCacheFile. The new
     * store arrives later in the LOADED reply.
     */
    final void loadCache(String fileName)
    {
        if (fileName != null && fileName.length () > 0 && store != null && !fileName.equals (loadingFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra ("fr.allarel.prophetes1.extra.FILENAME", fileName);

            loading = true;
            loadingFileName = fileName;

            startService(intent);

            // A pending request for this file is now being handled, so the saver receiver will not
            // start it a second time.
            if (fileName.equals (pendingCacheFile))
            {
                pendingCacheFile = "";
            }
        }
    }

    /**
     * Sets only the outside listener. The store keeps the forwarding listener from onCreate or the
     * last load, which calls this one.
     */
    @Override
    public final void setListener(CacheStatusListener l)
    {
        listener = l;
    }

    /**
     * When the store is null, an empty item is returned rather than null.
     */
    @Override
    public final CacheItem getItem(String fromUri)
    {
        if (store != null)
        {
            return store.getItem (fromUri);
        }

        return CacheItem.createEmpty ();
    }

    @Override
    public final void setProgress(String fromUri, int progress)
    {
        if (store != null)
        {
            store.setProgress (fromUri, progress);
        }
    }

    @Override
    public final void setItemState(String fromUri, int percentage, CacheItem.CacheState state)
    {
        if (store != null)
        {
            store.setItemState (fromUri, percentage, state);
        }
    }

    @Override
    public final void setState(String fromUri, CacheItem.CacheState state)
    {
        if (store != null)
        {
            store.setState (fromUri, state);
        }
    }

    @Override
    public final String getDirectory()
    {
        if (store != null)
        {
            return store.getDirectory ();
        }

        // When the store is null, this and the other string getters return an empty string.
        return "";
    }

    @Override
    public final void setPath(String fromUri, String toPath)
    {
        if (store != null)
        {
            store.setPath (fromUri, toPath);
        }
    }

    @Override
    public final void setCompleted(String fromUri, boolean completed)
    {
        if (store != null)
        {
            store.setCompleted (fromUri, completed);
        }
    }

    @Override
    public final boolean contains(String fromUri)
    {
        if (store != null)
        {
            return store.contains (fromUri);
        }

        return false;
    }

    @Override
    public final boolean isCached(String fromUri)
    {
        if (store != null)
        {
            return store.isCached (fromUri);
        }

        return false;
    }

    @Override
    public final CacheItem.CacheState getState(String fromUri)
    {
        if (store != null)
        {
            return store.getState (fromUri);
        }

        // NONE stands in for an unknown state when there is no store.
        return CacheItem.CacheState.NONE;
    }

    @Override
    public final String getFilePath(String fromUri)
    {
        if (store != null)
        {
            return store.getFilePath (fromUri);
        }

        return "";
    }

    @Override
    public final String getFileName(String fromUri)
    {
        if (store != null)
        {
            return store.getFileName (fromUri);
        }

        return "";
    }

    @Override
    public final String generatePath(String fromUri)
    {
        if (store != null)
        {
            return store.generatePath (fromUri);
        }

        return "";
    }

    /**
     * filename must not be null, because its length is read. With no current record file, the
     * named one is loaded at once. With a different current file, that file is saved and the named
     * one waits as pending until the save reply arrives. Naming the current file only cancels any
     * pending switch. If saveCache turns the request down because that name is already being
     * saved, the pending name is still picked up when that save ends.
     */
    public final void switchCacheFile(String filename)
    {
        if (filename.length () > 0)
        {
            if (cacheFileName == null || cacheFileName.length () == 0)
            {
                loadCache(filename);
            }
            else
            {
                if (!filename.equals (cacheFileName))
                {
                    // the current cache is saved first, the pending one is loaded once saving ends
                    pendingCacheFile = filename;
                    saveCache(cacheFileName);
                }
                else
                {
                    pendingCacheFile = "";
                }
            }
        }
    }

    /**
     * Returns true when a download has been started or the file is already on disk. It returns
     * false when there is no store, the URI is empty, or CachePolicy forbids network use. A fetch
     * happens when overwrite is set, when the item is not cached, or when its recorded file no
     * longer exists. For example, a cached entry whose file was removed from storage is downloaded
     * again.
     */
    public final boolean download (String uri, boolean overwrite, boolean autoplay)
    {
        if (store != null)
        {
            if (uri != null && uri.length () > 0)
            {
                if (overwrite || !store.isCached (uri) || !(new File (store.getFilePath (uri))).exists ())
                {
                    if (CachePolicy.isNetworkAllowed ())
                    {
                        // QUEUED marks the request as handed off. The DOWNLOADING state comes only
                        // later, from FileDownloader's broadcast.
                        store.setState (uri, CacheItem.CacheState.QUEUED);

                        // The result of mkdirs is ignored because it also returns false when the
                        // directory already exists.
                        new File (store.getDirectory ()).mkdirs ();

                        // The path is first recorded in the store and then read back for the
                        // intent, so the downloader writes to whatever path the store holds for
                        // this URI.
                        String toPath = store.generatePath (uri);
                        store.setPath (uri, toPath);

                        Intent intent = new Intent (this, FileDownloader.class);
                        intent.putExtra ("fr.allarel.prophetes1.extra.FROM_URI", uri);
                        intent.putExtra ("fr.allarel.prophetes1.extra.TO_PATH", store.getFilePath(uri));
                        intent.putExtra ("fr.allarel.prophetes1.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra ("fr.allarel.prophetes1.extra.AUTOPLAY", autoplay);
                        intent.putExtra ("fr.allarel.prophetes1.extra.OVERWRITE", false);

                        ArrayList<String> badTypes = new ArrayList<String> ();
                        badTypes.add ("text/html");

                        intent.putStringArrayListExtra ("fr.allarel.prophetes1.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

                        startService (intent);

                        return true;
                    }
                }
                else
                {
                    // The file is already on disk. The item is marked READY, and ALREADY_IN_CACHE
                    // carries the path and autoplay flag so the caller can play it without
                    // waiting.
                    store.setState (uri, CacheItem.CacheState.READY);

                    Intent intent = new Intent ();
                    intent.setAction ("fr.allarel.prophetes1.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory (Intent.CATEGORY_DEFAULT);
                    intent.putExtra ("fr.allarel.prophetes1.extra.FROM_URI", uri);

                    String toPath = store.getFilePath (uri);

                    intent.putExtra ("fr.allarel.prophetes1.extra.TO_PATH", toPath);
                    intent.putExtra ("fr.allarel.prophetes1.extra.AUTOPLAY", autoplay);

                    sendBroadcast (intent);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only a download in the DOWNLOADING state is cancelled. QUEUED or finished items are left
     * alone. The store update comes later, through the CANCELLED reply handled by
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri)
    {
        if (store != null)
        {
            if (fromUri != null && fromUri.length () > 0)
            {
                CacheItem.CacheState state = store.getState (fromUri);

                if (state == CacheItem.CacheState.DOWNLOADING)
                {
                    Intent intent = new Intent ("fr.allarel.prophetes1.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra ("fr.allarel.prophetes1.extra.FROM_URI", fromUri);

                    startService (intent);
                }
            }
        }
    }

    /**
     * Returns true once a cached item is found, even when its path is empty or the deletion is
     * still running. The real outcome arrives as a DELETED or ERROR broadcast. It returns false
     * when there is no store, the URI is empty, CachePolicy.isNetworkAllowed() is false, or the
     * item is not cached.
     */
    public final boolean deleteCachedFile(String fromUri)
    {
        if (store != null)
        {
            if (fromUri != null && fromUri.length () > 0)
            {
                if (CachePolicy.isNetworkAllowed ())
                {
                    if (store.isCached (fromUri))
                    {
                        // Final, so the delete callback can use it.
                        final String path = store.getFilePath (fromUri);

                        if (path != null && path.length () > 0)
                        {
                            File fileToDelete = new File (path);

                            if (fileToDelete.exists ())
                            {
                                // FileDeleteTask deletes the file at the given path and reports
                                // success or failure through onFinished.
                                FileDeleteTask task = new FileDeleteTask (new FileDeleteTask.FileDeleteListener ()
                                {
                                    @Override
                                    public final void onFinished(boolean result)
                                    {
                                        // On success the item stays in the store but is marked
                                        // incomplete and READY, so a later download can fetch it
                                        // again. A service destroyed meanwhile has no store left
                                        // to mark.
                                        if (result)
                                        {
                                            if (store != null)
                                            {
                                                store.setCompleted (fromUri, false);
                                                store.setState (fromUri, CacheItem.CacheState.READY);
                                            }

                                            Intent intent = new Intent();
                                            intent.setAction ("fr.allarel.prophetes1.AudioCache.broadcast.DELETED");
                                            intent.addCategory (Intent.CATEGORY_DEFAULT);
                                            intent.putExtra ("fr.allarel.prophetes1.extra.FROM_URI", fromUri);
                                            intent.putExtra ("fr.allarel.prophetes1.extra.TO_PATH", path);

                                            sendBroadcast (intent);
                                        }
                                        else
                                        {
                                            // The failure message is built from a string resource
                                            // that includes the path. The URI goes in the FILE
                                            // extra.
                                            String message = getString (R.string.unable_to_delete_file, path);

                                            Intent intent = new Intent ();
                                            intent.setAction ("fr.allarel.prophetes1.AudioCache.broadcast.ERROR");
                                            intent.addCategory (Intent.CATEGORY_DEFAULT);
                                            intent.putExtra ("fr.allarel.prophetes1.extra.ERROR_MESSAGE", message);
                                            intent.putExtra ("fr.allarel.prophetes1.extra.FILE", fromUri);

                                            sendBroadcast (intent);
                                        }
                                    }
                                });

                                task.execute (path);
                            }
                            else
                            {
                                // The file is already gone, so the item is marked at once with no
                                // task and no DELETED broadcast. Status listeners still see the
                                // READY change.
                                store.setCompleted (fromUri, false);
                                store.setState (fromUri, CacheItem.CacheState.READY);
                            }
                        }

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Used by both the saver and loader receivers, so the CANCELLED broadcast looks the same for a
     * save and a load. Only the file name tells them apart.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent ();
        intent.setAction("fr.allarel.prophetes1.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.allarel.prophetes1.extra.FILENAME", filename);

        sendBroadcast(intent);
    }

    /**
     * The FILE extra is empty, so receivers of this broadcast cannot tell which file or URI
     * failed.
     */
    final void broadcastError()
    {
        Intent intent = new Intent ();
        intent.setAction ("fr.allarel.prophetes1.AudioCache.broadcast.ERROR");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("fr.allarel.prophetes1.extra.FILE", "");

        sendBroadcast(intent);
    }

    /**
     * The state travels as its enum name, so receivers compare strings such as "DOWNLOADED" rather
     * than enum values. The URI goes in the FILE extra.
     */
    final void broadcastStatus(String fromUri, CacheItem.CacheState state)
    {
        Intent intent = new Intent();
        intent.setAction ("fr.allarel.prophetes1.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("fr.allarel.prophetes1.extra.STATUS", state.name ());
        intent.putExtra ("fr.allarel.prophetes1.extra.FILE", fromUri);

        sendBroadcast (intent);
    }
}
