/*
 * Shows one playlist of audio tracks with a player bar, and hands playback to AudioService and
 * downloads to AudioCacheService, both bound in onStart and unbound in onStop. The playlist is
 * either built directly from resource arrays or, when Playlist.isExpandable says so, loaded,
 * expanded and saved through Audio39449_PlaylistManager. The manager's results arrive as
 * broadcasts and are read back through its static current playlist. Four receivers registered in
 * onStart and removed in onStop turn service, cache, ringtone and playlist-manager broadcasts into
 * UI updates. Shuffle and repeat choices live in shared preferences, and the row context menu
 * leads to track info, sharing, downloads, and a write-settings then storage permission chain
 * before a track is set as a ringtone, notification or alarm sound.
 */
package fr.allarel.prophetes1;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for its own player buttons and handles row clicks and context
 * menus; refreshList passes this activity to the AudioListAdapter constructor in three argument
 * positions.
 */
public class Audio39449 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {

    /**
     * The playlist manager's actions and broadcasts.
     */
    private static final String INTENT_ACTION_LOAD_PLAYLIST = "fr.allarel.prophetes1.Audio39449.PlaylistManager.action.LOAD";
    private static final String INTENT_ACTION_SAVE_PLAYLIST = "fr.allarel.prophetes1.Audio39449.PlaylistManager.action.SAVE";
    private static final String INTENT_ACTION_EXPAND_PLAYLIST = "fr.allarel.prophetes1.Audio39449.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_PLAYLIST_LOADED = "fr.allarel.prophetes1.Audio39449.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "fr.allarel.prophetes1.Audio39449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "fr.allarel.prophetes1.Audio39449.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "fr.allarel.prophetes1.Audio39449.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_MANAGER_ERROR = "fr.allarel.prophetes1.Audio39449.PlaylistManager.broadcast.ERROR";
    /**
     * REQUEST_SET_RINGTONE, REQUEST_SET_NOTIFICATION, REQUEST_SET_ALARM, REQUEST_SHARE and
     * REQUEST_GOTO_TRACK_INFO are context-menu group ids in createContextMenu and
     * onContextItemSelected. The three set-sound values are also the runtime permission request
     * codes that onRequestPermissionsResult switches on. All of them must stay distinct from each
     * other and from the literal groups 11 to 19.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_SHARE = 4;
    private static final int REQUEST_GOTO_TRACK_INFO = 6;
    /**
     * Used as the startActivityForResult code for the system write-settings screen;
     * onActivityResult recognises the return by this value and then resumes the parked set-sound
     * request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static boolean shouldAutoResume = true;
    /**
     * One ParentChecker is shared by every instance of this activity through the static field;
     * isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the last toolbar color other than -1 received in onToolbarSwatchReady; that color is
     * also painted as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last put in the track title by setTrackTitle. It survives recreation under
     * "StatusText" and is compared with the no_track string to decide whether a stop clears the
     * title.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and cleared only in onDestroy, so almost every use is
     * null-checked. Playback commands still go out as startService intents built from its action
     * getters.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Becomes true only inside cacheConnection's callback. onStop unbinds the cache service only
     * when this is true, and onStart binds again only while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the latest CacheUpdateTask started by AudioCacheServiceReceiver; onStop cancels it so
     * the loop stops between rows.
     */
    private Audio39449.CacheUpdateTask cacheUpdateTask;
    /**
     * Content view of TRACK_INFO_DIALOG, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, saved as "TrackInfoScrollY" and reapplied by a
     * posted scrollTo in onPrepareDialog; onTrackInfoLoaded resets it to 0 for a fresh dialog.
     */
    int trackInfoScrollY;
    /**
     * This field and the other trackInfo strings hold the text of TRACK_INFO_DIALOG. They are
     * written before showDialog, read in onPrepareDialog, and round-trip through the saved
     * instance state so the dialog can be refilled after recreation. A null or empty field hides
     * its section.
     */
    String trackInfoTitle;
    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog flow:
     * GETTING_TRACK_INFO_DIALOG is the indeterminate progress shown while metadata is fetched, and
     * TRACK_INFO_DIALOG shows the result.
     */
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    static final int TRACK_INFO_DIALOG = 2;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the item whose info is being fetched. It is set by the track-info menu choice, cleared
     * when the fetch finishes, fails or is cancelled, and saved as "GettingTrackInfo" so a
     * recreated activity still knows about it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, which is a MetadataFetchTask, AssetInfoTask or MetadataTask; it is kept
     * so the progress dialog's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewStatus compares this with a live stream's uri, and a match makes onPrepareDialog skip
     * the status fetch. Because the field is volatile, a value written on any thread is visible to
     * the main thread that reads it. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need the playlist manager.
     * It decides whether onCreate loads through the manager, whether onRestart reloads, and
     * whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0. onCreate sets it to
     * false, and both consumers clear it after acting.
     */
    private boolean needsPlaybackSync;
    /**
     * Set true when a non-configuration instance is requested, and back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Sent as the FILENAME extra of every load, save and expand request, so all three act on the
     * same stored playlist.
     */
    private static final String SAVE_PLAYLIST_FILE = "Audio39449_playlist.json";
    /**
     * The toolbar refresh item found in onCreateOptionsMenu. It is null before the menu is built
     * or when needRefreshAction is false; the spinner methods swap a ProgressBar in as its action
     * view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was still null, so onCreateOptionsMenu
     * can start the spinner once the item exists. It is saved as "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item. onCreate sets it for an expandable
     * playlist, and it is saved as "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * True while TRACK_INFO_DIALOG is meant to be up, and cleared by that dialog's OK and cancel
     * handlers. onPrepareDialog fills the dialog only when this is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. When the bound service's playlist matches it, onServiceConnected
     * replaces it with the service's own object so the rows show the service's state.
     */
    private Playlist playlist;
    /**
     * Set to null when the cache service disconnects.
     */
    private AudioCacheLoader cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it in from AppNames.getAppNameId.
     */
    int appNameId = -1;
    /**
     * -1 in either field means no set-sound request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so each new message replaces the visible text instead of
     * queuing another toast.
     */
    private Toast toast = null;
    /**
     * ARGB tints for the player controls; both start as white with alpha 0xDF until
     * applyThemeColors replaces them. The shuffle and repeat indicators use activeColor when their
     * mode is on and inactiveColor when it is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound follows the player connection callbacks. serviceStarting is set when a bind is
     * requested and is cleared only in onStop, so onStart does not issue a second bind while the
     * first is outstanding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * The four menu flags and shareMenuVisible all start as true. createContextMenu adds an entry
     * only when its flag is set, and onContextItemSelected checks the same flag again before
     * acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the titleBlinker toggle: true means the next tick shows the current-time label,
     * false means it hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it by
     * the fetch paths run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 until then.
     */
    private int lastRotation = -1;
    /**
     * On connect, this callback syncs the local playlist with the service's, refreshes the seek
     * bar and the indicators, and starts the time blink if the service is paused.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be this app's ServiceBinder, whose service field is read with get()
            // and cast to AudioService; a binder of any other type would throw ClassCastException
            // here.
            Audio39449.this.audioService = (AudioService) ((ServiceBinder) iBinder).service.get();

            serviceBound = true;
            // updateSeekBar runs before the playlist sync below, so its isPlayingPlaylist check
            // sees the playlists as they were before this connection adopted anything.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has no playlist or an empty one, it is given this activity's list
                // with start index 0 and autoplay off, so nothing plays until a track is chosen.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if ((playlist.matches(servicePlaylist))) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending sync request plays track 0 once and is then cleared, so a reconnect
                // does not play again.
                if (needsPlaybackSync) {
                    playTrack(0);
                    needsPlaybackSync = false;
                }

            }
            // The indicators are refreshed from the stored preferences, not from the service.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio39449.this.serviceBound = false;
        }
    };
    /**
     * On connect, the service is told to load "Audio39449_cache.dat". When it broadcasts LOADED
     * with that same file name, AudioCacheServiceReceiver starts CacheUpdateTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio39449.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
            Audio39449.this.cacheServiceBound = true;
            Audio39449.this.cacheService.loadCache("Audio39449_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // A disconnect also drops cacheHelper. cacheService keeps its last reference, and
            // setting cacheServiceBound to false stops onStop from unbinding.
            cacheHelper = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible. The blinker is started
     * while playback is paused, and stopped with the label forced visible on Preparing, Stopped or
     * Playing.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the service's position into the seek bar and the current-time label, then reposts
     * itself on the seek bar every 1000 ms while the service reports playing. Once playback stops
     * it is not reposted, and updateSeekBar has to start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means there is none; the label then shows "0:00", while the
                    // bar receives the -1 unchanged.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item and wraps it in R.string.listening_to. With a title, the
     * non-empty artist, album and year are appended in parentheses, comma separated, and a
     * shareable uri follows after a space; without a title, the uri alone is used. Example: title
     * "T", artist "A", no album, year "Y" and a non-shareable uri give "T (A, Y)". A null item
     * gives an empty argument.
     */
    private String buildNowPlayingText(AudioItem audio39449TrackItem) {
        String text = "";
        if (audio39449TrackItem != null) {
            String title = audio39449TrackItem.title;
            if (title == null || title.length() <= 0) {
                String url = audio39449TrackItem.uri;
                if (url != null && url.length() > 0) {
                    text = audio39449TrackItem.uri;
                }
            } else {
                String artist = audio39449TrackItem.artist;
                String album = audio39449TrackItem.album;
                String year = audio39449TrackItem.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // The order inside the parentheses is fixed as artist, album, year; the branches
                // only decide where commas go, so album "B" and year "Y" without an artist give
                // "(B, Y)".
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // The uri is appended only when the item reports it as shareable, and it goes
                // after the closing parenthesis.
                boolean shows_url = audio39449TrackItem.isUriShareable();
                if (shows_url) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audio39449TrackItem.uri;
                }
                text = title;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of the set-sound chain. requestCode is the menu group (a REQUEST_SET_* value) and
     * trackIndex is the playlist index. Both are parked in pendingRequestCode and pendingTrackIndex
     * because the permission callback hands back only the request code. If the storage permission
     * is already held, the sound is set at once and the pair is reset to -1.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Audio39449.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the request waits on the confirm
            // dialog. OK asks for the permission with pendingRequestCode as the request code, so
            // onRequestPermissionsResult gets the REQUEST_SET_* group back. Cancel, another button
            // or dismissing the dialog drop the parked pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio39449.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio39449.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Any other group falls through with nothing set.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pair is reset right after the synchronous set, because the immediate path never
            // goes through a permission callback.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;

        }

    }

