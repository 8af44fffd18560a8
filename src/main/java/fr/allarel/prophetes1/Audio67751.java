/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus a transport bar whose buttons, seek
 * bar and labels follow a bound AudioService, which is driven by intent actions and reports back
 * through broadcasts. The list is either built directly from resource arrays or, when expandable,
 * loaded, expanded and saved by Audio67751_PlaylistManager, whose broadcasts replace it. onStart
 * binds AudioService and AudioCacheService and registers four receivers; onStop saves, cancels,
 * unbinds and unregisters them. Shuffle and repeat modes live in shared preferences and are copied
 * onto both playlists. Row menus set tracks as system sounds, share them, show track info and
 * manage cached downloads.
 */
package fr.allarel.prophetes1;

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

public class Audio67751 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {
    /**
     * Created once in the static block and shared by every instance of this screen;
     * isParentReachable asks it whether the "material" parent can be reached from here.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    
    /**
     * Last toolbar color passed to onToolbarSwatchReady other than -1. It is painted as the
     * background of the music_controls bar.
     */
    private int toolbarColor;
    
    /**
     * Last text given to setTrackTitleText. It is saved under "StatusText" and put back on the
     * title view in onCreate, so the title survives recreation. The service receiver compares it
     * with the no_track string before it blanks the title.
     */
    private String statusText;
    
    /**
     * Set when audioConnection connects and cleared only in onDestroy. onStop unbinds without
     * clearing it, so after a restart it can still hold the previous reference until the new
     * connection replaces it. Almost every caller null-checks it first.
     */
    private AudioService audioService;
    
    /**
     * Non-null exactly while registered. onStart registers it only when null, and onStop
     * unregisters and nulls it, so repeated starts never register it twice.
     */
    private AudioServiceReceiver audioReceiver;
    
    /**
     * True from the cache connection's onServiceConnected until its onServiceDisconnected or
     * onStop. onStart binds the cache service only while this is false.
     */
    private boolean cacheBound;
    
    /**
     * Bound cache service, set when cacheConnection connects. The download, delete and rewind menu
     * actions call it directly when set; otherwise most of them start AudioCacheService with an
     * intent instead.
     */
    private AudioCacheService cacheService;
    
    /**
     * Receives RINGTONE_SET and ERROR from SetRingtoneService once setTrackAsSound has started it.
     * It is registered and released on the same start/stop pattern as audioReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    
    /**
     * Receives the playlist manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts; it
     * is the only place a loaded or expanded list replaces the current one.
     */
    private PlaylistManagerReceiver playlistReceiver;
    
    /**
     * Receives the cache service's LOADED broadcast, which follows the loadCache call made when
     * the cache service connects.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * Most recent CacheSyncTask, started each time this screen's cache file finishes loading.
     * onStop cancels it so the loop stops between items.
     */
    private CacheSyncTask cacheCheckTask;
    
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog. onPrepareDialog
     * fills its sections and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    
    /**
     * Vertical scroll of the track info description. It is saved with the dialog state, restored
     * in onCreate, applied after layout in onPrepareDialog, and reset to 0 by showTrackInfoDialog
     * so a newly fetched result starts at the top.
     */
    int trackInfoScrollY;
    
    /**
     * The six trackInfo text fields hold what the info dialog shows. setTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides
     * every section whose text is null or empty; only the title falls back to the
     * track_has_no_title string.
     */
    String trackInfoTitle;
    
    String trackInfoAlbum;
    
    String trackInfoArtist;
    
    String trackInfoYear;
    
    /**
     * Several lines of stream status built by setTrackInfo from a PlaylistResult: online state and
     * listener and bitrate figures. It is set to "" when there is no result, which hides that
     * section.
     */
    String trackInfoShoutcast;
    
    String trackInfoDescription;
    
    /**
     * Item whose info lookup is in progress. Context menu group 6 sets it before showDialog(3),
     * and onPrepareDialog(3) starts the lookup for it. It is saved as "GettingTrackInfo" and
     * cleared when the result is shown, on cancel, on a missing asset and in onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    
    /**
     * Running lookup started by onPrepareDialog(3). Cancelling the progress dialog and onDestroy
     * both cancel it with interruption and drop the reference.
     */
    TrackInfoTask trackInfoTask;
    
    /**
     * Uri compared with a live stream's uri by isNewBadHtml; when they are equal no status fetch
     * is started and the dialog shows only the title and description. It is volatile, so a write
     * from another thread is seen by the main thread. It is saved and restored under
     * "LastBad7Html".
     */
    volatile String lastErrorHtml;
    
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. True routes the list
     * through the playlist manager service, loading, expanding and saving; false builds it
     * directly in onCreate. It also gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    
    /**
     * When true, the next service connection or refreshPlaylistView call starts playback at track
     * 0 and then clears it. onCreate always starts it at false.
     */
    private boolean resumeExpandPending;
    
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    
    protected RecyclerView recyclerView;
    
    protected LinearLayoutManager layoutManager;
    
    /**
     * Refresh item found in onCreateOptionsMenu while needRefreshAction is true, or null once that
     * item has been removed. showRefreshAction and hideRefreshAction put a progress spinner on it
     * or take it off.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Remembers that the spinner was asked for before the menu existed, so onCreateOptionsMenu can
     * show it then. It is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinnerPending;
    
    /**
     * Keeps the refresh item in the options menu. It is set whenever the playlist is expandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    
    /**
     * True while the track info dialog is meant to be open. Its OK button and cancel clear it.
     * After recreation it makes onCreate ask for the saved playlist with a maximum age of 0, and
     * lets onPrepareDialog rebuild the dialog from the saved fields.
     */
    boolean showingTrackInfo;
    
    /**
     * Playlist shown in the list. It may be swapped for the service's matching copy when the
     * service connects, or for the manager's list when it loads or expands, so other code must not
     * keep an old reference.
     */
    private Playlist playlist;
    
    private AudioCacheLoader cacheLoader;
    
    /**
     * The seek bar and the text and button views below are looked up lazily whenever the field is
     * null. onStop nulls seekBar and trackTitleView so the next use fetches them again from the
     * current layout.
     */
    private SeekBar seekBar;
    
    private TextView currentTimeView;
    
    private TextView totalTimeView;
    
    /**
     * Besides onStop, playTrack also nulls this, because updateSeekBar sets the title from the
     * service's now-playing text only while the view is not yet cached.
     */
    private TextView trackTitleView;
    
    private ImageButton playButton;
    
    private ImageButton pauseButton;
    
    /**
     * -1 until onCreate resolves it through AppNames.getAppNameId. The share actions use it for
     * the "listening to" fallback text when no track text is available.
     */
    int appNameId;
    
    /**
     * Together with pendingTrackIndex this holds the sound type code (1 ringtone, 2 notification,
     * 3 alarm) and the row across the write-settings screen, the storage rationale dialog and the
     * system permission prompt. Both are reset to -1 after every outcome, and -1 means nothing is
     * waiting.
     */
    private int pendingRequestCode;
    
