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
 * Audio list screen. It shows the playlist, drives playback through AudioService, and offers
 * per-track ringtone, share, cache and track info actions. Views are wired in onCreate(). The
 * player and cache service bindings and the four broadcast receivers are set up in onStart() and
 * released in onStop().
 */
public class Audio77650 extends AndromoActivity
        implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator, View.OnClickListener {

    private static boolean initialized = true;
    /**
     * One checker shared by every instance of this screen; isParentReachable() passes it this
     * activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Named preferences file holding the shuffle and repeat modes, written by setShuffleMode() and
     * setRepeatMode() and read by getShuffleMode() and getRepeatMode(). It is separate from
     * getPreferences(), which holds the list scroll position.
     */
    private static final String PREFS_NAME = "fr.allarel.prophetes1.AudioActivity";
    /**
     * The stored values are enum constant names, and the getters parse them with valueOf(), so a
     * stored name that no longer matches a constant would throw when read.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Index file the cache service is asked to load on connect; AudioCacheServiceReceiver compares
     * the broadcast's FILENAME extra against it, so only a load of this file starts CacheSyncTask.
     */
    private static final String AUDIO_CACHE_FILENAME = "Audio77650_cache.dat";

    /**
     * Maximum playlist age passed to loadPlaylist() on a normal create and on a restart with a
     * SAVED status; onCreate() passes 0 instead while track info is showing or being restored.
     */
    private static final long MILLISECS_IN_ONE_DAY = 1000 * 60 * 60 * 24 /* 86,400,000 */;

    /**
     * Context menu group ids: onContextItemSelected() switches on the group id while the item id
     * carries the track position, so every group value must stay distinct, including from the
     * literal groups 13 to 18 handled there.
     */
    private static final int CONTEXT_MENU_RINGTONE_ID = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_ID = 2;
    private static final int CONTEXT_MENU_ALARM_ID = 3;
    private static final int CONTEXT_MENU_SHARE_ID = 4;

    private static final int CONTEXT_MENU_TRACK_INFO_ID = 6;

    /**
     * Both start a download of a non-live, downloadable track; 11 sends an autoplay flag of true
     * and 12 a flag of false, by direct call or by intent.
     */
    private static final int CONTEXT_MENU_SAVE_CACHE_ID = 11;
    private static final int CONTEXT_MENU_AUTOPLAY_CACHE_ID = 12;

    private static final int CONTEXT_MENU_DELETE_CACHE_ID = 19;

    /**
     * Permission request codes; they double as the pendingRequestCode values that
     * requestSetSoundPermission() and onRequestPermissionsResult() map to a RingtoneManager type.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult() continues the pending
     * sound request when it returns with permission granted.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids: the wait dialog's onPrepareDialog() starts the metadata fetch, and
     * showTrackInfo() later removes it and shows the info dialog with the result.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_WAIT_FOR_TRACK_INFO_ID = 3;

    /**
     * Background of the music controls bar, set only when onToolbarSwatchReady() gets a primary
     * color other than -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle(); it is saved in the instance state and compared against
     * the no-track string to decide whether a stop blanks the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Cache reconciliation currently running, started by AudioCacheServiceReceiver and cancelled
     * in onStop().
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog(); onPrepareDialog() fills
     * its fields and onSaveInstanceState() reads its scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Vertical offset of the info dialog's scroll view, saved across recreation and reapplied
     * after the description is set; showTrackInfo() resets it to 0 for each new result.
     */
    int trackInfoScrollY;

    /**
     * Texts for the info dialog's sections. A null or empty value hides the matching heading,
     * divider and text in onPrepareDialog(); all six are saved and restored with the instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched: set by the track info action, read by the wait dialog's
     * onPrepareDialog() to start the fetch, cleared by showTrackInfo(), the wait dialog's cancel
     * or onDestroy(), and saved in the instance state while set.
     */
    AudioItem pendingTrackItem;
    /**
     * Background task fetching the pending track's info, kept so the wait dialog's cancel and
     * onDestroy() can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri checked by isNewHtml(): a live stream whose uri equals it skips the network fetch and
     * shows empty info. Being volatile, a write made on another thread is seen by the next read
     * here; it is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable() over the track type and file arrays. When true, the list
     * comes from Audio77650_PlaylistManager, is saved in onStop() and reloaded or re-expanded in
     * onRestart().
     */
    private boolean playlistExpandable;
    /**
     * When true, the service connection callback and updateRecyclerAdapter() start track 0 and
     * then clear it.
     */
    private boolean needsRefresh;
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item of the options menu, or null before the menu exists or when the list has no
     * refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was null, so onCreateOptionsMenu() can
     * start the spinner once the item exists; it is also saved in the instance state.
     */
    private boolean startProgress;
    /**
     * Whether the options menu keeps the refresh item; it is set true together with an expandable
     * list.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog is up; its OK and cancel clear it. When restored as true,
     * onCreate() passes a maximum age of 0 to loadPlaylist().
     */
    boolean showingTrackInfo;

    /**
     * This screen's list. It can be replaced by the service's instance when they match, or by a
     * loaded or expanded list from the playlist manager; the adapter and the service are updated
     * after each replacement.
     */
    private Playlist playlist;
    private AudioCacheLoader cacheSession;

    /**
     * Views found lazily through findViewById() and cached; onStop() clears seekBar and
     * trackTitleView so they are looked up again later.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means unset. onCreate() fills it once from AppNames, and the share fallback passes it
     * back to AppNames.getName().
     */
    int appNameId = -1;

    /**
     * Sound request waiting on a permission step, with the track position it applies to; -1 in
     * both means none. Each path that declines, cancels or completes the step resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart().
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast(); each message replaces its text and shows it again rather
     * than creating a new toast.
     */
    private Toast toast = null;

    // set from Action Bar theme; if set, used for buttons and seek bar
    private int iconColor = 0xdfffffff;
    /**
     * Colour for the shuffle and repeat indicators in their off state; applyToolbarTheme() sets it
     * from iconColor and then, when a toolbar theme resolves, from that theme's secondary text
     * colour.
     */
    private int tintColor = 0xdfffffff;

    /**
     * Set when onServiceConnected() runs and cleared on disconnect or in onStop().
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind of the player has been requested, so onStart() does not bind again
     * while the connection is still pending; onStop() clears it with the binding.
     */
    private boolean serviceStarted = false;
    /**
     * createContextMenu() adds an entry, and onContextItemSelected() acts on it, only while its
     * flag is true; the ringtone entry also needs telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu() removes the share item; when true it shows it always in
     * the action bar with the share icon.
     */
    private boolean shareMenuVisible = true;

    // toggled by the blink timer to show or hide the current time
    private boolean blinkVisible = false;

    /**
     * A Handler made with no Looper argument binds to the thread that constructs the activity, so
     * the runnables posted by showTrackInfo() and the info fetch paths run on that thread, where
     * dialogs can be shown.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured once in onCreate().
     */
    private int screenRotation = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and its service reference read, so the player's
            // binder must be a ServiceBinder holding an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            updateSeekBar();
            // A paused player shows its time blinking, the same as the Paused broadcast case.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // initialize and apply tracklist here
            if (playlist != null && audioService != null) {
                // A service list that is non-empty but does not match this screen's list is left
                // alone; this screen keeps its own list.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // an active service playlist exists; use it if it is the same playlist.
                    if (playlist.matches(servicePlaylist)) {
                        // Taking the service's instance means the track index and playback state
                        // are shared between the service and this screen from here on.
                        playlist = servicePlaylist;
                        // Resets the start index and turns autoplay off, the same pair written
                        // before most list hand-overs in this class.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter may not exist yet on the first connection;
                        // updateRecyclerAdapter() would then create it with the current list.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // no active service playlist, apply the locally loaded one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }

            // Indicators show the stored preferences rather than the service's own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder cast as the player connection; the cache service then loads this
            // screen's index, and the LOADED broadcast naming that file starts CacheSyncTask.
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            cacheService.loadCache(AUDIO_CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each tick flips the time text; since blinkVisible starts false, the first tick hides the
     * time and the next one shows it again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // make the progress time "blink" if e.g. buffering
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Once-a-second poll of the player: each run moves the seek bar and the time text, then
     * reposts itself only while the service still plays, so the chain ends on pause or stop and
     * updateSeekBar() starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00" as the time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio77650_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        // Lower-cases the type name and appends a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isCurrentPlaylistPlaying() {
        // True when the service's list matches this screen's, whatever the play state. Most view
        // updates and every AudioServiceReceiver branch are gated on it, so playback of a
        // different list does not drive these views.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void startTimeBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void stopTimeBlink() {
        // Also forces the time visible, since the blink may have stopped on its hidden phase; does
        // nothing while the time view is still unknown.
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // The seek bar is looked up if onStop() cleared it; the time text is reset even when no
        // bar is found.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    private boolean isCacheFilePresent(String uri) {
        // True only when the cache service is bound, the uri is non-empty and the file the service
        // maps the uri to exists on disk.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Shows exactly one of play and pause: pause only when playing and the service holds this
        // screen's list, so playback of another list leaves the play button showing.
        boolean showPause = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyToolbarTheme(int paletteColor) {
        // -1 means no palette: the icon colour then comes from the toolbar theme's primary text
        // colour if the theme attribute resolves, and otherwise the previous iconColor is kept.
        if (paletteColor == -1) {
            int toolbarThemeID = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeID != 0) {
                iconColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.getThemedContext(this, toolbarThemeID));
            }
        } else {
            iconColor = paletteColor;
        }

        tintColor = iconColor;

        // Resolved again here because the palette branch skips the first lookup.
        int toolbarThemeID = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeID != 0) {
            tintColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, toolbarThemeID), iconColor);
        }

        // The main controls and text use iconColor, while the shuffle and repeat indicators below
        // use tintColor.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(iconColor);
        }
    }

    /**
     * Called when the color Palette has been determined so it can be applied in any needed views.
     * @param primaryColor Toolbar background color
     * @param controlColor Control/text color to use against the toolbar background
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int controlColor) {
        // -1 marks a missing primary colour and leaves the bar's background as it was.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(controlColor);
    }

    private void setTrackTitle(String text) {
        // Recorded even when the view cannot be found, so the text still reaches the saved
        // instance state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setTimeCurrent(String text){
        if (timeCurrentView== null) {
            timeCurrentView=(TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView!= null) {
            timeCurrentView.setText(text);
        }
    }

    private void showToast(final String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Create a new instance, then set its text below.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    private String getTypeName(int type) {
        String typeName;
        // Only the three RingtoneManager types used by the context menu are accepted; any other
        // value throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that tells them apart by its which argument; a back
        // press or outside touch goes to cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Settings.System.canWrite() exists only from API 23 (M); earlier versions are treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only a reported PHONE_TYPE_NONE
        // counts as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Remembers the request first, because the answer comes back later through
        // onActivityResult() with REQUEST_WRITE_SETTINGS, after the system settings screen for
        // this package closes.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:fr.allarel.prophetes1"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void requestSetSoundPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        // Second step of setting a sound: with storage write permission granted, setRingtone()
        // runs at once for the type mapped from the code; without it the system is asked, first
        // through a rationale dialog when the platform says one is due. The grant comes back in
        // onRequestPermissionsResult() keyed by the same code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show explanation to user and then request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio77650.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Directly save file
            switch (requestCode) {
                // Maps each request code to its RingtoneManager type; an unknown code does nothing
                // and only clears the pending pair.
                case REQUEST_RINGTONE_PERMISSION:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_PERMISSION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_PERMISSION:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Takes the first row shown in full, not the first partly visible one, as the row to
            // return to.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no item is completely visible, such as with an empty
            // list. Position 0 is stored then.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // Stores the row together with the list's playback state name and current index in the
            // activity's own preferences; commit() writes before returning.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateSeekBar() {
        // Looked up again on every call so a bar cleared in onStop() is found again.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this screen's list; otherwise it is
            // disabled so drags do nothing.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only while the title view is unknown,
                    // which playTrack() and onStop() arrange by clearing it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total.
                    if (totalTime != -1) {
                        setTimeTotal(TimeFormat.format(totalTime));
                    } else {
                        setTimeTotal("0:00");
                    }
                    // Starts the once-a-second progress chain when playback is running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic setProgress() calls arrive with fromUser false and are
                        // ignored, so only drags by the user seek or change the time text.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                //do the seek when user moves the handle
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // Shuffle on shows the full icon colour and off shows the secondary tint; the off and
            // default cases also reset the drawable.
            switch (shuffleMode) {
                case SEQUENTIAL:    // playlist order
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:       // random order
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The local list is reshuffled whenever shuffle is turned on, even when it was already on.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled separately only when it does not hold the same
                // tracks as the local list, as after onServiceConnected() made them one instance,
                // so a shared list is not shuffled twice.
                boolean sameTracks = false;
                if (playlist != null) {
                    sameTracks = servicePlaylist.hasSameTracks(playlist);
                }
                if (!sameTracks) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // The mode is stored as its constant name so getShuffleMode() can parse it back.
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK gets the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon
            // and differ only in colour.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:     // one track
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:    // every track
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service gets the mode through its setter, while the local list's field is written
        // directly; the mode is then stored by name for getRepeatMode().
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void startRefreshSpinner() {
        // Replaces the refresh item's view with a ProgressBar. Before the options menu exists the
        // item is null, so the request is recorded in startProgress and replayed by
        // onCreateOptionsMenu().
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    /**
     * Called to stop the refresh spinner that was started by startRefreshSpinner()
     */
    void stopRefreshSpinner() {
        // Restores the normal refresh icon and drops any recorded request; safe to call when no
        // spinner is running.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgress = false;
    }

    private void setRingtone(int position, int type) {
        // Checks in order: mounted external storage, a list, a valid index, a non-live stream, and
        // telephony for phone ringtones. Each failure shows its own long toast naming the sound
        // type where it applies.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // Error: no external storage mounted.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.itemAt(position);
                }
                if (item != null) {
                    if (item.stream.isLive()) {
                        // Error: can't use web stream for ringtone.
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        // Only TYPE_RINGTONE depends on hasTelephony(); notification and
                        // alarm sounds go to the service in any case. The extra keys must match
                        // what SetRingtoneService reads. Its outcome comes back as RINGTONE_SET or
                        // ERROR to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("fr.allarel.prophetes1.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("fr.allarel.prophetes1.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("fr.allarel.prophetes1.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        // Error: can't set a mobile phone ringtone without Telephony.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Error: could not get selected item.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // Error: no playlist.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void setContentView() {
        // Fixed layout for this screen; onCreate() expects it to hold the recycler and the music
        // controls stub.
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private void playTrack(final int position) {
        // The local current index is set first, even when the service is not connected yet and
        // nothing else happens.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        // Nothing is sent to the player when the adapter has no item at this position or the
        // service is not connected.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The play action carries the tapped index; the service list was replaced just before,
            // so the index refers to this screen's list.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("fr.allarel.prophetes1.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view lets updateSeekBar() fill the title from the service
            // again.
            trackTitleView = null;
            // bind to the service that plays the audio, if not yet bound
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    void updateRecyclerAdapter() {
        if (recyclerView != null) {
            // Creates the adapter on first use, passing this activity as click listener and
            // context menu creator; later calls only swap in the current list.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio77650));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scrolls to the row stored by saveListPosition(), or row 0 when nothing is stored.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (needsRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped OR (paused AND a different
                // list). A service playing anything, or paused on this same list, keeps its place.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is carried over a configuration change; onPause() clears the
        // flag again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Back from the write-settings screen: if writing is now allowed and a sound request is
        // pending, the storage permission step follows; otherwise the request is dropped. The
        // result code is not used, the permission itself is checked.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio77650_activity_title);

        // The controls bar is a ViewStub inflated here with a fixed layout; View.NO_ID keeps
        // whatever root id the inflated layout sets, and a null inflation hides the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Play, pause, previous, next and both indicators all route to this activity's onClick().
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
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

        // The recycler is used without a null check, here and in later methods, so audio_main must
        // contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppNames.getAppNameId(this);
        }

        // true if the track info dialog was showing or being loaded before a restart
        boolean restoringTrackInfo;
        // Track info state is restored before the list decision below, because an info view
        // showing or being fetched changes the maximum age passed to loadPlaylist(). The keys must
        // match those written in onSaveInstanceState().
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        needsRefresh = false;

        // While the manager is already loading, nothing new is started; its broadcast will deliver
        // the list. Only the expandable flag is recomputed on a fresh start, and the spinner
        // resumes if an expansion is running.
        if (!Audio77650_PlaylistManager.isLoading(this)) {
            // Playlist is not currently loading.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio77650_track_types,
                    R.array.Audio77650_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Loads the saved expanded list with a one-day maximum age; with track info
                // showing or being restored, 0 is passed as the maximum age instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? MILLISECS_IN_ONE_DAY : 0L);
            } else {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays, with the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio77650/playlist_287140_266178_77650";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                                R.array.Audio77650_track_files,
                                R.array.Audio77650_track_titles,
                                R.array.Audio77650_track_descriptions,
                                R.array.Audio77650_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The owning class name is stored on the list.
                resourceBuilder.owner = getClass().getName();
                playlist = resourceBuilder.build();
                updateRecyclerAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio77650_track_types,
                        R.array.Audio77650_track_files);
            }
            if (Audio77650_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // allow hardware keys to adjust the media stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into the content ad layout of this screen.
        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
        // -1 asks for theme-derived colours, since no palette is known yet.
        applyToolbarTheme(-1);
    }

    @Override
    public final void createContextMenu(ContextMenu menu, int menuItemIndex) {
        // Every entry uses the track position as its item id, which onContextItemSelected() reads
        // back, and the action as its group id. An invalid position gets no entries at all.
        if (playlist != null && playlist.isValidIndex(menuItemIndex)) {
            AudioItem item = playlist.itemAt(menuItemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO_ID, menuItemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE_ID, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_ID, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_ID, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE_ID, menuItemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position; the group id selects the action.
        int position = item.getItemId();

        boolean handled;

        // An item id of -1 is passed to the superclass.
        if (position != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE_ID:
                    // Each sound action runs the same chain: write-settings access first, then
                    // storage permission, then SetRingtoneService.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(REQUEST_RINGTONE_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION_ID:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(REQUEST_NOTIFICATION_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM_ID:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(REQUEST_ALARM_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE_ID:
                    if (shareEnabled) {
                        // The share sheet opens only when the list and item exist; each failure
                        // shows its own toast instead.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.itemAt(position);
                            if (audioItem != null) {
                                String sharedText = buildNowPlayingText(audioItem);
                                if (sharedText.length() == 0) {
                                    // if there is no text, just share the app
                                    sharedText = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            } else {
                                // Error: could not get selected item.
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Error: no playlist.
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_TRACK_INFO_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            // The wait dialog's onPrepareDialog() reads pendingTrackItem and
                            // starts the fetch.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_WAIT_FOR_TRACK_INFO_ID);
                        }
                    }
                    break;
                case CONTEXT_MENU_SAVE_CACHE_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        // Without a bound cache service the same uri is sent to AudioCacheService
                        // as a DOWNLOAD intent; the third argument of the call and the intent's
                        // AUTOPLAY extra carry the same value.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("fr.allarel.prophetes1.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("fr.allarel.prophetes1.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("fr.allarel.prophetes1.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case CONTEXT_MENU_AUTOPLAY_CACHE_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("fr.allarel.prophetes1.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("fr.allarel.prophetes1.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("fr.allarel.prophetes1.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; with none bound nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the track at the position.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // pause the track if it is the current one of the active playlist
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // stop the track if it is the current one of the active playlist
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // rewind the track to the beginning
                    if (audioService != null && playlist != null) {
                        boolean invalidate;
                        // For the current track of the active list the player also seeks to 0; for
                        // any other track only the stored cache progress is reset, which needs the
                        // cache service. The rows redraw only when something was reset.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.urlAt(position), 0);
                            }
                            invalidate = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.urlAt(position), 0);
                            invalidate = true;
                        } else {
                            invalidate = false;
                        }
                        if (invalidate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DELETE_CACHE_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            // Without a bound cache service, deletion is sent as a DELETE intent
                            // carrying the uri.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("fr.allarel.prophetes1.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("fr.allarel.prophetes1.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result directly rather than reporting
                    // handled.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    void showTrackInfo(final AudioItem audioItem, final PlaylistResult info) {
        // The pending item and task are cleared at once, so onSaveInstanceState() no longer saves
        // the item. The dialog work is posted to handler, which runs it on the activity's thread
        // whatever thread calls this.
        pendingTrackItem = null;
        metadataTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO_ID);
                    // A non-zero info.online is shown as online. Artist, album and year are
                    // always emptied below, so their dialog sections stay hidden.
                    if (info != null && info != PlaylistResult.empty()) {
                        // Example: item title "Song" with stream title "Live" gives "Song", an
                        // empty line, then "Live".
                        String newlineChar = System.getProperty("line.separator");
                        if (info.streamTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newlineChar + newlineChar + info.streamTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Five lines joined by the platform line separator: online or offline,
                        // current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = new StringBuilder()
                                .append(info.online != 0 ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)).append(newlineChar)
                                .append(getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                                .append(newlineChar)
                                .append(getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(info.peakListeners))).append(newlineChar)
                                .append(getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(info.maxListeners))).append(newlineChar)
                                .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                                .toString();
                    } else {
                        // No metadata.
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum  = "";
                    trackInfoYear = "";
                    // The description always comes from the list item, not from the fetched info.
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                }
            });
        }
    }

    private boolean isNewHtml(String uri) {
        // False for a null uri or for one equal to lastBadHtml.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Managed dialogs are created once per id and reused; their contents are set in
        // onPrepareDialog() before each showing.
        switch(id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog() and onSaveInstanceState() can reach its
                // children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so a recreated screen does not
                            // show the dialog again.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_WAIT_FOR_TRACK_INFO_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait stops the running fetch and forgets the item; with
                        // no task running, the cancel does nothing more here.
                        if (metadataTask != null) {
                            metadataTask.cancel(/*mayInterruptIfRunning*/ true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            Audio77650.this.removeDialog(DIALOG_WAIT_FOR_TRACK_INFO_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID) {
            // Each section except the title is written into the view, and a null or empty value
            // hides its heading, divider and text together.
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoText = null;
                View heading = null;
                View lineView = null;

                trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoText != null) {
                    // An empty title shows a placeholder rather than being hidden.
                    if (trackInfoTitle == null  || trackInfoTitle.length() <= 0) {
                        trackInfoText.setText(getString(R.string.track_has_no_title));
                    } else {
                        trackInfoText.setText(trackInfoTitle);
                    }
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoArtist);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoAlbum);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoYear);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoShoutcast);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoDescription);
                        trackInfoText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the new text is laid
                            // out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_WAIT_FOR_TRACK_INFO_ID) {
            // Three fetch paths: live streams query their status unless the uri matches
            // lastBadHtml, packaged assets are read from the asset file, and anything else is
            // fetched by uri. Each stores its task in metadataTask so it can be cancelled.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.stream.isLive()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio77650_StreamStatusCallback(this, audioItem));
                        metadataTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, PlaylistResult.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(new Audio77650_TrackInfoCallback(this, audioItem));
                        metadataTask = task;
                        try {
                            String fileName = audioItem.uri;
                            // A list still loading after a recreation gives the folder of every list.
                            String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            // Example: folder "audio" and file "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder uses the file name alone.
                            String audioFile = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(audioFile)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio77650_UntaggedTrackInfo(this, audioItem));
                            }
                        }
                    } else {
                        MetadataTask task = new MetadataTask(new Audio77650_TrackInfoCallback(this, audioItem));
                        metadataTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item, an unavailable message is posted instead.
                handler.post(new Audio77650_TrackInfoUnavailable(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);

        // The share item is kept only when shareMenuVisible is set.
        if (shareMenuVisible) {
            MenuItem item = optionsMenu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists; a spinner requested before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = optionsMenu.findItem(R.id.refresh);
            if (startProgress) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, optionsMenu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always shows the no-current-track toast.
                Toast.makeText(Audio77650.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // save position before the playlist is expanded
                saveListPosition();
                // The expansion's result comes back through PlaylistManagerReceiver, which stops
                // the spinner.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices need a list; without one the event falls through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String shareItDescription = "";
                // Prefers the service's now-playing text plus a shareable uri. Example: text
                // "Song" and uri "u" give the listening_to string for "Song", a space, then "u".
                // With no track in the service the local current item is described, and when both
                // give nothing the app name is shared.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareItDescription = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUriShareable()) {
                        if (shareItDescription.length() > 0) {
                            shareItDescription = shareItDescription + " ";
                        }
                        shareItDescription = shareItDescription + audioItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    shareItDescription = buildNowPlayingText(playlist.currentItem());
                }
                if (shareItDescription.length() == 0) {
                    // if there is no text, just share the app
                    shareItDescription = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareItDescription);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so the superclass also receives the shuffle choices.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop action is sent whichever list the service plays.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds "title (album, artist, year)" from the parts present, then appends the uri if
        // shareable. Example: title "T", empty album, artist "A", year "Y" gives "T (A, Y)". With
        // no title the uri alone is used; the result is always wrapped in the listening_to string,
        // even when empty.
        String title = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                title = audioItem.title;
                String albumString = audioItem.album;
                String artistString = audioItem.artist;
                String yearString = audioItem.year;
                boolean album = false;
                boolean artist = false;
                boolean year = false;
                if (albumString != null && albumString.length() > 0) {
                    album = true;
                }
                if (artistString != null && artistString.length() > 0) {
                    artist = true;
                }
                if (yearString != null && yearString.length() > 0) {
                    year = true;
                }
                if (album || artist || year) {
                    title += " (";
                    if (album) {
                        title += albumString;
                        if (artist) {
                            title += ", " + artistString;
                        }
                        if (year) {
                            title += ", " + yearString;
                        }
                    } else if (artist) {
                        title += artistString;
                        if (year) {
                            title += ", " + yearString;
                        }
                    } else if (year) {
                        title += yearString;
                    }
                    title += ")";
                }
                if (audioItem.isUriShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                title = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first result is checked, since one permission is requested at a time, and the
        // position comes from pendingTrackIndex.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared after every result, including denials and unknown codes.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void expandPlaylist() {
        // Results arrive as broadcasts handled by PlaylistManagerReceiver.
        Intent intent = new Intent("fr.allarel.prophetes1.Audio77650.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio77650_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio77650/playlist_287140_266178_77650";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        // The intent carries only resource ids and a file name, so the list object reaches the
        // manager through its static setter first.
        Audio77650_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio77650_track_files);
        intent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio77650_track_titles);
        intent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio77650_track_descriptions);
        intent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio77650_track_types);
        intent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.FILENAME", "Audio77650_playlist.json");
        // The manager is asked to save the list once expanded.
        intent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private void savePlaylist() {
        // Same static hand-over as expandPlaylist(): the current list is set on the manager, then
        // the SAVE action names the file.
        Intent intent = new Intent("fr.allarel.prophetes1.Audio77650.PlaylistManager.action.SAVE", null,
                this, Audio77650_PlaylistManager.class);
        intent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.FILENAME", "Audio77650_playlist.json");
        Audio77650_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        // The receiver's LOADED and NOT_LOADED branches handle the outcome; NOT_LOADED falls back
        // to expandPlaylist().
        Intent intent = new Intent("fr.allarel.prophetes1.Audio77650.PlaylistManager.action.LOAD", null,
                this, Audio77650_PlaylistManager.class);
        intent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.FILENAME", "Audio77650_playlist.json");
        intent.putExtra("fr.allarel.prophetes1.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Hands the loaded playlist to the service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a service or a loaded list.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // If the service list matches neither the playlist field nor the loaded list, the
                // method returns and the service keeps its own list.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    int playlistTrackIndex = servicePlaylist.currentIndex();
                    // The service list's own index is trusted only when it points at the item the
                    // service is actually playing; otherwise that item is searched in the loaded
                    // list, first as an item, then by uri.
                    if (playlistTrackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.itemAt(playlistTrackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            playlistTrackIndex = loadedPlaylist.indexOf(serviceItem);
                            if (playlistTrackIndex == -1) {
                                playlistTrackIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            playlistTrackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's current index as it
                    // was.
                    if (loadedPlaylist.isValidIndex(playlistTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(playlistTrackIndex);
                    }
                }
                // The loaded list takes the service's playback state before replacing the
                // service's list.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch is pending, and the scroll offset only
        // while the info dialog and its view exist; every key must match those read in onCreate().
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving.
        if (playlistExpandable && !Audio77650_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // Stops reconciliation, which reads this activity's fields from a worker thread.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending, or left after a disconnect, is unbound too. serviceStarted is
        // reset with the binding, so the next onStart() binds again.
        if (serviceBound || serviceStarted) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        // The cache service binding and the four receivers are released so none outlive the
        // visible period; each is only released if held.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // Views cached here are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any info fetch; the player binding itself is released in onStop().
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        // Binds the player with a START action unless it is bound or a bind is pending.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("fr.allarel.prophetes1.audio.action.START", null, this, AudioService.class);
            intent.putExtra("fr.allarel.prophetes1.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start where it is not bound yet.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, so a repeated onStart() without
        // onStop() registers nothing twice.
        if (audioServiceReceiver == null) {
            // Register the broadcast receiver that listens for results from AudioService's player.
            IntentFilter configFilter =
                    new IntentFilter("fr.allarel.prophetes1.broadcast.STATE_CHANGED");
            configFilter.addAction("fr.allarel.prophetes1.broadcast.NOW_PLAYING_TEXT_CHANGED");
            configFilter.addAction("fr.allarel.prophetes1.broadcast.POSITION_CHANGED");
            configFilter.addAction("fr.allarel.prophetes1.broadcast.TRACK_CHANGED");
            configFilter.addAction("fr.allarel.prophetes1.broadcast.ERROR");
            configFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, configFilter);
        }

        if (ringtoneReceiver == null) {
            // Register the broadcast receiver that listens for results from SetRingtoneService.
            IntentFilter ringtoneFilter =
                    new IntentFilter("fr.allarel.prophetes1.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("fr.allarel.prophetes1.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "fr.allarel.prophetes1.Audio77650.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("fr.allarel.prophetes1.Audio77650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("fr.allarel.prophetes1.Audio77650.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("fr.allarel.prophetes1.Audio77650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("fr.allarel.prophetes1.Audio77650.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, playlistFilter);
        }

        if (cacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("fr.allarel.prophetes1.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheServiceReceiver, cacheFilter);
        }

        // Refreshes the bar at once; until a connection arrives audioService may be null and the
        // bar then stays disabled.
        updateSeekBar();
    }

    /**
     * Background pass over the list that brings each track's cache entry in line with the disk and
     * the player, returning whether any row changed. host must be set before execute(), and its
     * fields are read from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio77650 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsUpdate;
            if (host.playlist != null && host.cacheService != null) {
                // When storage is not available, every completed flag is cleared, since the file
                // check cannot pass.
                boolean verifyFiles = CachePolicy.isStorageAvailable();
                boolean resumeQueued = CachePolicy.isAutoDownloadEnabled();

                if (host.audioService != null) {
                    boolean active = host.playlist.matches(host.audioService.getPlaylist());
                    // For a list other than the one the service plays, an empty item is compared
                    // instead, so no track is taken as current.
                    AudioItem serviceTrack = active ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int count = host.playlist.size();
                    needsUpdate = false;
                    // isCancelled() is checked before each track, so a cancel from onStop() ends
                    // the pass between tracks.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = host.playlist.itemAt(index);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean current = item.isSameAs(serviceTrack);
                            if (host.cacheService.isCached(itemUri)) {
                                CacheItem cacheItem = host.cacheService.getItem(itemUri);
                                // a cached flag without a file on disk is cleared
                                if (cacheItem.completed && !(verifyFiles && host.isCacheFilePresent(itemUri))) {
                                    host.cacheService.setCompleted(itemUri, false);
                                    needsUpdate = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries resume only when auto-download is on; PLAYING or
                                // STREAMING marks left on tracks that are not current are reset to
                                // STOPPED.
                                if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.stream.isLive()) {
                                        host.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!active || !current)) {
                                    host.cacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                            // The current track then takes the live player state: STREAMING or
                            // PLAYING while playing, PAUSED when paused; any other state leaves it
                            // as set above.
                            if (active && current) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
                                        needsUpdate = true;
                                    } else {
                                        host.cacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
                                        needsUpdate = true;
                                    }
                                } else if (host.audioService.isPaused()) {
                                    host.cacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player, only the completed flags are checked against the disk.
                    int count = host.playlist.size();
                    needsUpdate = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = host.playlist.itemAt(index);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (host.cacheService.isCached(itemUri) && host.cacheService.getItem(itemUri).completed
                                    && !(verifyFiles && host.isCacheFilePresent(itemUri))) {
                                host.cacheService.setCompleted(itemUri, false);
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else {
                needsUpdate = false;
            }

            return Boolean.valueOf(needsUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsUpdate = (Boolean) result;
            // Runs on the main thread; redraws the list only when the pass changed something and
            // was not cancelled.
            if (!isCancelled() && needsUpdate && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so updateRecyclerAdapter() can restore it.
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list, an EXPANDED status starts a new expansion and SAVED a reload
        // with a one-day maximum age; other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio77650_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECS_IN_ONE_DAY);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items that match the stored modes each time the menu is prepared.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:  // one track
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS: // every track
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            // Reads the stored name, defaulting to SEQUENTIAL; valueOf() throws for a stored name
            // that is not a constant. The fallbacks to the list, the service and SEQUENTIAL are
            // used only when no preferences object is returned.
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PREF_SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            // Same scheme as getShuffleMode(), defaulting to OFF.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's list to the service and plays its current index, or 0
            // without a list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("fr.allarel.prophetes1.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("fr.allarel.prophetes1.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next control the service only while it plays this list; otherwise
                // they move the local current index and redraw the rows.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Otherwise, move back in the playlist without playing it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Otherwise, advance the playlist without playing it.
                    playlist.advance(Playlist.AdvanceSource.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes and shows a toast naming the new one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each step of the cycle shows a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:    // off -> one track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:  // one track -> every track
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS: // every track -> off
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays another list. State changes
            // update title, buttons, blink and seek bar, then redraw all rows; position changes
            // move the bar; text changes set the title; errors replace the title with the message.
            if (isCurrentPlaylistPlaying()) {
                if ("fr.allarel.prophetes1.broadcast.STATE_CHANGED".equals(action)) {
                    String stateExtra = intent.getStringExtra("fr.allarel.prophetes1.extra.STATE");
                    // valueOf() throws if the STATE extra is missing or names no PlaybackState
                    // constant, so the sender must put an exact constant name.
                    switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                        case Preparing:
                            // Preparing shows pause early and resets the time to 0:00 before the
                            // track has a duration.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            // Stopping blanks the title unless it already shows the no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("fr.allarel.prophetes1.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("fr.allarel.prophetes1.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.format(position));
                    }
                } else if ("fr.allarel.prophetes1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("fr.allarel.prophetes1.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            // blank out the track title when stopped
                            nowPlayingText = "";
                        }
                    } else {
                        // A missing or empty text becomes the no-track string.
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("fr.allarel.prophetes1.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("fr.allarel.prophetes1.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Once this screen's index has loaded, the rows' cache entries are brought in line with
            // the list and the player.
            if (AUDIO_CACHE_FILENAME.equals(intent.getStringExtra("fr.allarel.prophetes1.extra.FILENAME"))) {
                // A fresh task is created for each broadcast, since an AsyncTask instance can
                // execute only once.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.host = Audio77650.this;
                cacheSyncTask.execute();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("fr.allarel.prophetes1.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("fr.allarel.prophetes1.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("fr.allarel.prophetes1.Audio77650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when the service exists and holds no list or one
                // matching the old local list; only then is the new list also set on the service
                // after syncServicePlaylist().
                boolean serviceInPosition = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    serviceInPosition = false;
                }

                // The stored modes are applied to the loaded list, so the file's own modes are
                // replaced.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio77650_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back at once.
                    savePlaylist();
                    if (serviceInPosition) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused player on this list shows its time blinking, as in the Paused
                    // broadcast case.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("fr.allarel.prophetes1.Audio77650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so expand it again.
                expandPlaylist();
            } else if ("fr.allarel.prophetes1.Audio77650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as the LOADED branch, made before the list is replaced; the expanded
                // list is not saved here.
                boolean serviceInPosition = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    serviceInPosition = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio77650_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceInPosition) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Cancel the refresh image in the options/action bar menu.
                stopRefreshSpinner();
            } else if ("fr.allarel.prophetes1.Audio77650.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("fr.allarel.prophetes1.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf() throws for a status name that is not a PlaylistStatus constant;
                    // only ERROR_EXPANDING acts, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Cancel the refresh image in the options/action bar menu.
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