    /**
     * Asks Audio39449_PlaylistManager to load SAVE_PLAYLIST_FILE, passing maxAgeMillis as the
     * MAX_AGE_MILLISECS extra. The reply arrives later as a LOADED or NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and NOT_LOADED leads to expandPlaylist. Callers pass 86,400,000 ms,
     * which is one day, or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(INTENT_ACTION_LOAD_PLAYLIST, null, this, Audio39449_PlaylistManager.class);
        intent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.FILENAME", SAVE_PLAYLIST_FILE);
        intent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the trackInfo fields for a live stream and swaps the progress dialog for
     * TRACK_INFO_DIALOG. The task and pending item are cleared at once, but the dialog work is
     * posted to the handler so it runs on the UI thread whatever thread calls this.
     */
    void onTrackInfoLoaded(final AudioItem audio39449TrackItem, final PlaylistResult shoutcastPlaylistResult) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio39449.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // A null result, or the PlaylistResult.empty() instance compared by reference,
                    // means there is no stream status: the title is the item's title alone and the
                    // status block is empty, which hides it.
                    if ((shoutcastPlaylistResult == null) || (shoutcastPlaylistResult == PlaylistResult.empty())) {
                        trackInfoTitle = audio39449TrackItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a stream title, the dialog title becomes the item title, a blank
                        // line, then the stream title, using the platform line separator.
                        if (shoutcastPlaylistResult.streamTitle().length() > 0) {
                            trackInfoTitle = audio39449TrackItem.title + lineSeparator + lineSeparator + shoutcastPlaylistResult.streamTitle();
                        }else {
                            trackInfoTitle = audio39449TrackItem.title;
                        }
                        // The status block has five lines: online or offline (any non-zero online
                        // value counts as online), current and unique listeners, peak listeners,
                        // maximum listeners, and bitrate, each formatted by its string resource.
                        trackInfoShoutcast = (shoutcastPlaylistResult.online != 0 ? getString(R.string.metadata_status_online): getString(R.string.metadata_status_offline)) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, shoutcastPlaylistResult.currentListeners, shoutcastPlaylistResult.uniqueListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, shoutcastPlaylistResult.peakListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, shoutcastPlaylistResult.maxListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, shoutcastPlaylistResult.bitrate);

                    }
                    // Artist, album and year are always empty on this path, so onPrepareDialog
                    // hides those sections; the description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audio39449TrackItem.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // view only when it is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint to activeColor and keeps whichever drawable is showing.
     * SEQUENTIAL and any other value reset the shuffle icon and use inactiveColor. A missing view
     * makes the call a no-op.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break ;
                default:
                    shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break ;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, reshuffling when the mode
     * is SHUFFLE. It then updates the indicator, stores the mode name under PLAYLIST_MODE, and
     * shows the confirmation as a toast if it is non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String confirmation) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled separately only when there is no local list or
            // hasSameTracks says the two differ; otherwise only its mode field changes.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored in the "fr.allarel.prophetes1.AudioActivity" preferences that getPlaylistMode
        // reads. commit writes synchronously, so the next getPlaylistMode call already sees the
        // new value.
        SharedPreferences preferences = getSharedPreferences("fr.allarel.prophetes1.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((confirmation != null) && (confirmation.length() > 0)) {
            showToast(confirmation);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and every other mode shows the plain repeat icon.
     * ALL_TRACKS and ONE_TRACK are tinted activeColor, while OFF and unknown values get
     * inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    // This SRC_IN filter is the one that stays, since it replaces the filter set
                    // by the call just above.
                    repeatIndicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break ;
                case ONE_TRACK:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break ;
                case OFF:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break ;
                default:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break ;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the indicator, stores the
     * name under REPEAT_MODE, and shows a non-empty confirmation as a toast. A null service or
     * playlist is simply skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String confirmation) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("fr.allarel.prophetes1.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((confirmation != null) && (confirmation.length() > 0)) {
            showToast(confirmation);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or an outside touch goes to cancelListener
     * instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener
            onClickListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when the player is active and the service is on this
     * playlist; in every other case play is shown and pause is gone. The button views are looked
     * up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playerActive) {
        boolean usePlayerButtons = playerActive && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (usePlayerButtons) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (usePlayerButtons) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty url, and an existing file at the path the
     * service maps that url to.
     */
    private boolean isCachedFileAvailable(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * True for any non-null url that differs from lastBadHtml; a null url is never new.
     */
    private boolean isNewStatus(String url) {
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    /**
     * Ignores null or empty messages. The shared Toast is created once with empty text and then
     * reused.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * First step of the set-sound chain when Settings.System.canWrite is false. The request code
     * and track index are parked first. OK opens the system write-settings screen for this
     * package, and onActivityResult resumes with requestStoragePermission if the grant arrived.
     * Cancel or dismissal clears the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: scheme with this app's id points the settings screen at
                        // this app's own entry.
                        intent.setData(Uri.parse("package:fr.allarel.prophetes1"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepareComparison is called once, before the matches checks below.
                Playlist.prepareComparison();
                // When the service is already on a list matching the current one, the index
                // transfer below is skipped and only the playback state is copied.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    // A service list that matches neither the old playlist nor the new one belongs
                    // to something else, so the method returns without touching the service.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's cursor is trusted only if its item is the one the service
                    // reports as current. Otherwise the current item is looked up in the new list,
                    // first by item and then by uri. Example: the cursor is at 2 on item P while
                    // the service plays X, and X sits at 5 in the new list, so the new list's
                    // cursor becomes 5.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's cursor where it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a list, so the rows show
                // the right state after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            // The new list is set even when the service had no list. A null service or a null new
            // list makes the whole method a no-op.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Finds and caches the total-time label on first use; a missing view makes the call a no-op.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * controlColor == -1 means no explicit color, so the active color is the toolbar theme's
     * primary text color. The inactive color is the theme's secondary text color, or the active
     * color when the theme attribute is unset. The shuffle and repeat icons start with the inactive
     * tint.
     */
    private void applyThemeColors(int controlColor) {
        if (controlColor == -1) {
            int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = controlColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleView != null) {
            indicatorShuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatView != null) {
            indicatorRepeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones, that the device has telephony; the first
     * failed check shows a toast and stops. If all pass, SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtoneOrSound(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audio39449TrackItem = null;
                // An invalid index leaves the item null, which falls through to the
                // could-not-get-item toast.
                if (playlist.isValidIndex(itemIndex)) {
                    audio39449TrackItem = playlist.itemAt(itemIndex);
                }
                if (audio39449TrackItem !=  null) {
                    if (audio39449TrackItem.stream.isLive()) {
                        Toast.makeText(Audio39449.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are still allowed on devices without
                        // telephony; only TYPE_RINGTONE is refused.
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra( "fr.allarel.prophetes1.SetRingtoneService.AUDIO_ITEM",   audio39449TrackItem);
                            intent.putExtra("fr.allarel.prophetes1.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("fr.allarel.prophetes1.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio39449.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the same lazy lookup as setTotalTime; the cached view is also the one titleBlinker
     * toggles.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * trackIndex is a playlist index, used both for the local cursor and for the adapter row.
     * Nothing is sent when the adapter has no item there or audioService is null.
     */
    private void playTrack(int trackIndex) {
        // The local cursor moves even when the adapter or service is missing, so the list still
        // reflects the choice.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter trackListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audio39449TrackItem;
        if (trackListAdapter != null) {
            audio39449TrackItem = trackListAdapter.getItem(trackIndex);
        } else {
            audio39449TrackItem = null;
        }
        if (audio39449TrackItem != null) {
            if ((audioService != null)) {
                // The service is handed this playlist before the play intent, so TRACK_INDEX is
                // read against the same list. Autoplay is turned off, and the explicit play
                // command does the starting.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("fr.allarel.prophetes1.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar put the service's
                // now-playing text into the title.
                trackTitleView = null;
                // If not bound yet, the same play intent is used to bind, and serviceStarting
                // stops onStart from binding a second time. When already bound, the seek bar is
                // refreshed at once.
                if (!(serviceBound)) {
                    serviceStarting = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have a name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * The group id picks the action, and the item id is the playlist position, because
     * createContextMenu adds every entry with the row position as its item id. Unknown groups and
     * item id -1 go to the superclass. Every handled group returns true, even when a disabled flag
     * or a null object made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        final int menuItemId = menuItem.getItemId();
        if (menuItemId != -1) {
            switch (menuItem.getGroupId()) {
                case REQUEST_SET_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // In the set-sound chain, a missing write-settings permission runs the
                        // write-settings step first, and that step resumes the storage step from
                        // onActivityResult; with the permission held, the storage step runs
                        // directly.
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_RINGTONE, menuItemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, menuItemId);
                        }
                    }
                    break;
                case REQUEST_SET_NOTIFICATION:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_NOTIFICATION, menuItemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, menuItemId);
                        }
                    }
                    break;
                case REQUEST_SET_ALARM:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_ALARM, menuItemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, menuItemId);
                        }
                    }
                    break;
                // Share sends a plain-text ACTION_SEND built by buildNowPlayingText for the chosen
                // row. Nothing is sent when the playlist or the item is missing.
                case REQUEST_SHARE:
                    if (this.shareMenuEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem shareItem = this.playlist.itemAt(menuItemId);
                            if (shareItem != null) {
                                String nowPlayingText = buildNowPlayingText(shareItem);
                                // Falls back to the listening_to text with the app name when the
                                // built text is empty.
                                String shareText = nowPlayingText.length() == 0
                                        ? getString(R.string.listening_to, AppNames.getName(this, this.appNameId))
                                        : nowPlayingText;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // This only parks the item and shows the progress dialog; onPrepareDialog for
                // GETTING_TRACK_INFO_DIALOG starts the actual fetch.
                case REQUEST_GOTO_TRACK_INFO:
                    if (this.playlist != null) {
                        AudioItem infoItem = this.playlist.itemAt(menuItemId);
                        if (infoItem != null) {
                            this.pendingTrackInfoItem = infoItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                // Group 11 downloads a downloadable, non-live item with autoplay. It goes through
                // the bound cache service when there is one, otherwise through a DOWNLOAD intent
                // with AUTOPLAY true that starts the cache service.
                case 11:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.itemAt(menuItemId);
                        if (downloadItem != null) {
                            if (downloadItem.isDownloadable() && !downloadItem.stream.isLive()) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(downloadItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("fr.allarel.prophetes1.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("fr.allarel.prophetes1.extra.FROM_URI", downloadItem.uri);
                                    intent.putExtra("fr.allarel.prophetes1.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // Group 12 is the same download without autoplay: the third download argument and
                // the AUTOPLAY extra are false.
                case 12:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.itemAt(menuItemId);
                        if (downloadItem != null) {
                            if (downloadItem.isDownloadable() && !downloadItem.stream.isLive()) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(downloadItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("fr.allarel.prophetes1.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("fr.allarel.prophetes1.extra.FROM_URI", downloadItem.uri);
                                    intent.putExtra("fr.allarel.prophetes1.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Group 13 cancels a download only through a bound cache service; unlike the
                // download groups, it has no intent fallback.
                case 13:
                    if (this.playlist != null) {
                        if (this.cacheService != null) {
                            AudioItem cancelItem = this.playlist.itemAt(menuItemId);
                            if (cancelItem != null) {
                                this.cacheService.cancelDownload(cancelItem.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen position.
                case 14:
                    playTrack(menuItemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(menuItemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Groups 16 and 17 pause or stop only when the service is on this playlist and
                // isCurrentTrack holds for the chosen index.
                case 16:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(menuItemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(menuItemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Group 18 resets a track's progress. For the service's current track it also
                // seeks to 0; the cache service then stores progress 0 for the url. The rows are
                // redrawn only when something was reset.
                case 18:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean listChanged;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(menuItemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.urlAt(menuItemId), 0);
                            }
                            listChanged = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.urlAt(menuItemId), 0);
                            listChanged = true;
                        } else {
                            listChanged = false;
                        }
                        if (listChanged) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached file, either directly through the bound cache
                // service or through a DELETE intent to it.
                case 19:
                    if (this.playlist != null) {
                        AudioItem deleteItem = this.playlist.itemAt(menuItemId);
                        if (deleteItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(deleteItem.uri);
                            } else {
                                Intent intent = new Intent("fr.allarel.prophetes1.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("fr.allarel.prophetes1.extra.FROM_URI", deleteItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(menuItem);
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio39449_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the write-settings screen, the grant is checked again instead of trusting resultCode.
     * With the grant, the parked request continues to the storage step; without it, the pair is
     * cleared. Other request codes only reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both parts must still be parked; a pair that was cleared in the meantime ends
                // the chain.
                if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
                    requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id. Play, pause and stop are startService commands to the service. Prev
     * and next go to the service only when it is on this list; otherwise they just move the local
     * cursor and redraw the rows.
     */
    @Override
    public void onClick(final View currentView) {
        if (currentView != null) {
            int id = currentView.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // With a service present, play always gives it this playlist and sends the
                    // local cursor as TRACK_INDEX, or 0 when there is no playlist; PLAYER_TYPE is
                    // sent as 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("fr.allarel.prophetes1.extra.TRACK_INDEX", this.playlist != null ? this.playlist.currentIndex() : 0);
                    intent.putExtra("fr.allarel.prophetes1.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingPlaylist being true guarantees a non-null audioService for the intent
                // below.
                if (this.isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceSource.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL goes to SHUFFLE, and any other stored mode goes to
                // SEQUENTIAL, each with its confirmation toast.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles one step per tap, from OFF to ONE_TRACK to ALL_TRACKS and back to
                // OFF; for example, two taps starting from OFF end at ALL_TRACKS.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break ;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Inflates the controls stub, wires the buttons and the list, and restores dialog and flag
     * state from the bundle. It then gets the playlist: built at once from resources, requested
     * from the playlist manager, or, when the manager is already loading, left for its broadcast.
     * Theme colors are applied last, after the controls exist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean gettingTrackInfo;

        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio39449_activity_title);
        // The controls layout lives in a ViewStub, so it must be inflated before any of the
        // control lookups below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id given in its own layout; onToolbarSwatchReady looks it
            // up by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        // The button lookups tolerate a missing view, but the recycler view must exist because it
        // is used without a null check.
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // appNameId is resolved only once; it names the app in the share-text fallbacks.
        if (this.appNameId == -1) {
            this.appNameId = AppNames.getAppNameId(this);
        }
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch in progress or an open info dialog at save time counts as track-info
            // activity, which later makes the playlist load use a zero max age.
            gettingTrackInfo = (this.pendingTrackInfoItem != null) || this.showingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The restored title text is shown straight away, before any service connects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        this.needsPlaybackSync = false;
        // A load or build starts here only when the playlist manager is not already busy.
        if (!Audio39449_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39449_track_types, R.array.Audio39449_track_files);
            if (this.playlistExpandable) {
                // Expandable lists get the refresh action, and the load accepts a saved playlist
                // up to one day (86,400,000 ms) old; when track-info activity was restored, 0 is
                // passed instead.
                this.needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays with
                // the stored shuffle and repeat modes and shown at once. The key and owner
                // identify this playlist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio39449/playlist_287140_266178_39449";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio39449_track_files,
                        R.array.Audio39449_track_titles, R.array.Audio39449_track_descriptions,
                        R.array.Audio39449_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.owner = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // The manager is busy. A fresh start recomputes the flags, while a recreation keeps
            // the restored ones. An expansion in progress shows the spinner, deferred until the
            // menu exists if needed.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39449_track_types, R.array.Audio39449_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio39449_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 means the colors come from the toolbar theme; onToolbarSwatchReady may apply them
        // again later with an explicit color.
        this.applyThemeColors(-1);
    }

    /**
     * Builds each of the two managed dialogs; their content is filled by onPrepareDialog each time
     * they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and forgets the pending item;
                // removeDialog runs only when a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState read it later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so the flag saved afterwards
                        // no longer marks the dialog as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * When shareMenuVisible is set, share is promoted to an always-shown action with its icon;
     * otherwise it is removed. The refresh item is kept only when needRefreshAction is set, and a
     * spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any metadata fetch and drops the pending item and the service reference; unbinding
     * is left to onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Refresh saves the list position and re-expands the playlist. goto_current_track always shows
     * the no-current-track toast. Share builds text from the service or the local cursor. The
     * shuffle and repeat items set and store modes, and stop sends the stop command.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    // The service's now-playing text is used unless it is empty or equals the
                    // no_track string; a shareable current uri is then appended after a space.
                    if ((currentTitle != null) && (currentTitle.length() > 0) && !(currentTitle.equals( getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUriShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.currentIndex() != -1) {
                    shareText = buildNowPlayingText(this.playlist.currentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNames.getName(this, this.appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = super.onOptionsItemSelected(menuItem);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = super.onOptionsItemSelected(menuItem);
                break;
            // Repeat choices are applied only when there is a playlist; without one, the item is
            // passed to the superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = super.onOptionsItemSelected(menuItem);
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = super.onOptionsItemSelected(menuItem);
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = super.onOptionsItemSelected(menuItem);
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; an unknown repeat
     * value checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        SubMenu menu2;
        if (shuffleModeMenu != null) {
            menu2 = shuffleModeMenu.getSubMenu();
            if (menu2 != null) {
                MenuItem shuffleOnMenuItem = menu2.findItem(
                        (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleOnMenuItem != null) {
                    shuffleOnMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            menu2 = repeatModeMenu.getSubMenu();
            if (menu2 != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatModeChoice = menu2.findItem(menuId);
                if (repeatModeChoice != null) {
                    repeatModeChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The list position and the playback cursor are saved on every pause, and refreshList restores
     * the position.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        this.retainingInstance = false;
    }

    /**
     * For TRACK_INFO_DIALOG this fills the retained view from the trackInfo fields. For
     * GETTING_TRACK_INFO_DIALOG it starts the fetch, so each time that dialog is prepared a new
     * fetch begins for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty or null title shows the track_has_no_title string.
                        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                            title.setText(this.trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, status and description all follow the same rule: the
                    // heading, divider line and text are shown together when the field is
                    // non-empty and are all gone otherwise.
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(this.trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(this.trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(this.trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(this.trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View description_heading = this.trackInfoView.findViewById(R.id.description_heading);
                    View description_line = this.trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (description_heading != null) {
                            description_heading.setVisibility(View.VISIBLE);
                        }
                        if (description_line != null) {
                            description_line.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(this.trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the new text has been
                            // laid out.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (description_heading != null) {
                            description_heading.setVisibility(View.GONE);
                        }
                        if (description_line != null) {
                            description_line.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // The fetch is chosen by item kind. Every path, success or failure, removes this
            // progress dialog and shows TRACK_INFO_DIALOG: live streams through onTrackInfoLoaded,
            // the others through Audio39449_TrackInfoCallback or Audio39449_UntaggedTrackInfo.
            // Without an item, Audio39449_TrackInfoUnavailable says so.
            final AudioItem audio39449TrackItem = this.pendingTrackInfoItem;
            if (audio39449TrackItem != null) {
                if (audio39449TrackItem.stream.isLive()) {
                    // A live stream fetches its status only when isNewStatus is true; otherwise it
                    // goes straight to onTrackInfoLoaded with an empty result.
                    if (this.isNewStatus(audio39449TrackItem.uri)) {
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new Audio39449_StreamStatusCallback(this, audio39449TrackItem));
                        this.trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[] { audio39449TrackItem.uri });
                    } else {
                        onTrackInfoLoaded(audio39449TrackItem, PlaylistResult.empty());
                    }
                } else {
                    // Assets are opened relative to playlist.folder. For example, folder "audio"
                    // and url "a.mp3" give "audio/a.mp3"; a null or empty folder leaves the url as
                    // is. A list still loading after a recreation gives the folder of every list.
                    if (audio39449TrackItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio39449_TrackInfoCallback(this, audio39449TrackItem));
                        this.trackInfoTask = assetInfoTask;
                        try {
                            AssetFileDescriptor assetFileDescriptor;
                            String assetPath = audio39449TrackItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : Playlist.ASSET_FOLDER;
                            if ((folder != null) && (!"".equals(folder))) {
                                assetPath = folder + "/" + assetPath;
                            }
                            // openFd throws IOException when there is no asset at the path, which
                            // leads to the catch below.
                            assetFileDescriptor = getAssets().openFd(assetPath);
                            assetInfoTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                        } catch (IOException e) {
                            // On failure, the task and pending item are cleared and an
                            // untagged-info runnable is posted, so the dialog sequence still
                            // completes.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio39449_UntaggedTrackInfo(this, audio39449TrackItem));
                            }
                        }
                    } else {
                        // Items that are neither live nor assets have their metadata read from the
                        // uri by MetadataTask.
                        MetadataTask metadataTask = new MetadataTask(new Audio39449_TrackInfoCallback(this, audio39449TrackItem));
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { audio39449TrackItem.uri });
                    }
                }
            } else if (this.handler != null) {
                // With no pending item, the unavailable runnable is posted instead of starting a
                // fetch.
                this.handler.post(new Audio39449_TrackInfoUnavailable(this));
            }
        }
    }

    /**
     * The request code is the REQUEST_SET_* group, and the index comes from the parked
     * pendingTrackIndex. A denied or empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are the only values
                    // getRingtoneTypeName accepts.
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The parked pair is cleared after every result, including codes passed to the superclass.
        pendingRequestCode = -1;pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, the ad is refreshed and the manager's stored status decides what
     * happens: EXPANDED re-expands, SAVED reloads with a one-day max age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if( this.playlistExpandable ) {
            AdManager.refresh();
            PlaylistStatus mPlaylistStatus = Audio39449_PlaylistManager.readStatus(this);
            if (mPlaylistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if( mPlaylistStatus == PlaylistStatus.SAVED ) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration-change instance is being retained; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The pending item is written only when non-null.
     * The scroll offset is read only while the dialog is showing; otherwise its key is absent and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service with a START intent unless a bind is up or pending, and binds the
     * cache service unless it is already bound. It registers each receiver whose field is null,
     * then syncs the seek bar. onStop undoes each registration and nulls the fields, so the next
     * start registers again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if ((!this.serviceBound) && (!this.serviceStarting)) {
            this.serviceStarting = true;
            Intent intent = new Intent("fr.allarel.prophetes1.audio.action.START", null, this, AudioService.class);
            intent.putExtra("fr.allarel.prophetes1.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("fr.allarel.prophetes1.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("fr.allarel.prophetes1.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("fr.allarel.prophetes1.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("fr.allarel.prophetes1.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("fr.allarel.prophetes1.broadcast.ERROR");
            audioServiceIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            this.registerReceiver(this.audioServiceReceiver, audioServiceIntentFilter);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("fr.allarel.prophetes1.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("fr.allarel.prophetes1.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            this.registerReceiver(this.ringtoneReceiver, ringtoneIntentFilter);
        }
        if (this.playlistReceiver == null) {
            IntentFilter savePlaylistIntentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            savePlaylistIntentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            savePlaylistIntentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            savePlaylistIntentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            savePlaylistIntentFilter.addAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
            savePlaylistIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            this.registerReceiver(this.playlistReceiver, savePlaylistIntentFilter);
        }
        if (this.cacheServiceReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("fr.allarel.prophetes1.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheServiceReceiver = new AudioCacheServiceReceiver();
            this.registerReceiver(this.cacheServiceReceiver, cacheIntentFilter);
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving.
        if ( this.playlistExpandable && !Audio39449_PlaylistManager.isSaving(this) ) {
            savePlaylist();
        }
        if( this.cacheUpdateTask != null ) {
            this.cacheUpdateTask.cancel( true );
            this.cacheUpdateTask = null;
        }
        // A bind still pending, or left after a disconnect, is unbound too.
        if( this.serviceBound || this.serviceStarting ) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if( this.audioServiceReceiver != null ) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if( this.ringtoneReceiver != null ) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if( this.playlistReceiver != null ) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if( this.cacheServiceReceiver != null ) {
            this.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again, and the refresh
        // spinner is removed.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * toolbarColor == -1 means no toolbar color, so the controls' background is left alone;
     * controlColor goes to applyThemeColors, where -1 means derive the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int controlColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the row menu with the row position as each item id; an invalid position leaves the
     * menu empty. Track info is offered only when the item exists, and the ringtone entry appears
     * only on devices with telephony.
     */
    @Override
    public final void createContextMenu(ContextMenu contextMenu, int position) {
        if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
            AudioItem audio39449TrackItem = this.playlist.itemAt(position);
            if (audio39449TrackItem != null) {
                contextMenu.setHeaderTitle(audio39449TrackItem.title);
                contextMenu.add(REQUEST_GOTO_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled) {
                if( hasTelephony() ) {
                    contextMenu.add(REQUEST_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(REQUEST_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(REQUEST_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(REQUEST_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences, defaulting to OFF. The playlist, the service
     * and OFF are consulted only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("fr.allarel.prophetes1.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Uses the same scheme as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("fr.allarel.prophetes1.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as listIndex, using 0 when there is none. With a
     * playlist, it also stores the playback state name and the current index. These go in this
     * activity's own preferences, separate from the mode preferences.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the local playlist matches the
     * service's; most service-dependent UI is gated on this.
     */
    private boolean isPlayingPlaylist() {
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist()));
    }

    /**
     * Before Android M there is no runtime write-settings grant, so the method returns true there.
     */
    private boolean canWriteSettings() {
        boolean canSetRingtone = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canSetRingtone = Settings.System.canWrite(this);
        }
        return canSetRingtone;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if ( position >= 0 ) {
            playTrack( position );
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Once the menu is built, the refresh item shows an indeterminate ProgressBar; before that,
     * the request is remembered in startProgressWhenReady.
     */
    private void startRefreshSpinner() {
        if( this.refreshMenuItem != null ) {
            MenuItemCompat.setActionView(this.refreshMenuItem, new ProgressBar(this));
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ( ( telephonyManager == null ) || ( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ) );
    }

    /**
     * Restores the refresh icon and drops any deferred spinner request.
     */
    void stopRefreshSpinner() {
        if( this.refreshMenuItem != null ) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar anew on each call and enables it only while the service plays this
     * playlist. In that case the max, position, times, title and button states come from the
     * service, and a fresh change listener is installed.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById( R.id.seekbar );
        if( this.seekBar != null ) {
            if( ( this.audioService != null ) && ( isPlayingPlaylist() ) ) {
                this.seekBar.setEnabled(true);
                if( this.audioService.hasTrack() ) {
                    this.seekBar.setMax( this.audioService.getDuration() );
                    // The title is refreshed only when the cached title view was cleared, which
                    // playTrack and onStop do.
                    if( this.trackTitleView == null ) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int tempPosition = this.audioService.getPosition();
                    if( tempPosition != -1 ) {
                        this.seekBar.setProgress(tempPosition);
                        this.setCurrentTime(TimeFormat.format(tempPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    int mDuration = this.audioService.getDuration();
                    if( mDuration != -1 ) {
                        this.setTotalTime( TimeFormat.format(mDuration));
                    } else {
                        this.setTotalTime("0:00");
                    }
                    if( this.audioService.isPlaying() ) {
                        // The updater is started only while playing; from then on it reposts
                        // itself.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act here, and the seek itself needs this list to be
                        // playing; the time label follows the thumb in either case.
                        if( fromUser && audioService != null ) {
                            if ( isPlayingPlaylist() ) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime( TimeFormat.format(progress) );
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                } );
                this.updatePlayPauseButtons( this.audioService.isPlaying() );
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static slot before starting the SAVE
     * request, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(INTENT_ACTION_SAVE_PLAYLIST,null,this, Audio39449_PlaylistManager.class);
        intent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.FILENAME", SAVE_PLAYLIST_FILE);
        Audio39449_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Publishes a fresh playlist built with the stored modes, sends the four resource array ids
     * and the file name with SAVE_AFTER_EXPANDING true, and starts the spinner.
     * PlaylistManagerReceiver stops the spinner on EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent mIntent = new Intent(INTENT_ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Audio39449_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio39449/playlist_287140_266178_39449";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = this.getClass().getName();
        Audio39449_PlaylistManager.setCurrentPlaylist(builder.build());
        mIntent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39449_track_files);
        mIntent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39449_track_titles);
        mIntent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39449_track_descriptions);
        mIntent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39449_track_types);
        mIntent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.FILENAME", SAVE_PLAYLIST_FILE);
        mIntent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(mIntent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter only once and afterwards just hands it the current playlist. It then
     * scrolls to the stored listIndex and handles a pending playback sync.
     */
    void refreshList() {
        boolean serviceIsPreparing;
        int savedListIndex = 0;
        if (this.recyclerView != null) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter == null) {
                AudioListAdapter audioListAdapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio39449);
                recyclerView.setAdapter(audioListAdapter);
            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter) adapter;
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                savedListIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedListIndex);
                }
            }
            // With a pending sync, track 0 plays when the service is stopped, or when it is paused
            // on a different list; a service that is playing is left alone. The flag is cleared
            // only when a service is present.
            if (needsPlaybackSync && playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playlistsMatch = this.playlist.matches(servicePlaylist);
                    serviceIsPreparing = audioService.isStopped();
                    if (!serviceIsPreparing) {
                        if (audioService.isPaused()) {
                            serviceIsPreparing = !playlistsMatch;
                        }

                    }
                    if(serviceIsPreparing) {
                        playTrack(0);
                    }
                    needsPlaybackSync = false;
                }
            }
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it still reaches the saved
     * state.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if( this.trackTitleView == null ) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if( this.trackTitleView != null ) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("fr.allarel.prophetes1.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("fr.allarel.prophetes1.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows' cache entries are brought in line only once this screen's index has loaded.
            if ("Audio39449_cache.dat".equals(intent.getStringExtra("fr.allarel.prophetes1.extra.FILENAME"))) {
                // Each LOADED broadcast for this file starts a new task and replaces the field;
                // onStop cancels whichever task the field holds.
                cacheUpdateTask = new CacheUpdateTask();
                cacheUpdateTask.activity = Audio39449.this;
                cacheUpdateTask.execute();
            }
        }
    }

    /**
     * Ignores every broadcast while the service is on another playlist. STATE_CHANGED drives the
     * buttons, blink and seek bar; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED and
     * ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                String text;
                if ("fr.allarel.prophetes1.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("fr.allarel.prophetes1.extra.STATE");
                    // valueOf throws for a missing or unknown state string.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // On stop, the bar and time are reset, and the title is blanked unless it
                        // already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The rows are redrawn after every state change so they follow the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("fr.allarel.prophetes1.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("fr.allarel.prophetes1.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("fr.allarel.prophetes1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    text = intent.getStringExtra("fr.allarel.prophetes1.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While the service is stopped, a title that is not
                    // already no_track is blanked instead of taking the new text.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("fr.allarel.prophetes1.broadcast.TRACK_CHANGED".equals(action)) {

                } else if("fr.allarel.prophetes1.broadcast.ERROR".equals(action)) {
                    text = intent.getStringExtra("fr.allarel.prophetes1.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * Runs doInBackground on a worker thread and walks every playlist row, reconciling the cache
     * service's records with the files on disk and with what the service is playing. The rows are
     * redrawn afterwards if anything changed.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio39449 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoClean = CachePolicy.isStorageAvailable();
                boolean queue = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another list, the current item is AudioItem.empty(),
                    // so no row counts as current.
                    AudioItem current = (isPlaylistPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int totalTracks = activity.playlist.size();
                    cacheChanged = false;
                    // The loop checks isCancelled before each row, so a cancel from onStop stops
                    // it between rows.
                    for (int i = 0; ((i < totalTracks) && (!isCancelled())); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String trackUrl = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.cacheService.isCached(trackUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUrl);
                                // A completed record is demoted when
                                // CachePolicy.isStorageAvailable() was false or the file is gone.
                                // Example: the record is complete but its file was deleted, so
                                // isCachedFileAvailable is false, setCompleted(url, false) runs
                                // and cacheChanged becomes true.
                                if (cacheItem.completed && !(autoClean && activity.isCachedFileAvailable(trackUrl))) {
                                    activity.cacheService.setCompleted(trackUrl, false);
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download enabled, queued items that are downloadable
                                // and not live are started again without autoplay.
                                if (queue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.stream.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if ((!isPlaylistPlaying) || (!isCurrent)) {
                                        activity.cacheService.setState(trackUrl, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // The current row then gets STREAMING or PLAYING while the service
                            // plays, PAUSED while it is paused, and no change while it is stopped.
                            if (isPlaylistPlaying) {
                                if (isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setState(trackUrl, CacheItem.CacheState.STREAMING);
                                            cacheChanged = true;
                                        } else {
                                            activity.cacheService.setState(trackUrl, CacheItem.CacheState.PLAYING);
                                            cacheChanged = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setState(trackUrl, CacheItem.CacheState.PAUSED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the completed-flag check runs.
                    int totalTracks = activity.playlist.size();
                    cacheChanged = false;
                    for (int i = 0; ((i < totalTracks) && (!isCancelled())); ++i) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String trackUrl = item.uri;
                            if (activity.cacheService.isCached(trackUrl)
                                    && activity.cacheService.getItem(trackUrl).completed
                                    && !(autoClean && activity.isCachedFileAvailable(trackUrl))) {
                                activity.cacheService.setCompleted(trackUrl, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else {
                cacheChanged = false;
            }
            return Boolean.valueOf(cacheChanged);
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's current
     * playlist, NOT_LOADED falls back to expanding, and ERROR stops the spinner only for
     * ERROR_EXPANDING; SAVED has no branch.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean serviceHasPlaylist;
            Playlist loadedPlaylist;
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist field is replaced, so it tells whether the service
                // had no list or was on the old one.
                serviceHasPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(playlist)));
                repeatMode = getRepeatMode();
                shuffleMode = getPlaylistMode();


                // The loaded list arrives through the manager's static slot, not through the
                // intent, and the stored shuffle and repeat modes override its own.
                loadedPlaylist = Audio39449_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The adopted list is saved back through the manager straight away.
                    savePlaylist();

                    // A service that had no list, or that was on the old one, is switched to the
                    // new list even if applyPlaylistToService returned early.
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // If the service is paused on this list, the time blink resumes.
                    if ((audioService != null) && (isPlayingPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null)
                                titleBlinker.start();
                        }
                    }
                }

            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same adoption as for LOADED but without saving; the spinner is stopped whether
                // or not a list arrived.
                boolean serviceHasPlaylist2 = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode2 = getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = getPlaylistMode();


                Playlist expandedPlaylist = Audio39449_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode2;
                    playlist.shuffleMode = shuffleMode2;

                    applyPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceHasPlaylist2) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }
                stopRefreshSpinner();
            } else if (BROADCAST_PLAYLIST_MANAGER_ERROR.equals(action)) {
                String lastStatusString = intent.getStringExtra( "fr.allarel.prophetes1.PlaylistManager.extra.STATUS" );
                if( lastStatusString != null ) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus mPlaylistStatus = PlaylistStatus.valueOf(lastStatusString);
                    switch (mPlaylistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