    private int pendingTrackIndex;
    
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    
    /**
     * One Toast created on first use and reused, so quick successive mode changes replace the text
     * on screen rather than queue several toasts.
     */
    private Toast toast;
    
    /**
     * Tint for active controls: play, pause, skip buttons, time labels, title, and the shuffle and
     * repeat icons while their mode is on. applyThemeColors sets it.
     */
    private int activeColor;
    
    /**
     * Tint for the shuffle and repeat icons while their mode is off; applyThemeColors derives it
     * from the theme's secondary text color, or uses activeColor when the theme attribute cannot
     * be resolved.
     */
    private int inactiveColor;
    
    /**
     * True between the audio connection's onServiceConnected and either its disconnect or onStop.
     */
    private boolean serviceBound;
    
    /**
     * Set before bindService is called, so an onStart during a pending connection does not bind a
     * second time. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBindRequested;
    
    /**
     * The four menu flags start true and nothing in this class changes them. Each gates both
     * adding its context menu entry and acting on the selection.
     */
    private boolean ringtoneMenuEnabled;
    
    private boolean notificationMenuEnabled;
    
    private boolean alarmMenuEnabled;
    
    private boolean shareMenuEnabled;
    
    /**
     * Keeps the share item in the options menu, pinned as an action with an icon; when false,
     * onCreateOptionsMenu removes the item.
     */
    private boolean shareMenuVisible;
    
    /**
     * Phase of the blink: each titleBlinker tick shows or hides the current time view according to
     * it and then flips it.
     */
    private boolean blinkOn;
    
    /**
     * Created when the activity is constructed, so it posts to the main thread's looper. Dialog
     * changes from lookup callbacks go through it.
     */
    private final Handler handler;
    
    /**
     * Display rotation read in onCreate; it stays -1 if the window manager returns no default
     * display.
     */
    private int rotation;
    
    /**
     * Connection used by onStart and playTrack to bind AudioService; its callbacks reconcile the
     * screen's playlist with the service's.
     */
    private ServiceConnection audioConnection;
    
    private ServiceConnection cacheConnection;
    
    /**
     * Each tick of the BlinkTimer toggles the current time view's visibility, so a paused track
     * shows a blinking elapsed time. It runs from startTitleBlink until stopTitleBlink.
     */
    private BlinkTimer titleBlinker;
    
    /**
     * Refreshes the seek bar and elapsed time from the service and reposts itself 1000 ms later
     * while the service is playing; once playback stops it is not posted again.
     */
    private Runnable progressUpdater;
    
    static {
        // Built once per class load, not per activity instance.
        Audio67751.parentChecker = new AndromoActivity.ParentChecker();
    }
    
    /**
     * A value of -1 in appNameId, the pending fields and rotation means not set yet. Both colors
     * start at the same value until applyThemeColors runs.
     */
    public Audio67751() {
        super();
        this.appNameId = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareMenuVisible = true;
        this.blinkOn = false;
        // Must exist before the dialogs and callbacks that post to it; its thread is the one that
        // constructs the activity.
        this.handler = new Handler();
        this.rotation = -1;
        this.audioConnection = new ServiceConnection() {
            // On connect, the service's playlist and this screen's list are reconciled: a
            // non-empty matching service list is adopted, an empty or missing one is given this
            // screen's list, and a non-matching one is left alone.
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // The binder is a ServiceBinder whose service field yields the AudioService
                // instance; any other binder type fails the cast.
                Audio67751.this.audioService = (AudioService)((ServiceBinder)binder).service.get();
                Audio67751.this.serviceBound = true;
                // Draws the seek bar as soon as the service is reachable, before any state
                // broadcast arrives.
                Audio67751.this.updateSeekBar();
                // A service that was already paused when the screen connects starts the elapsed
                // time blinking, as a Paused broadcast would.
                if (Audio67751.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio67751.this.startTitleBlink();
                }
                if (Audio67751.this.playlist != null && Audio67751.this.audioService != null) {
                    final Playlist servicePlaylist = Audio67751.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Adopting the service's own object lets the list and the service share
                        // current index and state; the adapter is pointed at it so the rows show
                        // that object too.
                        if (Audio67751.this.playlist.matches(servicePlaylist)) {
                            Audio67751.this.playlist = servicePlaylist;
                            // After every hand-off startIndex is set to 0 and autoplay is turned
                            // off, so connecting never starts playback by itself.
                            Audio67751.this.audioService.startIndex = 0;
                            Audio67751.this.audioService.setAutoPlay(false);
                            final AudioListAdapter audioListAdapter = (AudioListAdapter)Audio67751.this.recyclerView.getAdapter();
                            if (audioListAdapter != null) {
                                audioListAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // The service had no tracks, so this screen's list becomes the service's
                        // list.
                        Audio67751.this.audioService.setPlaylist(Audio67751.this.playlist);
                        Audio67751.this.audioService.startIndex = 0;
                        Audio67751.this.audioService.setAutoPlay(false);
                    }
                    // A pending resume starts track 0 once the playlist has been handed over.
                    if (Audio67751.this.resumeExpandPending) {
                        Audio67751.this.playTrack(0);
                        Audio67751.this.resumeExpandPending = false;
                    }
                }
                // Reads the persisted shuffle and repeat modes and repaints both icons.
                Audio67751.this.refreshIndicators();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its reference, and onStop still
                // unbinds because serviceBindRequested may be set.
                Audio67751.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            // Loading the screen's cache file is asynchronous; its LOADED broadcast, matched by
            // the same file name in AudioCacheServiceReceiver, starts CacheSyncTask.
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio67751.this.cacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
                Audio67751.this.cacheBound = true;
                Audio67751.this.cacheService.loadCache("Audio67751_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Clears the flag so the next onStart binds again.
                Audio67751.this.cacheBound = false;
                Audio67751.this.cacheLoader = null;
            }
        };
        this.titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Does nothing while the time view has not been looked up yet.
                if (Audio67751.this.currentTimeView != null) {
                    if (Audio67751.this.blinkOn) {
                        Audio67751.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio67751.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio67751.this.blinkOn = !Audio67751.this.blinkOn;
                }
            }
        });
        // Each run reads the position once; a position of -1 means the service has none, and the
        // label shows 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio67751.this.audioService != null && Audio67751.this.seekBar != null) {
                    final int position = Audio67751.this.audioService.getPosition();
                    if (position != -1) {
                        Audio67751.this.seekBar.setProgress(position);
                        Audio67751.this.setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        Audio67751.this.seekBar.setProgress(position);
                        Audio67751.this.setCurrentTimeText("0:00");
                    }
                    // Reposting only while playing ends the loop by itself after a pause or stop.
                    if (Audio67751.this.audioService.isPlaying()) {
                        Audio67751.this.seekBar.postDelayed(Audio67751.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }
    
    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Moves the service's current track into the new list and gives it to the service. If the
     * service's list matches neither list, the method returns and the service keeps its own list.
     * When the service's index still points to its current item, that index is kept; otherwise the
     * item is looked up in the new list by item and then by uri, e.g. a current item whose uri
     * sits at row 7 makes row 7 current. Invalid indexes, -1 included, are not applied.
     */
    private void applyPlaylist(final Playlist list) {
        if (this.audioService != null && list != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the matches checks below; the Playlist class decides what it
                // prepares.
                Playlist.prepareComparison();
                if (!servicePlaylist.matches((Object)this.playlist)) {
                    if (!servicePlaylist.matches(list)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.currentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.itemAt(currentIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = list.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = list.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (list.isValidIndex(currentIndex)) {
                        list.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state even when the service list matched this
                // screen's list and no index was moved.
                list.playbackState = this.audioService.getState();
            }
            // With no service list at all, the new list is handed over without a current index or
            // state.
            this.audioService.setPlaylist(list);
            this.audioService.startIndex = 0;
        }
    }
    
    /**
     * -1 means take the primary text color of the toolbar theme; when that theme attribute does
     * not resolve, activeColor keeps its previous value. The inactive color is derived from the
     * active one, then every control found in the layout is tinted, missing views being skipped.
     * Shuffle and repeat start with the inactive tint until their update methods run.
     */
    private void applyThemeColors(final int controlColor) {
        if (controlColor == -1) {
            final int attrResId;
            if ((attrResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme)) != 0) {
                this.activeColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.getThemedContext(this, attrResId));
            }
        }
        else {
            this.activeColor = controlColor;
        }
        this.inactiveColor = this.activeColor;
        final int attrResId2;
        if ((attrResId2 = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme)) != 0) {
            this.inactiveColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, attrResId2), this.activeColor);
        }
        final ImageView imageView;
        if ((imageView = (ImageView)this.findViewById(R.id.play)) != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2;
        if ((imageView2 = (ImageView)this.findViewById(R.id.pause)) != null) {
            imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView;
        if ((textView = (TextView)this.findViewById(R.id.track_title)) != null) {
            textView.setTextColor(this.activeColor);
        }
        final TextView textView2;
        if ((textView2 = (TextView)this.findViewById(R.id.time_current)) != null) {
            textView2.setTextColor(this.activeColor);
        }
        final ImageView imageView3;
        if ((imageView3 = (ImageView)this.findViewById(R.id.prev)) != null) {
            imageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4;
        if ((imageView4 = (ImageView)this.findViewById(R.id.next)) != null) {
            imageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5;
        if ((imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle)) != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6;
        if ((imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat)) != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3;
        if ((textView3 = (TextView)this.findViewById(R.id.time_total)) != null) {
            textView3.setTextColor(this.activeColor);
        }
    }
    
    /**
     * Puts the seek bar and elapsed time back to zero; used when the service reports Stopped.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }
    
    /**
     * Stores the first fully visible row, or 0 when none is fully visible, under "listIndex" in
     * this activity's private preferences, where refreshPlaylistView reads it to scroll back. When
     * a playlist exists, its playback state name and current index are stored too. commit writes
     * synchronously. Nothing is saved before the layout manager exists.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition;
            if ((firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences;
            if ((preferences = this.getPreferences(MODE_PRIVATE)) != null) {
                final SharedPreferences.Editor edit;
                if ((edit = preferences.edit()) != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.currentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * Second step of setting a sound after write-settings access: the code and row are stored
     * first so the rationale dialog and onRequestPermissionsResult can finish the job. Without
     * storage permission, either the rationale dialog or the system prompt is shown, and the
     * prompt's answer arrives in onRequestPermissionsResult with requestCode. With permission, the
     * sound is set at once and the pending values cleared.
     */
    private void setAsSoundWithStoragePermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showChoiceDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // The positive button goes on to the system prompt.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio67751.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio67751.this.pendingRequestCode);
                                break;
                            }
                            // The negative button and any other choice abandon the pending
                            // request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                Audio67751.this.pendingRequestCode = -1;
                                Audio67751.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio67751.this.pendingRequestCode = -1;
                        Audio67751.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No rationale needed, so the system prompt is shown directly with the same code.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        }
        else {
            // Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types.
            // These match the types accepted by getSoundTypeName.
            switch (requestCode) {
                case 1: {
                    this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }
    
    /**
     * Writes the elapsed time label, fetching the view on first use; nothing happens if the layout
     * has no such view.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Applies a repeat mode to the service, the current list and the icon, then stores its name
     * under "REPEAT_MODE" in the "fr.allarel.prophetes1.AudioActivity" preferences, which
     * getRepeatMode reads back. The options menu passes a null message, so only the repeat button
     * shows a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences sharedPreferences;
        if ((sharedPreferences = this.getSharedPreferences("fr.allarel.prophetes1.AudioActivity", MODE_PRIVATE)) != null) {
            final SharedPreferences.Editor edit;
            if ((edit = sharedPreferences.edit()) != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Sets the mode on this screen's list, shuffling it when the mode is SHUFFLE, then does the
     * same for the service's list, persists the name under "PLAYLIST_MODE" and repaints the icon.
     * A null or empty message skips the toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's copy is only reshuffled when it does not already hold the same tracks
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameTracks(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences sharedPreferences;
        if ((sharedPreferences = this.getSharedPreferences("fr.allarel.prophetes1.AudioActivity", MODE_PRIVATE)) != null) {
            final SharedPreferences.Editor edit;
            if ((edit = sharedPreferences.edit()) != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Writes the total time label, fetching the view on first use.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Type must be RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, because the
     * error messages pass it to getSoundTypeName, which throws on anything else.
     */
    private void setTrackAsSound(final int trackIndex, final int type) {
        // Checks run in order: storage mounted, playlist present, row index valid and item
        // present, item not a live stream, and a ringtone only on a device with telephony. Each
        // failure shows a long toast and starts nothing. Passing all checks starts
        // SetRingtoneService with the item, the playlist's folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem itemAt;
                if (this.playlist.isValidIndex(trackIndex)) {
                    itemAt = this.playlist.itemAt(trackIndex);
                }
                else {
                    itemAt = null;
                }
                if (itemAt != null) {
                    if (itemAt.stream.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("fr.allarel.prophetes1.SetRingtoneService.AUDIO_ITEM", itemAt);
                        intent.putExtra("fr.allarel.prophetes1.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("fr.allarel.prophetes1.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Gives the localized name of a sound type for use inside the error toasts.
     */
    private String getSoundTypeName(final int type) {
        String string;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                string = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                string = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                string = this.getString(R.string.alarm_sound);
                break;
            }
            // Any other type throws IllegalArgumentException.
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return string;
    }
    
    /**
     * Both buttons share one click listener, which tells them apart by which, while back or an
     * outside touch goes to the cancel listener. Callers therefore clear their pending state in
     * both listeners.
     */
    private void showChoiceDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Null or empty text is ignored. Otherwise the shared Toast is created once with empty text
     * and then retitled and shown again.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * The pause button shows only when the caller reports playing and this screen's list is the
     * one in the service. For example, while the service plays another screen's list, this screen
     * still shows play. Play and pause are always in opposite states.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        playing = playing && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * OFF and unknown modes use the plain repeat icon with the inactive tint; ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both with the active tint. Nothing happens
     * when the layout has no repeat indicator.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView;
        if ((imageView = (ImageView)this.findViewById(R.id.indicator_repeat)) == null) {
            return;
        }
        switch (repeatMode) {
            case OFF: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * SEQUENTIAL and unknown modes set the shuffle icon with the inactive tint; SHUFFLE only
     * changes the tint to active and keeps the current drawable.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton;
        if ((imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle)) == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    @Override
    public final void createContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem itemAt = this.playlist.itemAt(position);
            if (itemAt != null) {
                contextMenu.setHeaderTitle(itemAt.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone entry appears only when enabled and hasTelephony is true.
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                // Group 1 is the ringtone action, 2 notification, 3 alarm and 4 share, matching
                // the request codes used by the permission chain.
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        // Title string reported to the analytics base class.
        return this.getString(R.string.Audio67751_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * True when there is no telephony service or its phone type is not PHONE_TYPE_NONE. The
     * ringtone menu entry depends on it.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager;
        return (telephonyManager = (TelephonyManager)this.getSystemService("phone")) == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with the "material" key.
        return Audio67751.parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // 50 is the request code requestWriteSettingsPermission uses to open the system
        // write-settings screen. On return the permission is checked again; if granted with a code
        // and row still pending, the storage step runs with them, otherwise both are cleared.
        // Every result is still passed to super.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setAsSoundWithStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play always hands this screen's list to the service first, so a service
                    // holding another list switches to this one before the play action starts the
                    // current row, or row 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    // Each action string comes from the bound service and the intent targets the
                    // service's own class, so startService delivers the command to that service.
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("fr.allarel.prophetes1.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.currentIndex() : 0);
                    intent.putExtra("fr.allarel.prophetes1.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When this screen's list is loaded in the service, previous and next are sent to
                // the service; otherwise only the local selection moves and the rows redraw, with
                // no playback starting.
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter;
                    if ((adapter = this.recyclerView.getAdapter()) != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceSource.MANUAL);
                    final RecyclerView.Adapter adapter2;
                    if ((adapter2 = this.recyclerView.getAdapter()) != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the persisted mode and
                // shows a toast naming the new state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
                // toast.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            handled = true;
            switch (groupId) {
                case 1: {
                    // Setting a sound needs write-settings access first, then storage permission;
                    // either step may leave the activity and resume in onActivityResult or
                    // onRequestPermissionsResult with the pending code and row.
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAsSoundWithStoragePermission(1, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAsSoundWithStoragePermission(2, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAsSoundWithStoragePermission(3, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                // Share builds the "listening to" text for the row, falling back to the app name
                // when it is empty, and offers it through a plain-text SEND intent; failures show
                // a toast and send nothing.
                case 4: {
                    if (this.shareMenuEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem itemAt;
                            if ((itemAt = this.playlist.itemAt(itemId)) != null) {
                                final String s = this.buildListeningToText(itemAt);
                                final String text = s.length() == 0 ? this.getString(R.string.listening_to, AppNames.getName(this, this.appNameId)) : s;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                // Track info stores the row's item and opens the progress dialog;
                // onPrepareDialog(3) then starts the lookup for it.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem itemAt2;
                        if ((itemAt2 = this.playlist.itemAt(itemId)) != null) {
                            this.pendingTrackInfoItem = itemAt2;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                // Download with autoplay. Only downloadable, non-live items are queued, directly
                // when the cache service is bound, otherwise through a DOWNLOAD intent carrying
                // the uri and the autoplay flag.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem itemAt3;
                        if ((itemAt3 = this.playlist.itemAt(itemId)) != null && itemAt3.isDownloadable() && !itemAt3.stream.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(itemAt3.uri, false, true);
                            }
                            else {
                                final Intent intent = new Intent("fr.allarel.prophetes1.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("fr.allarel.prophetes1.extra.FROM_URI", itemAt3.uri);
                                intent.putExtra("fr.allarel.prophetes1.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            analyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Same as the previous group, but the download does not start playback.
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem itemAt4;
                        if ((itemAt4 = this.playlist.itemAt(itemId)) != null && itemAt4.isDownloadable() && !itemAt4.stream.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(itemAt4.uri, false, false);
                            }
                            else {
                                final Intent intent2 = new Intent("fr.allarel.prophetes1.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("fr.allarel.prophetes1.extra.FROM_URI", itemAt4.uri);
                                intent2.putExtra("fr.allarel.prophetes1.extra.AUTOPLAY", false);
                                this.startService(intent2);
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download works only while the cache service is bound; with no
                // binding nothing happens.
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem itemAt6;
                        if ((itemAt6 = this.playlist.itemAt(itemId)) != null) {
                            this.cacheService.cancelDownload(itemAt6.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    // Starts the chosen row through playTrack, as a row tap does.
                    this.playTrack(itemId);
                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrack(itemId);
                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause applies only when this screen's list is in the service and the row is
                    // its current track; autoplay is turned off before the pause action is sent.
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    // Stop has the same guard as pause and sends the stop action.
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    // Rewinding the current track seeks the service to 0 and resets the cached
                    // progress; any other row only resets cached progress, which needs a bound
                    // cache service. Rows redraw only when one of these happened.
                    if (this.audioService != null && this.playlist != null) {
                        int n2;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.urlAt(itemId), 0);
                            }
                            n2 = 1;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.urlAt(itemId), 0);
                            n2 = 1;
                        }
                        else {
                            n2 = 0;
                        }
                        if (n2 != 0) {
                            final RecyclerView.Adapter adapter;
                            if ((adapter = this.recyclerView.getAdapter()) != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Deleting the cached file goes to the bound service directly, or otherwise
                    // through a DELETE intent with the uri.
                    if (this.playlist != null) {
                        final AudioItem itemAt5;
                        if ((itemAt5 = this.playlist.itemAt(itemId)) != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(itemAt5.uri);
                            }
                            else {
                                final Intent intent3 = new Intent("fr.allarel.prophetes1.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("fr.allarel.prophetes1.extra.FROM_URI", itemAt5.uri);
                                this.startService(intent3);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(menuItem);
                    break;
                }
            }
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        // Order matters: the controls stub is inflated before the buttons are looked up, since
        // they live in its layout. Saved state is restored before the playlist is chosen, because
        // the dialog flags set the load age. The theme colors are applied last, once every control
        // exists.
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio67751_activity_title);
        final ViewStub viewStub;
        if ((viewStub = (ViewStub)this.findViewById(R.id.music_controls)) != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            // When inflation yields nothing the stub is hidden so it takes no space.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton;
        if ((imageButton = (ImageButton)this.findViewById(R.id.prev)) != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2;
        if ((imageButton2 = (ImageButton)this.findViewById(R.id.next)) != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3;
        if ((imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle)) != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4;
        if ((imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat)) != null) {
            imageButton4.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppNames.getAppNameId(this);
        }
        boolean restoringTrackInfo = false;
        if (bundle != null) {
            // Restoring track info is true when the dialog was open or a lookup was pending at
            // save time.
            restoringTrackInfo = (this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo"));
            this.lastErrorHtml = bundle.getString("LastBad7Html");
            if ((this.pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo")) != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // A saved title is put back at once, before the service connects.
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            this.refreshSpinnerPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.resumeExpandPending = false;
        // Only when the manager is not already loading does this screen start a load or build the
        // list; otherwise it waits for the manager's broadcast.
        if (!Audio67751_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio67751_track_types, R.array.Audio67751_track_files);
            if (this.playlistExpandable) {
                // An expandable list always gets the refresh menu item.
                this.needRefreshAction = true;
                long maxAgeMillis;
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    // 86400000 ms is 24 hours, passed as MAX_AGE_MILLISECS; with the track info
                    // dialog open or being restored, 0 is passed instead.
                    maxAgeMillis = 86400000L;
                }
                else {
                    maxAgeMillis = 0L;
                }
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                // A list that cannot be expanded is built directly from the resource arrays with
                // the persisted modes and this class as owner, then shown at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio67751/playlist_287140_266178_67751";
                final Playlist.PlaylistExpander withResources = expander.withResources(this, R.array.Audio67751_track_files, R.array.Audio67751_track_titles, R.array.Audio67751_track_descriptions, R.array.Audio67751_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = this.getShuffleMode();
                withResources.repeatMode = this.getRepeatMode();
                withResources.owner = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshPlaylistView();
            }
        }
        else {
            if (bundle == null) {
                // Only a fresh start sets both flags here; after recreation the restored values
                // are kept.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio67751_track_types, R.array.Audio67751_track_files);
            }
            // An expansion already under way shows the spinner, or marks it pending until the menu
            // exists.
            if (Audio67751_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBannerAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay;
        // The rotation is read once per creation; a change of rotation recreates the activity.
        if ((defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay()) != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a control
        // color.
        this.applyThemeColors(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Either dismissal clears showingTrackInfo so the dialog is not reopened after
                // recreation.
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio67751.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio67751.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling interrupts the running lookup and drops the pending item, so
                        // its callback no longer has an item to show; without a task the dialog
                        // just closes.
                        if (Audio67751.this.trackInfoTask != null) {
                            Audio67751.this.trackInfoTask.cancel(true);
                            Audio67751.this.trackInfoTask = null;
                            Audio67751.this.pendingTrackInfoItem = null;
                            Audio67751.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater;
        (menuInflater = this.getMenuInflater()).inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item;
            if ((item = menu.findItem(R.id.share)) != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinnerPending) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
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
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // Always shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the list is expanded again so the rows can
                // return to it.
                this.savePlaylistState();
                this.expandPlaylist();
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String string = "";
                // With a track in the service, the now-playing text is used unless it is empty or
                // the no_track string, and a shareable uri is appended after a space. Otherwise
                // the screen's current item is described. An empty result falls back to the app
                // name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlayingText;
                    if ((nowPlayingText = this.audioService.getNowPlayingText()) != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        string = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem currentItem;
                    if ((currentItem = this.audioService.getCurrentItem()) != null && currentItem.isUriShareable()) {
                        if (string.length() > 0) {
                            string = string + " ";
                        }
                        string = string + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.currentIndex() != -1) {
                    string = this.buildListeningToText(this.playlist.currentItem());
                }
                final String text = string.length() == 0 ? this.getString(R.string.listening_to, AppNames.getName(this, this.appNameId)) : string;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // An unhandled item still gets the base class's handling.
        return handled || super.onOptionsItemSelected(menuItem);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the stored scroll row and track current even if the process
        // is killed afterwards.
        this.savePlaylistState();
        this.retainingInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView;
                if ((textView = (TextView)this.trackInfoView.findViewById(R.id.title_text)) != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    }
                    else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        final ScrollView scrollView;
                        if ((scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview)) != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio67751.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // For the progress dialog the lookup depends on the item: a live stream fetches its
            // status unless its uri equals lastErrorHtml, an asset is read from the app's assets,
            // and anything else is fetched by uri. Each task's callback ends in
            // showTrackInfoDialog or the unavailable message.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.stream.isLive()) {
                    if (this.isNewBadHtml(item.uri)) {
                        final MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio67751_StreamStatusCallback(this, item));
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] { item.uri });
                    }
                    else {
                        this.showTrackInfoDialog(item, PlaylistResult.empty());
                    }
                }
                else {
                    // Every callback carries the item it was started for, so a later change to
                    // pendingTrackInfoItem does not affect which item's info is shown.
                    // Local items are read from the app's assets; any other item is fetched by
                    // URL.
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(new Audio67751_TrackInfoCallback(this, item));
                        this.trackInfoTask = assetTask;
                        try {
                            final String url = item.uri;
                            // A list still loading after a recreation gives the folder of every list.
                            final String folder = this.playlist != null ? this.playlist.folder : Playlist.ASSET_FOLDER;
                            // With folder "audio" and uri "a.mp3" the asset path is "audio/a.mp3";
                            // a null or empty folder leaves the uri as the path.
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            // openFd throws IOException when the asset is missing, which leads to
                            // the catch below.
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            // A missing asset clears the pending lookup. Closing the progress dialog
                            // and the toast are posted through the handler rather than done
                            // straight from dialog preparation.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio67751_TrackInfoUnavailable(this));
                            }
                        }
                    }
                    else {
                        final MetadataTask metadataTask = new MetadataTask(new Audio67751_TrackInfoCallback(this, item));
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                    }
                }
            }
            else if (this.handler != null) {
                // Without a pending item there is nothing to look up, so the unavailable message
                // is posted and the dialog closes.
                this.handler.post(new Audio67751_TrackInfoUnavailable(this));
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item;
        if ((item = menu.findItem(R.id.shuffle_mode)) != null) {
            final SubMenu subMenu;
            if ((subMenu = item.getSubMenu()) != null) {
                MenuItem menuItem;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        final MenuItem item2;
        if ((item2 = menu.findItem(R.id.repeat_mode)) != null) {
            final SubMenu subMenu2;
            if ((subMenu2 = item2.getSubMenu()) != null) {
                MenuItem menuItem2 = null;
                switch (this.getRepeatMode()) {
                    case OFF: {
                        menuItem2 = subMenu2.findItem(R.id.repeat_mode_off);
                        break;
                    }
                    case ONE_TRACK: {
                        menuItem2 = subMenu2.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS: {
                        menuItem2 = subMenu2.findItem(R.id.repeat_mode_all);
                        break;
                    }
                    default: {
                        menuItem2 = subMenu2.findItem(R.id.repeat_mode_off);
                        break;
                    }
                }
                if (menuItem2 != null) {
                    menuItem2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Uses the same code mapping as setAsSoundWithStoragePermission. It acts only on a non-empty
     * result whose first entry is granted. The pending fields are cleared for every code,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio67751_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastErrorHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById;
            if ((viewById = this.trackInfoView.findViewById(R.id.scrollview)) != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinnerPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Player type is read again on every start, so a preference changed elsewhere applies on
        // return.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // The bind intent carries the START action and a player type of 0; the connection
            // callback does the reconciling once it connects.
            final Intent intent = new Intent("fr.allarel.prophetes1.audio.action.START", null, this, AudioService.class);
            intent.putExtra("fr.allarel.prophetes1.extra.PLAYER_TYPE", 0);
            // Binding also creates the service.
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, which onStop guarantees, and
        // every filter adds the DEFAULT category.
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("fr.allarel.prophetes1.broadcast.STATE_CHANGED");
            intentFilter.addAction("fr.allarel.prophetes1.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("fr.allarel.prophetes1.broadcast.POSITION_CHANGED");
            intentFilter.addAction("fr.allarel.prophetes1.broadcast.TRACK_CHANGED");
            intentFilter.addAction("fr.allarel.prophetes1.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            this.registerReceiver(this.audioReceiver, intentFilter);
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("fr.allarel.prophetes1.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("fr.allarel.prophetes1.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            this.registerReceiver(this.ringtoneReceiver, intentFilter2);
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("fr.allarel.prophetes1.Audio67751.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("fr.allarel.prophetes1.Audio67751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("fr.allarel.prophetes1.Audio67751.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("fr.allarel.prophetes1.Audio67751.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("fr.allarel.prophetes1.Audio67751.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            this.registerReceiver(this.playlistReceiver, intentFilter3);
        }
        if (this.cacheReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter("fr.allarel.prophetes1.AudioCache.broadcast.LOADED");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.registerReceiver(this.cacheReceiver, intentFilter4);
        }
        // Draws the seek bar with whatever service reference is already held; the connection
        // callback draws it again once bound.
        this.updateSeekBar();
    }
    
    /**
     * The playlist is saved unless the manager is already saving. Background work is cancelled,
     * then the services and receivers are released.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped when the manager is already saving, so two saves do not overlap.
        if (this.playlistExpandable && !Audio67751_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheCheckTask != null) {
            this.cacheCheckTask.cancel(true);
            this.cacheCheckTask = null;
        }
        // A bind still pending, or left after a disconnect, is unbound too.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // Nulling the cached views makes the next start look them up again, and hiding the spinner
        // also clears any pending spinner request.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }
    
    /**
     * A toolbar color of -1 leaves the controls background as it is. The theme colors are
     * reapplied with controlColor every time.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int controlColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout;
            if ((linearLayout = (LinearLayout)this.findViewById(R.id.music_controls)) != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(controlColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    private String buildListeningToText(final AudioItem audioItem) {
        // Builds "title (artist, album, year)" from the non-empty parts, e.g. title "Song", artist
        // "A", year "1999" gives "Song (A, 1999)", followed by a space and the uri when the item's
        // uri is shareable. An item without a title uses its uri alone, or "", with no shareable
        // check. A null item gives "". The result always goes through the listening_to string.
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String s = text + " (";
                    if (hasArtist) {
                        s = s + artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        s = s + album;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        s = s + year;
                    }
                    text = s + ")";
                }
                if (audioItem.isUriShareable()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            }
            else {
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }
        return this.getString(R.string.listening_to, text);
    }
    
    private boolean canWriteSettings() {
        // Before Android M apps could always write system settings, so only M and later ask
        // Settings.System.canWrite.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    
    private void expandPlaylist() {
        // Hands the manager an empty expander list with the current modes, then asks it to expand
        // the resource arrays into that list and save the result to Audio67751_playlist.json. The
        // spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        final Intent intent = new Intent("fr.allarel.prophetes1.Audio67751.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio67751_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio67751/playlist_287140_266178_67751";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.owner = this.getClass().getName();
        Audio67751_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.FILES_RES_ID", R.array.Audio67751_track_files);
        intent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio67751_track_titles);
        intent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio67751_track_descriptions);
        intent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio67751_track_types);
        intent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.FILENAME", "Audio67751_playlist.json");
        intent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }
    
    private Playlist.RepeatMode getRepeatMode() {
        // Shared preferences are the source of truth for repeat mode, defaulting to OFF. A stored
        // name that is not a RepeatMode constant makes valueOf throw.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("fr.allarel.prophetes1.AudioActivity", MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    private Playlist.ShuffleMode getShuffleMode() {
        // Shuffle mode is read the same way, defaulting to SEQUENTIAL; an unknown stored name
        // makes valueOf throw.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("fr.allarel.prophetes1.AudioActivity", MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode = null;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    private boolean hasCachedFile(final String url) {
        // True only for a non-empty url while the cache service is bound and the file at its cache
        // path exists.
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getFilePath(url)).exists();
    }
    
    void hideRefreshAction() {
        // Removes the spinner action view and clears any pending spinner request, so
        // onCreateOptionsMenu does not attach one later.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.refreshSpinnerPending = false;
    }
    
    private boolean isPlaylistPlaying() {
        // True when the service's list matches this screen's list, which means this screen's list
        // is loaded in the service, not that audio is audible.
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }
    
    private void loadPlaylist(final long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to a new
        // expansion.
        final Intent intent = new Intent("fr.allarel.prophetes1.Audio67751.PlaylistManager.action.LOAD", null, this, Audio67751_PlaylistManager.class);
        intent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.FILENAME", "Audio67751_playlist.json");
        intent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    private void playTrack(final int index) {
        // The current index is set even when no service is available, so the selection survives
        // until play is pressed.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem item;
        if (audioListAdapter != null) {
            item = audioListAdapter.getItem(index);
        }
        else {
            item = null;
        }
        // Playback needs both an adapter item at the index and a service; the playlist is handed
        // over, autoplay is turned off and the play action names the index.
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("fr.allarel.prophetes1.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            // Without a live binding the same play intent is used to bind, so the connection
            // callback redraws the controls; with one, the seek bar is redrawn directly.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }
    
    private boolean isNewBadHtml(final String uri) {
        // A null uri is never new, so no status fetch starts for it.
        return uri != null && !uri.equals(this.lastErrorHtml);
    }
    
    private void refreshIndicators() {
        // Repaints both indicators from the persisted modes, not from the playlist fields.
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }
    
    void refreshPlaylistView() {
        // The first call creates the adapter with this activity as row click listener and context
        // menu creator; later calls only swap the list. The saved scroll row is then restored. A
        // pending resume plays track 0 when the service is stopped, or paused on a different list.
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio67751));
            }
            else {
                final AudioListAdapter audioListAdapter2;
                if ((audioListAdapter2 = (AudioListAdapter)this.recyclerView.getAdapter()) != null) {
                    audioListAdapter2.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences;
            if ((preferences = this.getPreferences(MODE_PRIVATE)) != null) {
                final int int1 = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(int1);
                }
            }
            if (this.resumeExpandPending && this.playlist != null && this.audioService != null) {
                final boolean sameAs = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrack(0);
                }
                this.resumeExpandPending = false;
            }
        }
    }
    
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // Stores the code and row, then explains the request; OK opens the system write-settings
        // screen for this package, whose return is handled in onActivityResult with code 50.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showChoiceDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:fr.allarel.prophetes1"));
                        Audio67751.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Audio67751.this.pendingRequestCode = -1;
                        Audio67751.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio67751.this.pendingRequestCode = -1;
                Audio67751.this.pendingTrackIndex = -1;
            }
        });
    }
    
    private void savePlaylist() {
        // The list is passed through the manager's current playlist slot before the SAVE action
        // starts, so the manager saves this exact object to Audio67751_playlist.json.
        final Intent intent = new Intent("fr.allarel.prophetes1.Audio67751.PlaylistManager.action.SAVE", null, this, Audio67751_PlaylistManager.class);
        intent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.FILENAME", "Audio67751_playlist.json");
        Audio67751_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    private void showRefreshAction() {
        // The spinner is shown as the refresh item's action view in place of its icon.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, new ProgressBar(this));
            this.refreshSpinnerPending = false;
        }
        else {
            // The menu is not created yet; show the action once it is
            this.refreshSpinnerPending = true;
        }
    }
    
    void showTrackInfoDialog(final AudioItem audioItem, final PlaylistResult playlistResult) {
        // Called from the lookup callbacks and from onPrepareDialog. The task and item are cleared
        // at once, while the dialog swap is posted to the handler: the progress dialog is removed,
        // the fields are filled, the scroll reset, and the info dialog opened.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio67751.this.removeDialog(3);
                    Audio67751.this.setTrackInfo(audioItem, playlistResult);
                    Audio67751.this.trackInfoScrollY = 0;
                    Audio67751.this.showingTrackInfo = true;
                    Audio67751.this.showDialog(2);
                }
            });
        }
    }
    
    private void setTrackInfo(final AudioItem audioItem, final PlaylistResult playlistResult) {
        // Without a result, or with the value returned by PlaylistResult.empty(), the dialog shows
        // only the title and the status section is blank. Otherwise a non-empty stream title goes
        // under the title after a blank line, and the status lists online state, current and
        // unique listeners, peak, maximum and bitrate on separate lines.
        if (playlistResult == null || playlistResult == PlaylistResult.empty()) {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        else {
            final String lineSeparator = System.getProperty("line.separator");
            if (playlistResult.streamTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + playlistResult.streamTitle();
            }
            else {
                this.trackInfoTitle = audioItem.title;
            }
            this.trackInfoShoutcast = (playlistResult.online != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline)) + lineSeparator + this.getString(R.string.metadata_current_listeners, playlistResult.currentListeners, playlistResult.uniqueListeners) + lineSeparator + this.getString(R.string.metadata_peak_listeners, playlistResult.peakListeners) + lineSeparator + this.getString(R.string.metadata_max_listeners, playlistResult.maxListeners) + lineSeparator + this.getString(R.string.metadata_bitrate, playlistResult.bitrate);
        }
        // Artist, album and year are always blanked here, so onPrepareDialog hides those sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }
    
    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }
    
    private void stopTitleBlink() {
        // Stopping needs the time view; it is then forced visible so a stop in the hidden phase
        // does not leave it blank.
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    private void updateSeekBar() {
        // The seek bar is fetched again on every call. It is enabled only while this screen's list
        // is in the service, and otherwise disabled, leaving the play and pause buttons as they
        // were.
        if ((this.seekBar = (SeekBar)this.findViewById(R.id.seekbar)) != null) {
            if (this.audioService != null && this.isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The service's duration sets the maximum, so progress values are in the same
                    // unit as getPosition and seekTo.
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration;
                    if ((duration = this.audioService.getDuration()) != -1) {
                        this.setTotalTimeText(TimeFormat.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Starts the one-second refresh loop when the service is already playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on every call, replacing the previous one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek, and only while this screen's list is in the
                        // service; the elapsed label follows the thumb either way.
                        if (fromUser && Audio67751.this.audioService != null) {
                            if (Audio67751.this.isPlaylistPlaying()) {
                                Audio67751.this.audioService.seekTo(progress);
                            }
                            Audio67751.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseVisibility(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }
    
    private void setTrackTitleText(final String statusText) {
        // The text is stored even when the title view cannot be found, so it is still saved with
        // the instance state.
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            this.playTrack(position);
            analyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("fr.allarel.prophetes1.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("fr.allarel.prophetes1.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless this screen's list is loaded in the service, so
            // another screen's playback does not change these controls.
            if (Audio67751.this.isPlaylistPlaying()) {
                if ("fr.allarel.prophetes1.broadcast.STATE_CHANGED".equals(action)) {
                    final String stringExtra = intent.getStringExtra("fr.allarel.prophetes1.extra.STATE");
                    // The STATE extra must hold the name of a PlaybackState constant for valueOf
                    // to accept it.
                    switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                        // Preparing resets the elapsed time and shows pause ahead of real
                        // playback; Playing redraws the whole seek bar and restarts its refresh;
                        // Paused blinks the time; Stopped resets everything and blanks the title
                        // unless it already reads no_track.
                        case Preparing: {
                            if (Audio67751.this.audioService != null) {
                                Audio67751.this.setTrackTitleText(Audio67751.this.audioService.getNowPlayingText());
                            }
                            Audio67751.this.updatePlayPauseVisibility(true);
                            Audio67751.this.stopTitleBlink();
                            if (Audio67751.this.seekBar != null) {
                                Audio67751.this.seekBar.setProgress(0);
                            }
                            Audio67751.this.setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            Audio67751.this.resetSeekBar();
                            Audio67751.this.updatePlayPauseVisibility(false);
                            Audio67751.this.stopTitleBlink();
                            if (Audio67751.this.statusText != null && !Audio67751.this.statusText.equals(Audio67751.this.getString(R.string.no_track))) {
                                Audio67751.this.setTrackTitleText("");
                            }
                            break;
                        }
                        case Playing: {
                            Audio67751.this.updateSeekBar();
                            Audio67751.this.updatePlayPauseVisibility(true);
                            Audio67751.this.stopTitleBlink();
                            break;
                        }
                        case Paused: {
                            Audio67751.this.updatePlayPauseVisibility(false);
                            Audio67751.this.startTitleBlink();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Rows are redrawn after every state change so they reflect the new state.
                    final RecyclerView.Adapter adapter;
                    if ((adapter = Audio67751.this.recyclerView.getAdapter()) != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("fr.allarel.prophetes1.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio67751.this.seekBar != null) {
                        final int intExtra = intent.getIntExtra("fr.allarel.prophetes1.extra.SEEK_POSITION", 0);
                        Audio67751.this.seekBar.setProgress(intExtra);
                        Audio67751.this.setCurrentTimeText(TimeFormat.format(intExtra));
                    }
                }
                else if ("fr.allarel.prophetes1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes the no_track string; a text that arrives
                    // while the service is stopped blanks the title unless it already reads
                    // no_track.
                    String string = intent.getStringExtra("fr.allarel.prophetes1.extra.NOW_PLAYING_TEXT");
                    if (string != null && string.length() != 0) {
                        if (Audio67751.this.audioService != null && Audio67751.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio67751.this.statusText != null && !Audio67751.this.statusText.equals(Audio67751.this.getString(R.string.no_track))) {
                            string = "";
                        }
                    }
                    else {
                        string = Audio67751.this.getString(R.string.no_track);
                    }
                    Audio67751.this.setTrackTitleText(string);
                }
                else if ("fr.allarel.prophetes1.broadcast.ERROR".equals(action)) {
                    final String stringExtra = intent.getStringExtra("fr.allarel.prophetes1.extra.ERROR_MESSAGE");
                    // A null error message leaves the current title in place.
                    if (stringExtra != null) {
                        Audio67751.this.setTrackTitleText(stringExtra);
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Once this screen's cache state file is read, the rows' cache entries are brought in
            // line with the files and the player.
            if ("Audio67751_cache.dat".equals(intent.getStringExtra("fr.allarel.prophetes1.extra.FILENAME"))) {
                Audio67751.this.cacheCheckTask = new CacheSyncTask();
                Audio67751.this.cacheCheckTask.activity = Audio67751.this;
                Audio67751.this.cacheCheckTask.execute();
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Whether the service should get the new list is decided before this.playlist is
            // replaced, so it compares the service's list with the old one; a service with no list
            // also qualifies. The manager's list then takes the persisted modes, inherits the
            // service's track, is shown and saved, and is handed to the service if qualified.
            if ("fr.allarel.prophetes1.Audio67751.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean b;
                if (Audio67751.this.audioService == null) {
                    b = false;
                }
                else if (Audio67751.this.audioService.getPlaylist() == null || Audio67751.this.audioService.getPlaylist().matches(Audio67751.this.playlist)) {
                    b = true;
                }
                else {
                    b = false;
                }
                final Playlist.RepeatMode repeatMode = Audio67751.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio67751.this.getShuffleMode();
                final Playlist currentPlaylist;
                if ((currentPlaylist = Audio67751_PlaylistManager.getCurrentPlaylist()) != null) {
                    Audio67751.this.playlist = currentPlaylist;
                    Audio67751.this.playlist.repeatMode = repeatMode;
                    Audio67751.this.playlist.shuffleMode = shuffleMode;
                    Audio67751.this.applyPlaylist(Audio67751.this.playlist);
                    Audio67751.this.refreshPlaylistView();
                    Audio67751.this.refreshIndicators();
                    Audio67751.this.savePlaylist();
                    if (b) {
                        Audio67751.this.audioService.setPlaylist(Audio67751.this.playlist);
                        Audio67751.this.audioService.startIndex = 0;
                    }
                    Audio67751.this.updateSeekBar();
                    // After the list is replaced, a paused service restarts the elapsed-time
                    // blink, as a Paused broadcast would.
                    if (Audio67751.this.audioService != null && Audio67751.this.isPlaylistPlaying() && Audio67751.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio67751.this.startTitleBlink();
                    }
                }
            }
            else if ("fr.allarel.prophetes1.Audio67751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved list that could not be loaded is rebuilt by expanding the resource
                // arrays.
                Audio67751.this.expandPlaylist();
            }
            else if ("fr.allarel.prophetes1.Audio67751.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded lists are handled like loaded ones except that no save is started here,
                // since expandPlaylist asks the manager to save after expanding. The spinner is
                // hidden even when the manager returns no list.
                boolean b2;
                if (Audio67751.this.audioService == null) {
                    b2 = false;
                }
                else if (Audio67751.this.audioService.getPlaylist() == null || Audio67751.this.audioService.getPlaylist().matches(Audio67751.this.playlist)) {
                    b2 = true;
                }
                else {
                    b2 = false;
                }
                final Playlist.RepeatMode repeatMode2 = Audio67751.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio67751.this.getShuffleMode();
                final Playlist currentPlaylist2;
                if ((currentPlaylist2 = Audio67751_PlaylistManager.getCurrentPlaylist()) != null) {
                    Audio67751.this.playlist = currentPlaylist2;
                    Audio67751.this.playlist.repeatMode = repeatMode2;
                    Audio67751.this.playlist.shuffleMode = shuffleMode2;
                    Audio67751.this.applyPlaylist(Audio67751.this.playlist);
                    Audio67751.this.refreshPlaylistView();
                    Audio67751.this.refreshIndicators();
                    if (b2) {
                        Audio67751.this.audioService.setPlaylist(Audio67751.this.playlist);
                        Audio67751.this.audioService.startIndex = 0;
                    }
                }
                Audio67751.this.hideRefreshAction();
            }
            else if ("fr.allarel.prophetes1.Audio67751.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("fr.allarel.prophetes1.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // The STATUS extra must hold a PlaylistStatus name; only ERROR_EXPANDING has
                    // an effect, hiding the spinner.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            Audio67751.this.hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Reconciles this screen's cache entries with the files on storage and with the player. It
     * reads the activity's fields from the background thread and returns whether any entry
     * changed; onPostExecute then redraws the rows unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Audio67751 activity;
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean)o;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter;
                if ((adapter = this.activity.recyclerView.getAdapter()) != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed;
            // Without a playlist or a bound cache service there is nothing to check, and the
            // result is false.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                final boolean storageAvailable = CachePolicy.isStorageAvailable();
                final boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean playlistPlaying = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is the comparison
                    // item, so the later check for the current track only tests against it.
                    final AudioItem currentItem = playlistPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.itemAt(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.cacheService.isCached(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                // Finished entries whose file is gone are dropped from the cache
                                if (cacheItem.completed && !(storageAvailable && this.activity.hasCachedFile(url))) {
                                    this.activity.cacheService.setCompleted(url, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, a queued entry is started when its item
                                // is downloadable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.stream.isLive()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isCurrent)) {
                                    this.activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry is set to STREAMING, PLAYING or PAUSED
                            // from the service's state, and counted as a change each time.
                            if (playlistPlaying && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no service, only the finished-but-missing check runs, since play states
                    // cannot be compared.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.itemAt(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (this.activity.cacheService.isCached(url) && this.activity.cacheService.getItem(url).completed && !(storageAvailable && this.activity.hasCachedFile(url))) {
                                this.activity.cacheService.setCompleted(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            return Boolean.valueOf(changed);
        }
    }
}
