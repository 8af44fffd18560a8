/*
 * Runs an audio playlist screen. It lists the tracks in a RecyclerView, mirrors the state of a
 * bound AudioService in a seek bar, time labels, a title and play/pause buttons, and sends play,
 * pause, stop, skip and seek requests to that service as intents. The playlist is either built
 * straight from array resources or, when Playlist.isExpandable says so, loaded, expanded and saved
 * through Audio65946_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a new
 * list. A bound AudioCacheService holds per-track cache entries, and CacheUpdateTask brings them
 * in line with the list and player once the cache file loads. Shuffle and repeat modes live in
 * shared preferences, and context-menu entries can set a track as ringtone, notification or alarm
 * sound after the write-settings and storage permission steps. Services are bound and receivers
 * registered in onStart and released in onStop, so audioService and cacheService can be null in
 * many callbacks.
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

import fr.allarel.prophetes1.Playlist.AdvanceSource;
import fr.allarel.prophetes1.Playlist.ExpandMode;
import fr.allarel.prophetes1.Playlist.PlaylistExpander;
import fr.allarel.prophetes1.Playlist.RepeatMode;
import fr.allarel.prophetes1.Playlist.ShuffleMode;

/**
 * Acts as its own list click listener and context-menu creator, so refreshList hands this activity
 * to AudioListAdapter in both roles, and button clicks from the music controls arrive at onClick.
 */
public class Audio65946 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
                                                              AudioListAdapter.ContextMenuCreator
{
    /**
     * Text for the track info dialog. showTrackInfo fills it, onPrepareDialog copies it into the
     * dialog views, and onSaveInstanceState and onCreate carry it across recreation. showTrackInfo
     * sets artist, album and year to empty strings, which makes onPrepareDialog hide those
     * sections.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoDescription, trackInfoShoutcast;
    /**
     * The metadata or asset-info task now running for the dialog. Cancelling the progress dialog
     * cancels it, onDestroy cancels it, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live item's uri by hasNewHtml; when the two are equal the stream metadata
     * fetch is skipped and the dialog opens with an empty result. Saved under LAST_BAD_HTML. Being
     * volatile, a write on any thread is seen by later reads on every other thread.
     */
    volatile String lastBadHtml;

    /**
     * One checker for all instances; isParentReachable asks it about this activity with the
     * "material" tag.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * These four flags gate both the entries that createContextMenu adds and their handling in
     * onContextItemSelected. All start true and no code here changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Chooses between showing the share action always in the toolbar and removing it from the
     * options menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Last text given to setTrackTitle. The Stopped and NOW_PLAYING_TEXT_CHANGED handling compares
     * it with the no_track string, and it is saved and restored under STATUS_TEXT.
     */
    private String statusText;

    /**
     * Set by cacheConnection on connect and cleared on disconnect or in onStop; onStart binds the
     * cache service only while it is false.
     */
    private boolean cacheServiceBound;

    /**
     * Root view of the track info dialog. onCreateDialog creates it, and onPrepareDialog and
     * onSaveInstanceState read it. It stays null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's scroll view. onSaveInstanceState captures it, showTrackInfo
     * resets it to 0 for fresh info, and onPrepareDialog applies it with a posted scrollTo once
     * the description is set.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched while the progress dialog shows. A non-null value when
     * state is saved tells onCreate that a fetch was under way, which makes it load the playlist
     * with max age 0.
     */
    AudioItem gettingTrackInfoItem;

    /**
     * Set when showRefreshItem runs before the options menu exists. onCreateOptionsMenu then
     * applies the progress view once it has found the refresh item. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is true for expandable playlists and is saved
     * across recreation.
     */
    private boolean needRefreshAction;

    // Playlist
    private Playlist playlist;
    /**
     * Whether the track arrays describe a list that must be loaded or expanded through the
     * playlist manager rather than built directly. onRestart and onStop act only when it is true.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;

    // Options menu
    private MenuItem refreshMenuItem;

    /**
     * Vertical list layout. refreshList scrolls it to the saved row, and savePosition reads the
     * first fully visible row from it.
     */
    protected LinearLayoutManager layoutManager;

    private static boolean sEnabled = true;

    /**
     * True while the track info dialog should show current data. Its OK button and cancel clear
     * it; it is saved across recreation and lowers the playlist max age to 0 in onCreate.
     */
    boolean showingTrackInfo;

    /**
     * When true, refreshList or the player connection starts track 0 once both a playlist and the
     * service exist, then clears it. onCreate resets it to false.
     */
    private boolean startPendingPlayback;
    /**
     * A sound request in progress: the save mode, 1 to 3, and the row index, or -1 for none. Both
     * survive the storage permission request and the write-settings screen, so the result
     * callbacks know which row to set. Every path that finishes or abandons the request puts both
     * back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Toolbar background from onToolbarSwatchReady, painted onto the music controls layout.
     */
    private int toolbarBackgroundColor;

    /**
     * Set in onCreate. playTrack, the receivers and several menu handlers call getAdapter on it
     * without a null check, so it must exist before they run.
     */
    protected RecyclerView recyclerView ;
    /**
     * Active and inactive tints for the control icons. applyTheme recomputes both, and the shuffle
     * and repeat indicators use the inactive tint for off states.
     */
    private int iconColor = 0xdfffffff, inactiveIconColor = 0xdfffffff;

    private AudioCacheLoader cacheLoader;

    /**
     * Resource id of the app name, looked up once in onCreate; -1 means not yet looked up. The
     * share actions fall back to this name when they have no other text.
     */
    private int appNameId = -1;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast that showToast creates on first use and then reuses, changing only its text.
     */
    private Toast toast = null;

    // Service binding
    private AudioService audioService;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when onStart or playTrack asks for a bind, so no second bind is issued before the
     * connection arrives. onStop clears it together with serviceBound.
     */
    private boolean serviceStartRequested = false;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Most recent task started by a cache LOADED broadcast; onStop cancels it and drops it.
     */
    private CacheUpdateTask cacheUpdateTask;

    private AudioCacheService cacheService;
    /**
     * Connection to the player service. On connect it hands this activity's playlist to a service
     * that has none, or adopts the service's own list when the two match, then refreshes the seek
     * bar and the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder binder )
        {
            audioService = (AudioService) ( (ServiceBinder) binder ).service.get();
            serviceBound = true;
            setupSeekBar();
            // When the service is already paused at connect time, the blinking time label starts
            // right away.
            if ( audioService.getState() == AudioService.PlaybackState.Paused )
            {
                if ( blinkTimer != null )
                {
                    blinkTimer.start();
                }
            }

            if ( playlist != null && audioService != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this playlist at start index 0 with autoplay off,
                // so nothing plays until the user asks.
                if ( servicePlaylist == null || servicePlaylist.size() == 0 )
                {
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                }
                else if ( playlist.matches( servicePlaylist) )
                {
                    // When the service already holds a matching list, the activity switches to the
                    // service's object, so both sides share one Playlist and its current index,
                    // and the adapter is pointed at it too. A service list that matches neither
                    // condition is left untouched.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.setPlaylist( servicePlaylist );
                    }
                }

                // Pending playback starts only once both the playlist and the service exist;
                // refreshList makes the same check, so whichever runs with both in place starts
                // track 0.
                if ( startPendingPlayback )
                {
                    playTrack( 0 );
                    startPendingPlayback = false;
                }
            }

            // Both indicators read the modes from shared preferences, so they show the saved
            // choice whether or not a playlist is loaded yet.
            updateShuffleIndicator( getShuffleMode() );
            updateRepeatIndicator( getRepeatMode() );
        }

        @Override
        public final void onServiceDisconnected( ComponentName className )
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it opens the cache file for this screen; the
     * LOADED broadcast naming the same file later reaches AudioCacheServiceReceiver and starts
     * CacheUpdateTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder binder )
        {
            cacheService = (AudioCacheService) ( (ServiceBinder) binder ).service.get();
            cacheServiceBound = true;

            // Open our shared cache
            cacheService.loadCache( "Audio65946_cache.dat" );
        }

        @Override
        public final void onServiceDisconnected( ComponentName className )
        {
            cacheServiceBound = false;

            cacheLoader = null;
        }
    };

    /**
     * Applies results from Audio65946_PlaylistManager. A loaded or expanded playlist replaces the
     * current one and is given to the service when the service was on the old list. A failed load
     * falls back to expanding, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "fr.allarel.prophetes1.Audio65946.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Decided before the playlist field changes. The service counts as being on this
                // list when it has no list or when its list matches the one about to be replaced.
                boolean serviceIsOnThisPlaylist = false;
                if ( audioService != null )
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    serviceIsOnThisPlaylist = servicePlaylist == null || servicePlaylist.matches( Audio65946.this.playlist );
                }

                // Grab the modes before the loaded playlist replaces the current one
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through its static current playlist, not
                // through the intent.
                Playlist loadedPlaylist = Audio65946_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    // The modes read above come from shared preferences, and copying them onto the
                    // loaded list keeps the user's shuffle and repeat choice across reloads.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylistModeFromService( playlist );
                    refreshList();

                    // Update passive indicators as well, just in case ones are defined in the layout
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    // Save the new loaded playlist
                    savePlaylist();

                    // Update service with changed info
                    if ( serviceIsOnThisPlaylist )
                    {
                        // audioService is non-null here, because serviceIsOnThisPlaylist can only
                        // be true when the service existed.
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }

                    setupSeekBar();

                    // Checked against the new list, since the blink only matters when the service
                    // is paused on this list.
                    if ( audioService != null && isPlayingThisPlaylist() )
                    {
                        // If we are showing a paused state, blink the time indicator
                        if ( audioService.getState() == AudioService.PlaybackState.Paused )
                        {
                            if ( blinkTimer != null )
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ( "fr.allarel.prophetes1.Audio65946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // The load failed, so expand
                expandPlaylist( );
            }
            else if ( "fr.allarel.prophetes1.Audio65946.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // Same steps as PLAYLIST_LOADED, but the list is not saved here, because the
                // EXPAND intent already carries SAVE_AFTER_EXPANDING. The refresh progress is
                // hidden whether or not a list arrived.
                boolean serviceIsOnThisPlaylist = false;
                if ( audioService != null )
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    serviceIsOnThisPlaylist = servicePlaylist == null || servicePlaylist.matches( Audio65946.this.playlist );
                }

                // Grab the modes before the expanded playlist replaces the current one
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio65946_PlaylistManager.getCurrentPlaylist();
                if ( expandedPlaylist != null )
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylistModeFromService( playlist );
                    refreshList();

                    // Update passive indicators as well, just in case ones are defined in the layout
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    // Update service with changed info
                    if ( serviceIsOnThisPlaylist )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                }

                // Hide the refresh button if we have one
                hideRefreshItem();
            }
            else if ( "fr.allarel.prophetes1.Audio65946.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            }
            else if ( "fr.allarel.prophetes1.Audio65946.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // The status extra must be the name of a PlaylistStatus constant, since valueOf
                // throws on any other text. Only ERROR_EXPANDING has an effect, ending the refresh
                // progress.
                String status = intent.getStringExtra( "fr.allarel.prophetes1.PlaylistManager.extra.STATUS" );
                if ( status != null )
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch ( playlistStatus )
                    {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Blinks the current track position while paused
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips the label between visible and invisible, and blinkVisible holds the
            // state for the next tick. Without a label the tick does nothing.
            if ( currentTimeView != null )
            {
                if ( blinkVisible )
                {
                    currentTimeView.setVisibility( View.VISIBLE );
                }
                else
                {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }

                blinkVisible = !blinkVisible;
            }
        }
    } );

    /**
     * Shared with the blink runnable. Its value when the timer stops does not matter, because
     * every stop in AudioServiceReceiver is followed by making the label visible.
     */
    private boolean blinkVisible = false;

    // Updates the seekbar progress once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // It posts itself again only while isPlaying() is true, so the loop ends on pause or
            // stop, and setupSeekBar starts a new one. A position of -1 from the service shows
            // 0:00 in the label.
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int position = audioService.getPosition();
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTimeText( TimeFormat.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( position );
                        setCurrentTimeText( "0:00" );
                    }

                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000L );
                    }
                }
            }
        }
    };

    /**
     * View references found lazily with findViewById. onStop clears seekBar and trackTitleView so
     * that they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;

    /**
     * Background pass that brings the cache entries in line with the playlist and the player after
     * the cache file loads. It reaches the activity through the activity field, which must be set
     * before execute(). It returns TRUE when any entry changed, so onPostExecute rebinds the list.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        Audio65946 activity;

        @Override
        protected final void onPostExecute( Object result )
        {
            Boolean cacheChanged = (Boolean) result;
            // A cancelled task never touches the list. The cast holds because doInBackground
            // always returns a Boolean.
            if ( !isCancelled() && cacheChanged && activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground( Object params[] )
        {
            // Without both a playlist and the cache service nothing is checked, and the result is
            // FALSE.
            boolean cacheChanged = false;
            if ( activity.playlist != null && activity.cacheService != null )
            {
                // Both settings are read once per pass, so a change during the loop is only seen
                // on the next pass.
                boolean enableCaching = CachePolicy.isStorageAvailable();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if ( activity.audioService != null )
                {
                    // When the service plays another list, AudioItem.empty() is compared against
                    // instead of its current item, and every PLAYING or STREAMING entry of this
                    // list is reset to STOPPED below.
                    boolean serviceUsingThisPlaylist = activity.playlist.matches( activity.audioService.getPlaylist() );

                    AudioItem currentItem = serviceUsingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // The loop also checks isCancelled(), so a cancel from onStop ends the pass
                    // before the next track.
                    for ( int i = 0; i < trackCount && !isCancelled(); i++ )
                    {
                        AudioItem item = activity.playlist.itemAt( i );
                        if ( item != null )
                        {
                            String uri = item.uri;

                            // Check if current track (if playing this playlist)
                            boolean isCurrentTrack = item.isSameAs(currentItem );

                            // Check if in cache
                            if ( activity.cacheService.isCached( uri ) )
                            {
                                CacheItem cacheItem = activity.cacheService.getItem( uri );
                                // Only completed entries are released. One is kept only when
                                // caching is enabled and its cached file exists.
                                if ( cacheItem.completed )
                                {
                                    // Keep the item only if caching is enabled and its file exists
                                    boolean releaseItem = true;
                                    // Example: with caching enabled, a non-empty uri "a.mp3" whose
                                    // cached file exists keeps its completed flag. With storage
                                    // unavailable, or with the file deleted, completed is cleared
                                    // and the pass reports a change.
                                    if ( enableCaching && activity.cacheService != null && uri != null && uri.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(uri )).exists() )
                                    {
                                        releaseItem = false;
                                    }
                                    if ( releaseItem )
                                    {
                                        activity.cacheService.setCompleted( uri, false );
                                        cacheChanged = true;
                                    }
                                }

                                // Remove any playing/pause statuses
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded only when auto-download is on, and
                                // only for items that are downloadable and not live.
                                if ( autoDownload && cacheState == CacheItem.CacheState.QUEUED )
                                {
                                    if ( item.isDownloadable() && !item.stream.isLive() )
                                    {
                                        activity.cacheService.download( item.uri, false, false );
                                    }
                                }
                                else if ( (cacheState == CacheItem.CacheState.PLAYING || cacheState== CacheItem.CacheState.STREAMING ) &&
                                          ( !serviceUsingThisPlaylist || !isCurrentTrack ) )
                                {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track on this list goes back to STOPPED.
                                    activity.cacheService.setState( uri, CacheItem.CacheState.STOPPED );

                                    cacheChanged = true;
                                }
                            }

                            // Correct playing/paused status
                            if ( serviceUsingThisPlaylist )
                            {
                                // The current track's entry follows the live service state:
                                // STREAMING or PLAYING while playing, PAUSED while paused, and
                                // unchanged otherwise. These writes always count as a change, so
                                // the list rebinds on every pass while the service plays or pauses
                                // a track of this list.
                                if ( isCurrentTrack )
                                {
                                    if ( activity.audioService.isPlaying() )
                                    {
                                        if ( activity.audioService.isStreaming() )
                                        {
                                            activity.cacheService.setState( uri, CacheItem.CacheState.STREAMING);
                                            cacheChanged = true;
                                        }
                                        else
                                        {
                                            activity.cacheService.setState( uri, CacheItem.CacheState.PLAYING );
                                            cacheChanged = true;
                                        }
                                    }
                                    else if ( activity.audioService.isPaused() )
                                    {
                                        activity.cacheService.setState( uri, CacheItem.CacheState.PAUSED );
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no service there is no current track to compare, so only the completed
                    // flags are checked and play states are left alone.
                    int trackCount = activity.playlist.size();
                    for ( int i = 0; i < trackCount && !isCancelled(); i++ )
                    {
                        AudioItem item = activity.playlist.itemAt( i );
                        if ( item != null )
                        {
                            String uri = item.uri;

                            // Check if in cache
                            if ( activity.cacheService.isCached( uri ) )
                            {
                                CacheItem cacheItem = activity.cacheService.getItem( uri );
                                if ( cacheItem.completed )
                                {
                                    // Keep the item only if caching is enabled and its file exists
                                    boolean releaseItem = true;
                                    if ( enableCaching && activity.cacheService != null && uri != null && uri.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(uri )).exists() )
                                    {
                                        releaseItem = false;
                                    }
                                    if ( releaseItem )
                                    {
                                        activity.cacheService.setCompleted( uri, false );
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf( cacheChanged );
        }
    }

    /**
     * Created while the activity is constructed, so it is tied to that thread's looper; runnables
     * posted from task callbacks run there.
     */
    private final Handler handler = new Handler();

    /** Used to track screen orientation, e.g. landscape or portrait */
    private int displayRotation = -1;

    /** Returns a string describing the supplied track, including any available metadata */
    private String describeTrack( AudioItem track )
    {
        // For example, title "Song", artist "A", year "1999" gives "Song (A, 1999)". An empty
        // title falls back to the uri, with no metadata or isUriShareable() suffix.
        String description = "";
        if ( track != null )
        {
            String title = track.title;
            if ( title == null || title.length() <= 0 )
            {
                String uri = track.uri;
                if ( uri != null && uri.length() > 0 )
                {
                    description = track.uri;
                }
            }
            else
            {
                description = title;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if ( hasArtist || hasAlbum || hasYear )
                {
                    description += " (";
                    if ( hasArtist )
                    {
                        description += artist;
                        if ( hasAlbum )
                        {
                            description += ", " + album;
                        }
                        if ( hasYear )
                        {
                            description += ", " + year;
                        }
                    }
                    else if ( hasAlbum )
                    {
                        description += album;
                        if ( hasYear )
                        {
                            description += ", " + year;
                        }
                    }
                    else if ( hasYear )
                    {
                        description += year;
                    }
                    description += ")";
                }
                // Only titled tracks get a shareable uri appended after a space, so the uri-only
                // fallback above never shows it twice.
                if ( track.isUriShareable() )
                {
                    if ( description.length() > 0 )
                    {
                        description += " ";
                    }
                    description += track.uri;
                }
            }
        }

        // Every result passes through the listening_to format string, even an empty description
        // from a null track.
        description = getString( R.string.listening_to, description );

        return description;
    }

    /**
     * Sets row trackIndex as the sound for saveMode once storage write permission is held. Without
     * it, the mode and row are stored as pending and permission is requested with saveMode as the
     * request code, after a rationale dialog when the platform asks for one, so
     * onRequestPermissionsResult finishes the job. Example: mode 2 on row 5 with permission
     * already granted calls setAsSound(5, TYPE_NOTIFICATION) and clears the pending pair.
     */
    private void saveTrackWithPermission( int saveMode, int trackIndex )
    {
        pendingPermissionType = saveMode;
        pendingTrackIndex = trackIndex;
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) !=
             PackageManager.PERMISSION_GRANTED )
        {
            // Need to explain?
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showConfirmDialog(getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick( DialogInterface dialog, int which )
                    {
                        switch ( which )
                        {
                            case Dialog.BUTTON_POSITIVE:
                                // The request code is the stored pending type, 1 to 3, which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio65946.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType );
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Declining abandons the request, so no later result can act on an
                                // old row.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel( DialogInterface dialog )
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(Audio65946.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, saveMode );
            }
        }
        else
        {
            // Save modes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
            switch ( saveMode )
            {
                case 1:
                    setAsSound( trackIndex, RingtoneManager.TYPE_RINGTONE );
                    break;

                case 2:
                    setAsSound( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;

                case 3:
                    setAsSound( trackIndex, RingtoneManager.TYPE_ALARM );
                    break;

                default:
                    break;
            }

            // Clear any pending permissions
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAge is sent in
     * milliseconds: onCreate and onRestart pass 86400000, which is 24 hours, and onCreate passes 0
     * while track info is shown. The outcome comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist( long maxAge )
    {
        Intent intent = new Intent( "fr.allarel.prophetes1.Audio65946.PlaylistManager.action.LOAD", null, this,
                Audio65946_PlaylistManager.class );
        intent.putExtra( "fr.allarel.prophetes1.PlaylistManager.extra.FILENAME", "Audio65946_playlist.json" );
        intent.putExtra( "fr.allarel.prophetes1.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
        startService( intent );
    }

    /**
     * Updates track info with the fetched metadata, if any, and displays the track info dialog
     *
     * @param item Track that we fetched metadata for
     * @param result Metadata fetched for that track
     */
    void showTrackInfo( final AudioItem item, final PlaylistResult result )
    {
        // Clearing the task and item first marks the fetch as finished, so a later save records no
        // item in progress and onCreate does not treat the next recreation as a fetch under way.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null )
        {
            // The dialog swap is posted to the handler's thread, whatever thread delivers the
            // result.
            handler.post( new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog( DIALOG_GETTING_TRACK_INFO );

                    // A null or empty result means no stream metadata: the title is the item title
                    // alone and the stream section stays hidden.
                    if ( result != null && result != PlaylistResult.empty() )
                    {
                        // Lines are joined with the platform line separator. Any non-zero online
                        // value reads as online, and the current and unique listener counts share
                        // one line, followed by peak, maximum and bitrate, one per line.
                        final String br = System.getProperty( "line.separator" );

                        // A stream title adds a blank line under the item title; for example
                        // "Show" and "Song" give "Show", an empty line, then "Song".
                        if ( result.streamTitle().length() > 0 )
                        {
                            trackInfoTitle = item.title + br + br + result.streamTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Get online status, current/peak/max listeners and bitrate
                        trackInfoShoutcast = (result.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + br +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners
                                ) + br +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners
                                ) + br +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners
                                ) + br +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate
                                );
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied on every call, so their sections are
                    // hidden when the dialog is prepared.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Fresh info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog( DIALOG_TRACK_INFO );
                }
            } );
        }
    }

    /**
     * Sets the shuffle mode on the referenced playlist and updates all the appropriate UI elements
     *
     * @param shuffleMode New shuffle mode
     * @param reason Displayed to user as reason for shuffle mode change. if empty, nothing is shown
     */
    private void setShuffleMode( ShuffleMode shuffleMode, String reason )
    {
        // Every call with SHUFFLE reshuffles the local list, even when it was already in shuffle
        // mode.
        if ( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;
            if ( shuffleMode == ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if ( audioService != null )
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's playlist may be this very playlist object, adopted in
            // onServiceConnected and already shuffled above. hasSameTracks() then holds, and a
            // second shuffle is skipped.
            if ( shuffleMode == ShuffleMode.SHUFFLE )
            {
                // If the servicePlaylist already has the same order as the local one, there is no point in shuffling it
                boolean shuffleIt = true;
                if ( playlist != null )
                {
                    shuffleIt = !servicePlaylist.hasSameTracks( playlist );
                }
                if ( shuffleIt )
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save state to shared prefs
        SharedPreferences settings = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        if ( settings != null )
        {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null )
            {
                // Saved under PLAYLIST_MODE_PREFS_KEY. getShuffleMode reads this value before
                // looking at any playlist, so reloads and later screens use it. commit() writes
                // synchronously before returning.
                editor.putString( PLAYLIST_MODE_PREFS_KEY, shuffleMode.name() );
                editor.commit();
            }
        }

        if ( reason != null && reason.length() > 0 )
        {
            showToast( reason );
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the drawable already on the button. SEQUENTIAL and
     * any other mode reset the drawable and apply the inactive tint. A layout without the
     * indicator is skipped.
     */
    private void updateShuffleIndicator( ShuffleMode shuffleMode )
    {
        // Update the indicator. If there's not one defined, this will be null
        ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null )
        {
            switch ( shuffleMode )
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ));
                    shuffleButton.setColorFilter( inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable( R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the repeat drawable with the inactive tint, ONE_TRACK switches to the repeat-one
     * drawable, and ALL_TRACKS uses the repeat drawable in the active color. A layout without the
     * indicator is skipped.
     */
    private void updateRepeatIndicator( RepeatMode repeatMode )
    {
        // Update the indicator. If there's not one defined, this will be null
        ImageView repeatButton = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeatButton != null )
        {
            switch ( repeatMode )
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
                    repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ));
                    repeatButton.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
                    repeatButton.setColorFilter( ThemeAttrs.resolveColor( this, R.attr.colorPrimary ));
                    repeatButton.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
                    repeatButton.setColorFilter( inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode
     *
     * @param repeatMode New repeat mode
     * @param reason Text displayed in a toast as the reason for the repeat mode change
     */
    private void setRepeatMode( RepeatMode repeatMode, String reason )
    {
        // Unlike shuffle, repeat is set on the service directly, whichever list it holds, then on
        // the local list. REPEAT_MODE_PREFS_KEY keeps it for getRepeatMode.
        if ( audioService != null )
        {
            audioService.setRepeatMode( repeatMode );
        }
        if ( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator( repeatMode );

        SharedPreferences settings = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        if ( settings != null )
        {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null )
            {
                editor.putString( REPEAT_MODE_PREFS_KEY, repeatMode.name() );
                editor.commit();
            }
        }

        if ( reason != null && reason.length() > 0 )
        {
            showToast( reason );
        }
    }

    /**
     * One listener serves both buttons, so callers switch on the which argument. Dismissing the
     * dialog without a button goes to cancelListener instead.
     */
    private void showConfirmDialog( String prompt, DialogInterface.OnClickListener onClickListener,
                                    DialogInterface.OnCancelListener cancelListener )
    {
        new AlertDialog.Builder( this ).setMessage( prompt )
                .setPositiveButton( android.R.string.ok, onClickListener )
                .setNegativeButton( android.R.string.cancel, onClickListener )
                .setOnCancelListener( cancelListener )
                .create()
                .show();
    }

    /** Shows the pause button while this playlist is playing, the play button otherwise */
    private void updatePlayPauseButtons( boolean playing )
    {
        // Exactly one of the two buttons is visible. Pause shows only when playing is true and the
        // service is on this list, so a service playing another list still shows play here.
        boolean showPause = playing && isPlayingThisPlaylist();

        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }

        if ( playButton != null )
        {
            if ( showPause )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }

        if ( pauseButton != null )
        {
            if ( showPause )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Decides whether a live stream's metadata is fetched. A null value never is, and a value
     * equal to lastBadHtml is skipped; since equals is called on the argument, a null lastBadHtml
     * never matches a non-null value.
     */
    private boolean hasNewHtml( String html )
    {
        // If the html is not null, and if it is not the same as the bad HTML we last had, it's worth a shot
        return html != null && !html.equals( lastBadHtml );
    }


    /**
     * Builds "audio_event" from the lowercased activity type.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Request code for the system write-settings screen, kept apart from the permission request
     * codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Used when the app may not modify system settings. It stores the pending mode and row, asks
     * the user to confirm, then opens the settings screen for this package. onActivityResult with
     * REQUEST_WRITE_SETTINGS checks canWriteSettings again and, when allowed, resumes through
     * saveTrackWithPermission, which may still ask for storage permission.
     */
    private void requestWriteSettingsPermission( int saveMode, int trackIndex )
    {
        pendingPermissionType = saveMode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick( DialogInterface dialog, int which )
                    {
                        switch ( which )
                        {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                // The package uri points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse( "package:fr.allarel.prophetes1" ) );
                                startActivityForResult( intent,  REQUEST_WRITE_SETTINGS );
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel( DialogInterface dialog )
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /** Takes over the service's playlist state when it plays the same playlist as the supplied one */
    private void updatePlaylistModeFromService( Playlist newPlaylist )
    {
        // Needs a service and a new list. If the service has a list that matches neither the
        // playlist field nor newPlaylist, the method returns and the service keeps its list.
        // Otherwise newPlaylist takes the service's playback state and is installed on the service
        // at start index 0; when the service has no list it is installed directly.
        if ( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                Playlist.prepareComparison();
                if ( !servicePlaylist.matches( (Object) playlist ) )
                {
                    if ( !servicePlaylist.matches( newPlaylist ) )
                    {
                        return;
                    }
                    // The service list's current index is reused only when its item there is the
                    // one the service reports as current. Otherwise the current item is looked up
                    // in newPlaylist, first as an item and then by uri. Example: a service playing
                    // uri "b" found at position 4 of newPlaylist gives index 4; if neither lookup
                    // finds it, index stays -1 and is passed to isValidIndex.
                    int index = servicePlaylist.currentIndex();
                    if ( index == -1 || !AudioItem.areSame( servicePlaylist.itemAt( index ), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null )
                        {
                            index = newPlaylist.indexOf( currentItem );
                            if ( index == -1 )
                            {
                                index = newPlaylist.indexOfUri( currentItem.uri );
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if ( newPlaylist.isValidIndex( index ) )
                    {
                        newPlaylist.setCurrentIndex( index );
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist( newPlaylist );
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored. The toast is created on first use, and later calls only
     * replace its text before showing it.
     */
    private void showToast( String message )
    {
        if ( message != null && message.length() > 0 )
        {
            if ( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if ( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * Applies the control colors to the player controls.
     *
     * @param controlColor Color for the controls, or -1 to take it from the toolbar theme
     */
    private void applyTheme( int controlColor )
    {
        // -1 takes the toolbar theme's primary text color. If the theme attribute does not
        // resolve, iconColor keeps its earlier value.
        if ( controlColor == -1 )
        {
            int themeId = ThemeAttrs.resolveResourceId( this, R.attr.toolbar_theme );
            if ( themeId != 0 )
            {
                this.iconColor = ThemeAttrs.getPrimaryTextColor( ThemeAttrs.getThemedContext( this, themeId ) );
            }
        }
        else
        {
            this.iconColor = controlColor;
        }
        // The inactive tint starts equal to iconColor and becomes the toolbar theme's secondary
        // text color when that theme resolves.
        inactiveIconColor = this.iconColor;
        int themeId = ThemeAttrs.resolveResourceId( this, R.attr.toolbar_theme);
        if ( themeId != 0 )
        {
            inactiveIconColor = ThemeAttrs.getSecondaryTextColor( ThemeAttrs.getThemedContext( this, themeId ), this.iconColor );
        }

        ImageView imageView = (ImageView) findViewById( R.id.play );
        if ( imageView != null )
        {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById( R.id.pause );
        if ( imageView != null )
        {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById( R.id.track_title );
        if ( titleTextView != null )
        {
            titleTextView.setTextColor( this.iconColor );
        }

        TextView timeTextView = (TextView) findViewById( R.id.time_current );
        if ( timeTextView != null )
        {
            timeTextView.setTextColor( this.iconColor );
        }

        imageView = (ImageView) findViewById( R.id.prev );
        if ( imageView != null )
        {
            imageView.setColorFilter( this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById( R.id.next );
        if ( imageView != null )
        {
            imageView.setColorFilter( this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active color for active modes.
        imageView = (ImageView) findViewById( R.id.indicator_shuffle );
        if ( imageView != null )
        {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById( R.id.indicator_repeat );
        if ( imageView != null )
        {
            imageView.setColorFilter( inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        timeTextView = (TextView) findViewById( R.id.time_total );
        if ( timeTextView != null )
        {
            timeTextView.setTextColor( this.iconColor );
        }
    }

    /**
     * Checks run in order: mounted external storage, a loaded playlist, a valid row and item, a
     * non-live item, and telephony for ringtones. The first check that fails shows a long toast.
     * On success, SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound( int index, int ringtoneType )
    {
        boolean externalStorageReady = Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
        if ( externalStorageReady )
        {
            AudioItem selectedItem = null;
            if ( playlist != null )
            {
                if ( playlist.isValidIndex( index ) )
                {
                    selectedItem = playlist.itemAt( index );
                }
                if ( selectedItem != null )
                {
                    if ( selectedItem.stream.isLive() )
                    {
                        // getSoundTypeName accepts only the three RingtoneManager types, and these
                        // are the only values passed to this method.
                        Toast.makeText( this,
                                getString( R.string.unable_to_set_live_stream, getSoundTypeName( ringtoneType ) ),
                                Toast.LENGTH_LONG ).show();
                    }
                    else if ( !isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
                    {
                        // Only ringtones need telephony; notification and alarm sounds are allowed
                        // on devices without it.
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    }
                    else
                    {
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "fr.allarel.prophetes1.SetRingtoneService.AUDIO_ITEM", selectedItem );
                        intent.putExtra( "fr.allarel.prophetes1.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra( "fr.allarel.prophetes1.SetRingtoneService.RINGTONE_TYPE", ringtoneType );

                        startService( intent );
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            Toast.makeText( this,
                    getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( ringtoneType ) ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }


    /**
     * Looks the label up on first use; when the layout has none, the text is dropped.
     */
    private void setTotalTimeText( String text )
    {
        if ( totalTimeView == null )
        {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }
        if ( totalTimeView != null )
        {
            totalTimeView.setText( text );
        }
    }

    /** Starts the specified track playing from a user-driven action */
    private void playTrack( int trackIndex )
    {
        // The row becomes the current index before the service receives the list, so the local
        // list and the intent name the same track. recyclerView must exist because its adapter is
        // read without a check; with no adapter, no item or no service, nothing more happens.
        if ( playlist != null )
        {
            playlist.setCurrentIndex( trackIndex );
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem( trackIndex ) : null;
        if ( item != null && audioService != null )
        {
            // The service receives this list here, replacing whatever it held, with start index 0
            // and autoplay off; the TRACK_INDEX extra picks the track.
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
            audioService.setAutoPlay( false );

            Intent intent = new Intent( audioService.getPlayAction(), null, Audio65946.this,
                                        audioService.getClass());
            intent.putExtra( "fr.allarel.prophetes1.extra.TRACK_INDEX", trackIndex );
            startService( intent );
            // Dropping the title view makes the next setupSeekBar call, here or from
            // onServiceConnected, look it up again and fill it with the service's now-playing
            // text.
            trackTitleView = null;
            // Without a binding the same intent is also used to bind, and setupSeekBar then runs
            // from onServiceConnected.
            if ( !serviceBound )
            {
                serviceStartRequested = true;
                bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
            }
            else
            {
                setupSeekBar();
            }
        }
    }

    /**
     * Looks the label up on first use; when the layout has none, the text is dropped.
     */
    private void setCurrentTimeText( String text )
    {
        if ( currentTimeView == null )
        {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if ( currentTimeView != null )
        {
            currentTimeView.setText( text );
        }
    }


    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType )
    {
        String ringtoneTypeName;
        switch ( ringtoneType )
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString( R.string.ringtone );
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString( R.string.notification_sound );
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString( R.string.alarm_sound );
                break;

            default:
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "fr.allarel.prophetes1.SetRingtoneService.RINGTONE_SET".equals(action ) )
            {
            }
            else if ( "fr.allarel.prophetes1.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }

    /**
     * Receives every cache LOADED broadcast; only one naming this screen's cache file starts a
     * pass.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Once our cache is loaded, bring the rows' entries in line with the list and the player
            if ( "Audio65946_cache.dat".equals( intent.getStringExtra( "fr.allarel.prophetes1.extra.FILENAME" ) ) )
            {
                // Each matching broadcast starts a new task, and onStop cancels only the one last
                // stored here.
                cacheUpdateTask = new CacheUpdateTask();
                cacheUpdateTask.activity = Audio65946.this;
                cacheUpdateTask.execute();
            }
        }
    }

    /**
     * Mirrors the player's broadcasts in the controls, but only while the service is on this list;
     * broadcasts arriving while it plays another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( isPlayingThisPlaylist() )
            {
                if ( "fr.allarel.prophetes1.broadcast.STATE_CHANGED".equals(action ) )
                {
                    String playbackStateName = intent.getStringExtra( "fr.allarel.prophetes1.extra.STATE" );

                    // The STATE extra must be the name of a PlaybackState constant, since valueOf
                    // throws on null or on any other text.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf( playbackStateName);

                    switch ( playbackState )
                    {
                        // Preparing shows the pause button at once and resets the position to 0:00
                        // before any position arrives.
                        case Preparing:
                            if ( audioService != null )
                            {
                                setTrackTitle( audioService.getNowPlayingText() );
                            }
                            updatePlayPauseButtons( true );
                            if ( blinkTimer != null && currentTimeView != null )
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }
                            if ( seekBar != null )
                            {
                                seekBar.setProgress( 0);
                            }
                            setCurrentTimeText( "0:00" );
                            break;

                        // Stopped looks the seek bar up when the field is null, resets it and the
                        // label to 0, shows play, and clears the title unless it already shows the
                        // no_track text.
                        case Stopped:
                            if ( seekBar == null )
                            {
                                seekBar = (SeekBar) findViewById( R.id.seekbar );
                            }
                            if ( seekBar != null )
                            {
                                seekBar.setProgress( 0 );
                            }
                            setCurrentTimeText( "0:00" );
                            updatePlayPauseButtons( false );
                            if ( blinkTimer != null && currentTimeView != null )
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }

                            if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                            {
                                setTrackTitle( "" );
                            }
                            break;

                        // Playing runs setupSeekBar again, which sets the duration and starts the
                        // once-a-second progress loop.
                        case Playing:
                            setupSeekBar();
                            updatePlayPauseButtons( true );
                            if ( blinkTimer != null && currentTimeView != null )
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }
                            break;

                        // Paused keeps the last position and starts the blink.
                        case Paused:
                            updatePlayPauseButtons( false );
                            if ( blinkTimer != null )
                            {
                                blinkTimer.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change rebinds all rows through notifyDataSetChanged.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ( "fr.allarel.prophetes1.broadcast.POSITION_CHANGED".equals(action))
                {

                    // Positions are dropped while no seek bar is known.
                    if ( seekBar != null )
                    {
                        int position = intent.getIntExtra( "fr.allarel.prophetes1.extra.SEEK_POSITION", 0 );
                        seekBar.setProgress( position );
                        setCurrentTimeText( TimeFormat.format( position ) );
                    }

                }
                else if ( "fr.allarel.prophetes1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An empty text shows the no_track string. A real title is blanked while the
                    // service is stopped, unless the label already shows no_track.
                    String title = intent.getStringExtra( "fr.allarel.prophetes1.extra.NOW_PLAYING_TEXT");
                    if ( title == null || title.length() <= 0 )
                    {
                        title = getString( R.string.no_track );
                    }
                    else
                    {
                        // If we have a track title, but are stopped, don't show
                        if ( audioService != null )
                        {
                            if ( audioService.getState() == AudioService.PlaybackState.Stopped )
                            {
                                if ( statusText != null &&
                                     !statusText.equals( getString( R.string.no_track ) ) )
                                {
                                    title = "";
                                }
                            }
                        }
                    }
                    setTrackTitle( title );
                }
                else if ( "fr.allarel.prophetes1.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ( "fr.allarel.prophetes1.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the title; a missing message leaves the title as
                    // is.
                    String message = intent.getStringExtra( "fr.allarel.prophetes1.extra.ERROR_MESSAGE" );
                    if ( message != null )
                    {
                        setTrackTitle( message );
                    }
                }
            }
        }
    }

    /**
     * Stores the text in statusText even when the layout has no title view, so it can be saved and
     * restored.
     */
    private void setTrackTitle( String statusText )
    {
        this.statusText = statusText;
        if ( trackTitleView == null )
        {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }
        if ( trackTitleView != null )
        {
            trackTitleView.setText( statusText );
        }
    }

    /** Retrieves and loads the expanded playlist for a dynamic playlist */
    private void expandPlaylist()
    {
        // Unlike loadPlaylist and savePlaylist, this intent is built on the application context.
        Intent intent = new Intent( "fr.allarel.prophetes1.Audio65946.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio65946_PlaylistManager.class );

        // The expander gets the key, modes and owner but no track resources; the resource array
        // ids travel as intent extras instead, and the built list becomes the manager's current
        // playlist before the service starts.
        PlaylistExpander expander = new PlaylistExpander(this);
        // Playlist key
        expander.key = PLAYLIST_KEY;
        // Expand mode
        expander.expandMode = ExpandMode.AUTOMATIC;
        // Shuffle mode
        expander.shuffleMode = getShuffleMode();
        // Repeat mode
        expander.repeatMode = getRepeatMode();
        expander.owner = this.getClass().getName();
        Audio65946_PlaylistManager.setCurrentPlaylist( expander.build() );

        intent.putExtra( "fr.allarel.prophetes1.PlaylistManager.extra.FILES_RES_ID", R.array.Audio65946_track_files );
        intent.putExtra( "fr.allarel.prophetes1.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio65946_track_titles );
        intent.putExtra( "fr.allarel.prophetes1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio65946_track_descriptions );
        intent.putExtra( "fr.allarel.prophetes1.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio65946_track_types );
        intent.putExtra( "fr.allarel.prophetes1.PlaylistManager.extra.FILENAME", "Audio65946_playlist.json" );
        // Save the playlist after it is created
        intent.putExtra( "fr.allarel.prophetes1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( intent );

        // Indicate that we're expanding the playlist
        showRefreshItem();
    }

    /** Refreshes the list (adapter) based on the current playlist. Creates the adapter if the adapter is null. */
    void refreshList()
    {
        // Does nothing until onCreate has set recyclerView. The first call creates the adapter
        // with this activity as click listener and context-menu creator; later calls hand the
        // current playlist to the existing adapter.
        if ( recyclerView != null )
        {
            if ( recyclerView.getAdapter() == null )
            {
                AudioListAdapter adapter = new AudioListAdapter( this, this, this, playlist,
                        R.layout.audio_list_row_audio65946 );
                recyclerView.setAdapter( adapter );
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if ( adapter != null)
                {
                    adapter.setPlaylist( playlist );
                }
            }

            // The row comes from the activity's own preferences file, which getPreferences opens
            // and which is separate from PREFS_NAME; savePosition writes it there, and 0 is used
            // when none is stored.
            SharedPreferences settings = getPreferences( MODE_PRIVATE );
            if ( settings != null )
            {
                int listIndex = settings.getInt( "listIndex", 0 );

                if ( layoutManager != null )
                {

                    layoutManager.scrollToPosition( listIndex );
                }
            }

            if ( startPendingPlayback && playlist != null && audioService != null )
            {
                boolean usingThisPlaylist = playlist.matches( audioService.getPlaylist() );
                // If the audioService is stopped, or paused but not on this playlist, start the playlist playing
                if ( audioService.isStopped() || ( audioService.isPaused() && !usingThisPlaylist ) )
                {
                    playTrack( 0 );
                }
                // The flag is cleared whether or not a track was started.
                startPendingPlayback = false;
            }
        }
    }

    /** Returns the playlist repeat mode, retrieving it from the saved state first */
    private RepeatMode getRepeatMode()
    {
        // Preferences win: with a settings file, the saved name, OFF by default, is parsed and
        // returned, and valueOf throws when it is not a RepeatMode name. The playlist, service and
        // OFF fallbacks below apply only when getSharedPreferences returns null.
        RepeatMode repeatMode = null;

        SharedPreferences settings = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        if ( settings != null )
        {
            repeatMode = RepeatMode.valueOf( settings.getString( REPEAT_MODE_PREFS_KEY, RepeatMode.OFF.name() ) );
        }

        if ( repeatMode == null )
        {
            if ( playlist != null )
            {
                repeatMode = playlist.repeatMode;
            }
            else if ( audioService != null )
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Returns the playlist shuffle mode, retrieving it from the saved state first
     *
     * @return Shuffle mode
     */
    private ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode: the name saved under PLAYLIST_MODE_PREFS_KEY, SEQUENTIAL by
        // default, wins over the playlist and service values.
        ShuffleMode shuffleMode = null;

        SharedPreferences settings = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        if ( settings != null )
        {
            shuffleMode = ShuffleMode.valueOf( settings.getString( PLAYLIST_MODE_PREFS_KEY, ShuffleMode.SEQUENTIAL.name() ) );
        }

        if ( shuffleMode == null )
        {
            if ( playlist != null )
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /** Saves the first completely visible position of the RecyclerView as a SharedPrefs preference */
    private void savePosition()
    {
        // NO_POSITION from the layout manager, when no row is fully visible, is saved as 0.
        if ( layoutManager != null )
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == RecyclerView.NO_POSITION )
            {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences( MODE_PRIVATE );
            if ( settings != null )
            {
                SharedPreferences.Editor editor = settings.edit();
                if ( editor != null )
                {
                    editor.putInt( "listIndex", listIndex);
                    // If we have a playlist, save its state as well
                    if ( playlist != null )
                    {
                        editor.putString( "playerState", playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.currentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Returns whether the service is currently on this playlist */
    private boolean isPlayingThisPlaylist()
    {
        // False when either side is missing; otherwise Playlist.matches decides against the
        // service's list, which may itself be null.
        return audioService != null && playlist != null &&
               playlist.matches( audioService.getPlaylist() );
    }

    /** Returns value of canWrite() for system settings for M and above; true below */
    private boolean canWriteSettings()
    {
        // Before Android M there is no runtime write-settings check, so writing counts as allowed.
        boolean canWrite = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            canWrite = Settings.System.canWrite( this );
        }
        return canWrite;
    }

    /** Returns whether the device may have telephony, and so can use ringtones. */
    private boolean isTelephonyAvailable()
    {
        // A missing TelephonyManager counts as available; only PHONE_TYPE_NONE rules ringtones
        // out.
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService( TELEPHONY_SERVICE)) ;
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows a spinning ProgressBar in place of the refresh item while a list expands. Before
     * onCreateOptionsMenu has found the item it sets startProgressWhenReady instead, and the menu
     * applies the progress later.
     */
    private void showRefreshItem()
    {
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.setActionView( refreshMenuItem, new ProgressBar( this ) );
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and cancels any deferred progress. It runs on expansion
     * results, on an expansion error and in onStop.
     */
    void hideRefreshItem()
    {
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.setActionView( refreshMenuItem, null );
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the seek bar from the service each time it runs. Unless the service is on this list
     * the bar is only disabled. Otherwise the max becomes the track duration, the progress and
     * labels show the position and duration, -1 from the service shows 0:00, and the progress loop
     * starts while playing. Example: a position of 95000 in a track of 180000 sets progress 95000
     * and max 180000, and TimeFormat renders both labels.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( seekBar != null )
        {
            if ( audioService == null || !isPlayingThisPlaylist() )
            {
                seekBar.setEnabled( false );
            }
            else
            {
                seekBar.setEnabled( true );
                if ( audioService.hasTrack() )
                {
                    seekBar.setMax( audioService.getDuration() );
                    if ( trackTitleView == null )
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTimeText( TimeFormat.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                    }

                    int duration = audioService.getDuration();
                    if ( duration != -1 )
                    {
                        setTotalTimeText( TimeFormat.format( duration ) );
                    }
                    else
                    {
                        setTotalTimeText( "0:00" );
                    }

                    // Update progressbar if playing
                    if ( audioService.isPlaying() )
                    {
                        // Each call posts one more update after 1000 ms; progressUpdater then
                        // keeps itself going while playing.
                        seekBar.postDelayed(progressUpdater, 1000L );
                    }
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                           @Override
                           public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                           {
                               // Only drags by the user seek. setProgress calls from the updater
                               // and the receivers report fromUser as false and are ignored here.
                               if ( fromUser )
                               {
                                   if ( audioService != null )
                                   {
                                       // Only seek if we are playing this playlist
                                       if ( isPlayingThisPlaylist() )
                                       {
                                           audioService.seekTo( progress );
                                       }
                                       // The label follows the thumb whenever a service exists,
                                       // even when it is on another list and no seek is sent.
                                       setCurrentTimeText( TimeFormat.format( progress ) );
                                   }
                               }
                           }

                           @Override
                           public final void onStartTrackingTouch( SeekBar seekBar )
                           {
                           }

                           @Override
                           public final void onStopTrackingTouch( SeekBar seekBar )
                           {
                           }
                       }
                );

                // The buttons are updated only in this enabled branch; with the bar disabled they
                // keep their last state.
                updatePlayPauseButtons( audioService.isPlaying() );
            }
        }
    }

    /**
     * The list itself goes to the manager through its static current playlist; the SAVE intent
     * carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent( "fr.allarel.prophetes1.Audio65946.PlaylistManager.action.SAVE", null, this,
                Audio65946_PlaylistManager.class );

        intent.putExtra( "fr.allarel.prophetes1.PlaylistManager.extra.FILENAME", "Audio65946_playlist.json" );
        Audio65946_PlaylistManager.setCurrentPlaylist( this.playlist );
        startService( intent );
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored; any other row starts
     * playing at once.
     */
    @Override
    public final void onItemClick( int position )
    {
        if ( position >= 0 )
        {
            playTrack( position );
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the row, which onContextItemSelected reads back. The ringtone
     * entry is left out on devices without telephony. A null item gets a generic header and no
     * info entry, but still gets the sound and share entries.
     */
    @Override
    public final void createContextMenu( ContextMenu menu, int position )
    {
        if ( playlist != null && playlist.isValidIndex( position ) )
        {
            AudioItem item = playlist.itemAt( position );
            if ( item != null )
            {
                menu.setHeaderTitle( item.title );
                menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            if ( ringtoneMenuEnabled && isTelephonyAvailable() )
            {
                menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
            }
            if ( notificationMenuEnabled )
            {
                menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
            }
            if ( alarmMenuEnabled )
            {
                menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
            }
            if ( shareMenuEnabled )
            {
                menu.add( 4, position, 0, R.string.audio_context_menu_share );
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio65946_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {

        return this.getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material" );
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. With writing now allowed and a request
     * pending, the save resumes; otherwise the pending request is dropped. Only canWriteSettings()
     * decides, not the result code.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        switch ( requestCode )
        {
            case REQUEST_WRITE_SETTINGS:
                if ( canWriteSettings() )
                {
                    if ( pendingPermissionType != -1 && pendingTrackIndex != -1 )
                    {
                        saveTrackWithPermission( pendingPermissionType, pendingTrackIndex );
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the music control buttons. Play always hands this list to the service and starts its
     * current index, or 0 without a list. Pause and stop go to the service whatever list it plays.
     * Prev and next skip in the service only when it is on this list; otherwise they just move
     * this list's selection and rebind the rows.
     */
    @Override
    public void onClick( View view )
    {
        if ( view != null )
        {
            int id = view.getId();
            if ( id == R.id.play )
            {
                if ( audioService != null )
                {
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;

                    Intent intent = new Intent( audioService.getPlayAction(), null, Audio65946.this,
                                                audioService.getClass());
                    intent.putExtra( "fr.allarel.prophetes1.extra.TRACK_INDEX", playlist != null ?
                                                                         playlist.currentIndex()
                                                                         : 0 );
                    intent.putExtra( "fr.allarel.prophetes1.extra.PLAYER_TYPE", 0 );
                    startService( intent );

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if ( id == R.id.pause )
            {
                if ( audioService != null )
                {
                    Intent intent = new Intent( audioService.getPauseAction(), null, Audio65946.this,
                            audioService.getClass());
                    startService( intent );
                }
            }
            else if ( id == R.id.stop )
            {
                if ( audioService != null )
                {
                    Intent intent = new Intent( audioService.getStopAction(), null, Audio65946.this,
                            audioService.getClass());
                    startService( intent );
                }
            }
            else if ( id == R.id.prev )
            {
                // If the service is playing this playlist, let it skip back, otherwise just move the selection
                if  ( isPlayingThisPlaylist() )
                {
                    Intent intent = new Intent( audioService.getPreviousAction(), null, Audio65946.this,
                            audioService.getClass() );
                    startService( intent );
                }
                else
                {
                    if (playlist != null )
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio65946.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ( id == R.id.next )
            {
                if ( isPlayingThisPlaylist() )
                {
                    Intent intent = new Intent( audioService.getNextAction(), null, Audio65946.this,
                            audioService.getClass());
                    startService( intent );
                }
                else
                {
                    if (playlist != null )
                    {
                        playlist.advance( AdvanceSource.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio65946.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ( id == R.id.indicator_shuffle )
            {
                ShuffleMode shuffleMode = getShuffleMode();

                // Toggles between the two modes; any mode other than SEQUENTIAL turns shuffle off.
                if ( shuffleMode == ShuffleMode.SEQUENTIAL )
                {
                    setShuffleMode( ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                }
                else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
            }
            else if ( id == R.id.indicator_repeat )
            {
                RepeatMode repeatMode = getRepeatMode();

                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF, with a toast naming the new mode.
                switch ( repeatMode )
                {
                    case OFF:
                        setRepeatMode( RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;

                    case ONE_TRACK:
                        setRepeatMode( RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode( RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context-menu choices by group id, with the row in the item id; an item id of -1
     * or an unknown group goes to super. Sound entries check canWriteSettings: when writing is
     * allowed they go to saveTrackWithPermission, otherwise requestWriteSettingsPermission gets
     * the user's consent first.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        boolean handled = false;

        int trackIndex = item.getItemId();
        if ( trackIndex != -1 )
        {
            switch ( item.getGroupId() )
            {
                case 1: // Ringtone
                    handled = true;
                    if ( ringtoneMenuEnabled )
                    {
                        if ( canWriteSettings() )
                        {
                            saveTrackWithPermission( 1, trackIndex );
                        }
                        else
                        {
                            requestWriteSettingsPermission( 1, trackIndex );
                        }
                    }
                    break;

                case 2: // Notification sound
                    handled = true;
                    if ( notificationMenuEnabled )
                    {
                        if ( canWriteSettings() )
                        {
                            saveTrackWithPermission( 2, trackIndex );
                        }
                        else
                        {
                            requestWriteSettingsPermission( 2, trackIndex );
                        }
                    }
                    break;

                case 3: // Alarm sound
                    handled = true;
                    if ( alarmMenuEnabled )
                    {
                        if ( canWriteSettings() )
                        {
                            saveTrackWithPermission( 3, trackIndex );
                        }
                        else
                        {
                            requestWriteSettingsPermission( 3, trackIndex );
                        }
                    }
                    break;

                case 4: // Share
                    handled = true;
                    if ( shareMenuEnabled )
                    {
                        // Share sends the row's describeTrack text as plain text; the app-name
                        // text is used when the description is empty.
                        Intent shareIntent = null;
                        if ( playlist != null )
                        {
                            AudioItem track = playlist.itemAt( trackIndex );
                            if ( track != null )
                            {
                                String trackDescription = describeTrack( track );

                                if ( trackDescription.length() == 0 )
                                {
                                    trackDescription = getString( R.string.listening_to,
                                            AppNames.getName( Audio65946.this, appNameId ) );
                                }
                                shareIntent = new Intent( Intent.ACTION_SEND );
                                shareIntent.setType( "text/plain" );
                                shareIntent.putExtra( Intent.EXTRA_TEXT, trackDescription );
                            }
                            else
                            {
                                Toast.makeText(Audio65946.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText( Audio65946.this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }
                        if ( shareIntent != null )
                        {
                            startActivity( shareIntent );
                        }
                    }
                    break;

                case 6: // Track info
                    handled = true;
                    if ( playlist != null )
                    {
                        AudioItem track = playlist.itemAt( trackIndex );
                        if ( track != null )
                        {
                            // Track info opens the progress dialog, and onPrepareDialog for that
                            // dialog starts the fetch for this item.
                            gettingTrackInfoItem = track;
                            showDialog( DIALOG_GETTING_TRACK_INFO );
                        }
                    }
                    break;

                // Download entries act only on downloadable, non-live items. A bound cache service
                // is called directly; otherwise an intent starts the cache service with the uri
                // and an AUTOPLAY flag, true for download-and-play and false for a plain download.
                case 11: // Download and play
                    handled = true;
                    if ( playlist != null )
                    {
                        AudioItem track = playlist.itemAt( trackIndex );
                        if ( track != null && track.isDownloadable() && !track.stream.isLive() )
                        {
                            if ( cacheService != null )
                            {
                                cacheService.download( track.uri, false, true );
                            }
                            else
                            {
                                Intent downloadIntent = new Intent( "fr.allarel.prophetes1.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra( "fr.allarel.prophetes1.extra.FROM_URI", track.uri );
                                downloadIntent.putExtra( "fr.allarel.prophetes1.extra.AUTOPLAY", true );
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12: // Download
                    handled = true;
                    if ( playlist != null )
                    {
                        AudioItem track = playlist.itemAt( trackIndex );
                        if ( track != null && track.isDownloadable() && !track.stream.isLive() )
                        {
                            if ( cacheService != null )
                            {
                                cacheService.download( track.uri, false, false );
                            }
                            else
                            {
                                Intent downloadIntent = new Intent( "fr.allarel.prophetes1.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra( "fr.allarel.prophetes1.extra.FROM_URI", track.uri );
                                downloadIntent.putExtra( "fr.allarel.prophetes1.extra.AUTOPLAY", false );
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13: // Stop caching
                    handled = true;
                    if ( playlist != null && cacheService != null )
                    {
                        AudioItem track = playlist.itemAt( trackIndex );
                        if ( track != null )
                        {
                            cacheService.cancelDownload( track.uri );
                        }
                    }
                    break;

                case 14: // Play
                case 15: // Play here
                    handled = true;
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop reach the service only when it plays this list and the row is its
                // current track; other rows do nothing.
                case 16: // Pause
                    handled = true;
                    if ( audioService != null && playlist != null )
                    {
                        if ( playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentTrack( trackIndex ) )
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent( audioService.getPauseAction(), null, Audio65946.this,
                                    audioService.getClass());
                            startService( intent );
                        }
                    }
                    break;

                case 17: // Stop
                    handled = true;
                    if ( audioService != null && playlist != null )
                    {
                        if ( playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentTrack( trackIndex ) )
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent( audioService.getStopAction(), null, Audio65946.this,
                                    audioService.getClass());
                            startService( intent );
                        }
                    }
                    break;

                // Resets a stream's cache progress to 0. For the current track of this list the
                // service also seeks to 0. For other rows the progress is reset only when the
                // cache service is bound, and the list rebinds only when something changed.
                case 18: // Cache stream
                    handled = true;
                    if ( audioService != null && playlist != null )
                    {
                        boolean dataChanged;
                        if ( playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentTrack( trackIndex ) )
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay( false );
                            audioService.seekTo( 0 );
                            if ( cacheService != null )
                            {
                                cacheService.setProgress( playlist.urlAt( trackIndex ), 0 );
                            }
                            dataChanged = true;
                        }
                        else if ( cacheService != null )
                        {
                            cacheService.setProgress( playlist.urlAt( trackIndex ), 0 );
                            dataChanged = true;
                        }
                        else
                        {
                            dataChanged = false;
                        }
                        if ( dataChanged )
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null )
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletion goes through the bound cache service when there is one, otherwise
                // through a DELETE intent carrying the uri.
                case 19: // Delete cached file
                    handled = true;
                    if ( playlist != null )
                    {
                        AudioItem track = playlist.itemAt( trackIndex );
                        if ( track != null )
                        {
                            if ( cacheService != null )
                            {
                                cacheService.deleteCachedFile( track.uri );
                            }
                            else
                            {
                                Intent deleteIntent = new Intent( "fr.allarel.prophetes1.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra( "fr.allarel.prophetes1.extra.FROM_URI", track.uri );
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        if ( !handled )
        {
            handled = super.onContextItemSelected( item );
        }

        return handled;
    }

    /**
     * Builds the screen: inflates the music controls into their stub, wires the buttons and list,
     * restores dialog and status state, then obtains the playlist. When the manager is not
     * loading, an expandable list is loaded from its saved file, and a plain list is built from
     * the track arrays and shown at once. While a load is in progress, only the expandable flags
     * and the refresh progress are set, and the manager's broadcast brings the list.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setToolbarTitle( R.string.Audio65946_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls );
        if ( stub != null )
        {
            stub.setLayoutResource( R.layout.music_controls );
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId( View.NO_ID );
            if ( stub.inflate() == null )
            {
                stub.setVisibility( View.GONE );
            }
        }

        // Play and pause stay in fields because updatePlayPauseButtons toggles them; the other
        // buttons only need this activity as their click listener.
        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }

        ImageButton button = (ImageButton) findViewById( R.id.prev );
        if ( button != null )
        {
            button.setOnClickListener( this );
        }
        button = (ImageButton) findViewById( R.id.next );
        if ( button != null )
        {
            button.setOnClickListener( this );
        }

        button = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( button != null )
        {
            button.setOnClickListener( this );
        }
        button = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( button != null )
        {
            button.setOnClickListener( this );
        }

        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        // Fixed size tells the RecyclerView that changes to its content do not change its own
        // size.
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );


        if ( appNameId == -1 )
        {
            appNameId = AppNames.getAppNameId(this );
        }

        boolean isShowingTrackInfo = false;
        // Restore state
        if ( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean( SHOWING_TRACK_INFO );
            lastBadHtml = savedInstanceState.getString( LAST_BAD_HTML );
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable( GETTING_TRACK_INFO_ITEM );
            // A fetch in progress counts as showing track info, so the playlist below is loaded
            // with max age 0.
            isShowingTrackInfo = showingTrackInfo || gettingTrackInfoItem != null;

            // Restore track info
            trackInfoTitle = savedInstanceState.getString( TRACK_INFO_TITLE );
            trackInfoAlbum = savedInstanceState.getString( TRACK_INFO_ALBUM );
            trackInfoArtist = savedInstanceState.getString( TRACK_INFO_ARTIST );
            trackInfoYear = savedInstanceState.getString( TRACK_INFO_YEAR );
            trackInfoShoutcast = savedInstanceState.getString( TRACK_INFO_SHOUTCAST );
            trackInfoDescription = savedInstanceState.getString( TRACK_INFO_DESCRIPTION );
            trackInfoScrollY = savedInstanceState.getInt( TRACK_INFO_SCROLL, 0 );

            statusText = savedInstanceState.getString( STATUS_TEXT );
            if ( statusText != null )
            {
                setTrackTitle( statusText );
            }

            startProgressWhenReady = savedInstanceState.getBoolean( START_PROGRESS_WHEN_READY );
            needRefreshAction = savedInstanceState.getBoolean( NEED_REFRESH_ACTION );
            playlistExpandable = savedInstanceState.getBoolean( PLAYLIST_IS_EXPANDABLE );
        }

        startPendingPlayback = false;
        if ( !Audio65946_PlaylistManager.isLoading( this ) )
        {
            // Decides from the track type and file arrays whether the list must go through the
            // manager.
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio65946_track_types, R.array.Audio65946_track_files );

            if ( playlistExpandable )
            {
                // Indicate we need a refresh action in the menu
                needRefreshAction = true;

                // Don't let a cached playlist expire while track info is being shown
                loadPlaylist( !showingTrackInfo && !isShowingTrackInfo ? 86400000L : 0L );
            }
            else
            {
                // A plain list is built at once from the four track arrays with the saved modes,
                // then shown.
                PlaylistExpander expander = new PlaylistExpander(this);
                // Playlist key
                expander.key = PLAYLIST_KEY;
                // Tracks
                expander = expander.withResources(this, R.array.Audio65946_track_files, R.array.Audio65946_track_titles,
                        R.array.Audio65946_track_descriptions, R.array.Audio65946_track_types );
                // Expand mode
                expander.expandMode = ExpandMode.AUTOMATIC;
                // Shuffle mode
                expander.shuffleMode = getShuffleMode();
                // Repeat mode
                expander.repeatMode = getRepeatMode();
                expander.owner = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            if ( savedInstanceState == null )
            {
                // On a fresh start during a load, both flags come from the arrays; after
                // recreation the restored values are kept.
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio65946_track_types, R.array.Audio65946_track_files);
            }
            // If currently expanding, show progress
            if ( Audio65946_PlaylistManager.isExpanding( this ) )
            {
                showRefreshItem();
            }
        }

        // Let device volume buttons control media volume
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.loadBannerAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

        // Track the initial display orientation
        WindowManager windowManager = (WindowManager) getSystemService( WINDOW_SERVICE );
        final Display display = windowManager.getDefaultDisplay();
        if (display != null )
        {
            displayRotation = display.getRotation();
        }

        // Apply the theme, and set icon colors from that
        applyTheme( -1 );
    }

    /**
     * Creates the two dialogs used through showDialog: the track info dialog, whose root view is
     * kept in trackInfoView for onPrepareDialog, and an indeterminate progress dialog shown while
     * fetching. Cancelling the progress dialog cancels a running fetch and removes the dialog, so
     * it is created afresh next time.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog;
        switch ( id )
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                dialog = new AlertDialog.Builder(this).
                        setCancelable( true ).
                        setView( trackInfoView ).
                        setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick( DialogInterface dialog, int which )
                            {
                                // OK and cancel both clear showingTrackInfo, which is saved and
                                // which onCreate uses to pick the playlist max age.
                                showingTrackInfo = false;
                            }
                        } ).
                        setOnCancelListener( new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        }
                        ).
                        create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog( this );
                dialog = progressDialog;
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel( DialogInterface dialog )
                        {
                            if ( trackInfoTask != null )
                            {
                                trackInfoTask.cancel( true );
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                removeDialog( DIALOG_GETTING_TRACK_INFO );
                            }
                        }
                    }
                );
                break;

            default:
                dialog = super.onCreateDialog( id );
                break;
        }
        return dialog;
    }



    /**
     * Cancels any info fetch and drops the service reference; onStop has already released the
     * bindings and receivers.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Saves the list position and the playlist's state and current track on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePosition();
        retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown. For track info it fills the title and shows
     * artist, album, year, stream info and description, each with its heading and divider, only
     * when its text is non-empty. For the progress dialog it starts the fetch that fits the item:
     * stream metadata for live items, tag reading from the asset file for assets, and metadata
     * from the uri otherwise.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );
        if ( id == DIALOG_TRACK_INFO )
        {
            // Nothing is filled unless showingTrackInfo is set and the view exists.
            if ( showingTrackInfo && trackInfoView != null )
            {
                TextView titleText = (TextView) trackInfoView.findViewById( R.id.title_text );
                if ( titleText != null )
                {
                    if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                    {
                        titleText.setText( trackInfoTitle );
                    }
                    else
                    {
                        titleText.setText( getString( R.string.track_has_no_title ) );
                    }
                }

                // Artist, album, year, shoutcast info and description only if they actually have something set
                View heading = trackInfoView.findViewById( R.id.artist_heading );
                View line = trackInfoView.findViewById( R.id.artist_line );
                TextView textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if ( heading != null )
                    {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if ( line != null )
                    {
                        line.setVisibility( View.VISIBLE );
                    }
                    if ( textView != null )
                    {
                        textView.setText( trackInfoArtist );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( heading != null )
                    {
                        heading.setVisibility( View.GONE );
                    }
                    if ( line != null )
                    {
                        line.setVisibility( View.GONE );
                    }
                    if ( textView != null )
                    {
                        textView.setVisibility( View.GONE );
                    }
                }

                heading = trackInfoView.findViewById( R.id.album_heading );
                line = trackInfoView.findViewById( R.id.album_line );
                textView = (TextView) trackInfoView.findViewById( R.id.album_text );
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if ( heading != null )
                    {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if ( line != null )
                    {
                        line.setVisibility( View.VISIBLE );
                    }
                    if ( textView != null )
                    {
                        textView.setText( trackInfoAlbum );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( heading != null )
                    {
                        heading.setVisibility( View.GONE );
                    }
                    if ( line != null )
                    {
                        line.setVisibility( View.GONE );
                    }
                    if ( textView != null )
                    {
                        textView.setVisibility( View.GONE );
                    }
                }

                heading = trackInfoView.findViewById( R.id.year_heading );
                line = trackInfoView.findViewById( R.id.year_line );
                textView = (TextView) trackInfoView.findViewById( R.id.year_text );
                if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if ( heading != null )
                    {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if ( line != null )
                    {
                        line.setVisibility( View.VISIBLE );
                    }
                    if ( textView != null )
                    {
                        textView.setText( trackInfoYear );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( heading != null )
                    {
                        heading.setVisibility( View.GONE );
                    }
                    if ( line != null )
                    {
                        line.setVisibility( View.GONE );
                    }
                    if ( textView != null )
                    {
                        textView.setVisibility( View.GONE );
                    }
                }

                heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                line = trackInfoView.findViewById( R.id.shoutcast_line );
                textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if ( heading != null )
                    {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if ( line != null )
                    {
                        line.setVisibility( View.VISIBLE );
                    }
                    if ( textView != null )
                    {
                        textView.setText( trackInfoShoutcast );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( heading != null )
                    {
                        heading.setVisibility( View.GONE );
                    }
                    if ( line != null )
                    {
                        line.setVisibility( View.GONE );
                    }
                    if ( textView != null )
                    {

                        textView.setVisibility( View.GONE );
                    }
                }

                heading = trackInfoView.findViewById( R.id.description_heading );
                line = trackInfoView.findViewById( R.id.description_line );
                textView = (TextView) trackInfoView.findViewById( R.id.description_text );
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if ( heading != null )
                    {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if ( line != null )
                    {
                        line.setVisibility( View.VISIBLE );
                    }
                    if ( textView != null )
                    {
                        textView.setText( trackInfoDescription );
                        textView.setVisibility( View.VISIBLE );

                        // Scroll to the last saved y
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        // The scroll is posted so it runs after the new text is laid out, since
                        // ScrollView limits scrollTo to its child's current height.
                        if ( scrollView != null )
                        {
                            scrollView.post( new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            }
                            );
                        }
                    }
                }
                else
                {
                    if ( heading != null )
                    {
                        heading.setVisibility( View.GONE );
                    }
                    if ( line != null )
                    {
                        line.setVisibility( View.GONE );
                    }
                    if ( textView != null )
                    {
                        textView.setVisibility( View.GONE );
                    }
                }
            }
        }
        else if ( id == DIALOG_GETTING_TRACK_INFO )
        {
            final AudioItem item = gettingTrackInfoItem;
            if ( item != null )
            {
                // For live items, a uri equal to lastBadHtml gets no fetch, and the dialog opens
                // with an empty result.
                if ( item.stream.isLive() )
                {
                    if ( hasNewHtml( item.uri ) )
                    {
                        // Fetch the stream metadata
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask( new Audio65946_StreamStatusCallback( this, item ) );
                        trackInfoTask = metadataFetchTask;
                        // The task is stored before it runs, so cancelling the progress dialog can
                        // stop it.
                        metadataFetchTask.execute( new String[]{ item.uri } );
                    }
                    else
                    {
                        showTrackInfo( item, PlaylistResult.empty() );
                    }
                }
                else
                {
                    if ( item.isAsset() )
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask( new Audio65946_TrackInfoCallback( this, item ) );
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            String fileName = item.uri;
                            // A list still loading after a recreation gives the folder of every list.
                            String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens the uri as given.
                            String assetName = folder != null && !"".equals( folder ) ?
                                               folder + "/" + fileName :
                                               fileName;

                            // openFd works only for assets stored uncompressed; for any other
                            // asset it throws, and the catch below runs.
                            assetInfoTask.execute( new AssetFileDescriptor[]{ getAssets().openFd( assetName ) } );
                        }
                        catch ( IOException e )
                        {
                            // If the asset cannot be opened, Audio65946_UntaggedTrackInfo still shows the info
                            // dialog, with the title and description only.
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (handler != null )
                            {
                                handler.post( new Audio65946_UntaggedTrackInfo( this, item ) );
                            }
                        }
                    }
                    else
                    {
                        // Items that are neither live nor assets have their metadata read from the
                        // uri by MetadataTask.
                        MetadataTask task = new MetadataTask( new Audio65946_TrackInfoCallback( this, item ) );
                        trackInfoTask = task;
                        task.execute( new String[]{ item.uri } );
                    }
                }
            }
            else
            {
                // There is no item to fetch for, so the progress dialog is removed and a toast says
                // so. The removal is posted, so it happens after this prepare call returns.
                if (handler != null )
                {
                    handler.post( new Audio65946_TrackInfoUnavailable( this ) );
                }
            }

        }
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items, and remembers the
     * refresh item so showRefreshItem can put a progress view on it; a deferred progress request
     * is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(  R.menu.audio_list_options_menu, menu);
        if ( shareActionEnabled )
        {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null )
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                item.setIcon( R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        // Refresh menu item: Show only if playlist is expandable
        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( startProgressWhenReady )
            {
                showRefreshItem();
            }
        }
        else
        {
            // Without a refresh action the field is cleared, so showRefreshItem defers instead of
            // touching a removed item.
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    /**
     * Handles the toolbar and overflow items. Any item left with handled false, including both
     * shuffle items, is passed to super as well.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = true;
        switch ( item.getItemId() )
        {
                // This item only reports that there is no current track.
                case R.id.goto_current_track:
                {
                    String message = getString( R.string.no_current_track );
                    Toast.makeText( Audio65946.this, message, Toast.LENGTH_LONG ).show();
                }
                break;

                // Refresh saves the list position and starts a new expansion, which shows progress
                // until the manager answers.
                case R.id.refresh:
                {
                    // Save the current position and expand
                    savePosition();
                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case R.id.shuffle_mode_on:
                    setShuffleMode( ShuffleMode.SHUFFLE, null );
                    handled = false;
                    break;

                case R.id.shuffle_mode_off:
                    setShuffleMode( ShuffleMode.SEQUENTIAL, null );
                    handled = false;
                    break;

                // The repeat items need a loaded list; without one they go on to super.
                case R.id.repeat_mode_off:
                    if ( playlist != null )
                    {
                        setRepeatMode( RepeatMode.OFF, null );
                    }
                    else
                    {
                        handled = false;
                    }
                    break;

                case R.id.repeat_mode_single:
                    if ( playlist != null )
                    {
                        setRepeatMode( RepeatMode.ONE_TRACK, null );
                    }
                    else
                    {
                        handled = false;
                    }
                    break;

                case R.id.repeat_mode_all:
                    if ( playlist != null )
                    {
                        setRepeatMode( RepeatMode.ALL_TRACKS, null );
                    }
                    else
                    {
                        handled = false;
                    }
                    break;

                // The share text prefers what the service is playing: its now-playing text wrapped
                // in listening_to, plus a shareable uri. Without a service track it describes this
                // list's current item, and an empty message falls back to the app name.
                case R.id.share:
                {
                    String message = "";
                    if ( audioService != null && audioService.hasTrack() )
                    {
                        String title = audioService.getNowPlayingText();
                        if ( title != null && title.length() > 0 &&
                             !title.equals( getString( R.string.no_track ) ) )
                        {
                            message = getString( R.string.listening_to, title );
                        }

                        AudioItem mediaTrack = audioService.getCurrentItem();
                        if ( mediaTrack != null && mediaTrack.isUriShareable() )
                        {
                             if ( message.length() > 0 )
                             {
                                 message += " ";
                             }
                             message += mediaTrack.uri;
                        }
                    }
                    else
                    {
                        if ( playlist != null )
                        {
                            if ( playlist.currentIndex() != -1 )
                            {
                                message = describeTrack( playlist.currentItem() );
                            }
                        }
                    }

                    if ( message.length() == 0 )
                    {
                        message = getString( R.string.listening_to,
                                AppNames.getName( Audio65946.this, appNameId ) );
                    }

                    Intent shareIntent = new Intent( Intent.ACTION_SEND );
                    shareIntent.setType( "text/plain" );
                    shareIntent.putExtra( Intent.EXTRA_TEXT, message );
                    startActivity( shareIntent );
                }
                break;

                case R.id.stop:
                {
                    if ( audioService != null )
                    {
                        Intent intent = new Intent( audioService.getStopAction(), null, Audio65946.this,
                            audioService.getClass());
                        startService( intent );
                    }
                }
                break;

            default:
                handled = false;
                break;
        }
        if ( !handled )
        {
            handled = super.onOptionsItemSelected( item );
        }
        return handled;
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the saved shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Shuffle/repeat
        MenuItem menuItem = menu.findItem( R.id.shuffle_mode );
        if ( menuItem != null )
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if ( subMenu != null )
            {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem item = subMenu.findItem( getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if ( item != null )
                {
                    item.setChecked( true);
                }
            }
        }
        menuItem = menu.findItem( R.id.repeat_mode );
        if ( menuItem != null )
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if ( subMenu != null )
            {
                RepeatMode repeatMode =  getRepeatMode();
                int resId;
                switch ( repeatMode )
                {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem( resId );
                if ( item != null )
                {
                    item.setChecked( true);
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * A grant for codes 1 to 3 calls setAsSound on the stored row with the matching
     * RingtoneManager type. The pending pair is cleared afterwards in every case, other codes
     * included.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode,
                                            String permissions[], int[] grantResults )
    {
        // Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
        switch ( requestCode )
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable list coming back from the background, reads the manager's saved status. An
     * expanded list is expanded again, and a saved one is reloaded with a maximum age of 86400000
     * ms, which is 24 hours; any other status leaves the list as is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable )
        {
            AdManager.refresh();

            PlaylistStatus status = Audio65946_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                loadPlaylist( 86400000L );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog state, refresh flags and status text that onCreate restores. The item is
     * saved only while a fetch is in progress, and the dialog's scroll position is read from the
     * live view only while the dialog is shown.
     */
    @Override
    public void onSaveInstanceState( Bundle bundle )
    {
        super.onSaveInstanceState( bundle );

        if ( gettingTrackInfoItem != null )
        {
            bundle.putParcelable( GETTING_TRACK_INFO_ITEM, gettingTrackInfoItem );
        }
        bundle.putString( LAST_BAD_HTML, lastBadHtml );
        bundle.putBoolean( SHOWING_TRACK_INFO, showingTrackInfo );
        if ( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt( TRACK_INFO_SCROLL, trackInfoScrollY );
            }
        }

        bundle.putString( TRACK_INFO_TITLE, trackInfoTitle );
        bundle.putString( TRACK_INFO_ALBUM, trackInfoAlbum );
        bundle.putString( TRACK_INFO_ARTIST, trackInfoArtist );
        bundle.putString( TRACK_INFO_YEAR, trackInfoYear );
        bundle.putString( TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
        bundle.putString( TRACK_INFO_DESCRIPTION, trackInfoDescription );

        bundle.putBoolean( START_PROGRESS_WHEN_READY, startProgressWhenReady );
        bundle.putBoolean( NEED_REFRESH_ACTION, needRefreshAction );
        bundle.putBoolean( PLAYLIST_IS_EXPANDABLE, playlistExpandable );

        bundle.putString( STATUS_TEXT, statusText );
    }

    /**
     * Binds both services and registers the four receivers each time the activity becomes visible.
     * The null checks and the bind flags keep a second onStart from registering or binding twice,
     * and setupSeekBar runs last to refresh the bar from any service reference already held.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType( this );

        if ( !serviceBound && !serviceStartRequested )
        {
            // The START intent binds with BIND_AUTO_CREATE and PLAYER_TYPE 0; the flag blocks
            // another bind until onStop clears it.
            serviceStartRequested = true;
            Intent intent = new Intent( "fr.allarel.prophetes1.audio.action.START", null, this,
                                        AudioService.class);
            intent.putExtra( "fr.allarel.prophetes1.extra.PLAYER_TYPE", 0 );
            bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
        }
        if ( !cacheServiceBound )
        {
            bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
        }

        if ( audioServiceReceiver == null )
        {
            IntentFilter filter;
            filter = new IntentFilter( "fr.allarel.prophetes1.broadcast.STATE_CHANGED" );
            filter.addAction( "fr.allarel.prophetes1.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "fr.allarel.prophetes1.broadcast.POSITION_CHANGED" );
            filter.addAction( "fr.allarel.prophetes1.broadcast.TRACK_CHANGED" );
            filter.addAction( "fr.allarel.prophetes1.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver( audioServiceReceiver, filter );
        }

        if ( ringtoneReceiver == null )
        {
            IntentFilter filter;
            filter = new IntentFilter( "fr.allarel.prophetes1.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "fr.allarel.prophetes1.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver();
            registerReceiver( ringtoneReceiver, filter );
        }

        if ( playlistReceiver == null )
        {
            IntentFilter filter;
            filter = new IntentFilter( "fr.allarel.prophetes1.Audio65946.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "fr.allarel.prophetes1.Audio65946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "fr.allarel.prophetes1.Audio65946.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "fr.allarel.prophetes1.Audio65946.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "fr.allarel.prophetes1.Audio65946.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver( playlistReceiver, filter );
        }

        if ( cacheServiceReceiver == null )
        {
            IntentFilter filter;
            filter = new IntentFilter( "fr.allarel.prophetes1.AudioCache.broadcast.LOADED" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver( cacheServiceReceiver, filter );
        }

        setupSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is already saving one,
     * cancels the cache pass, unbinds both services, unregisters every receiver, and forgets views
     * that are looked up again later. The service reference itself is kept until onDestroy.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if ( playlistExpandable )
        {
            // if the playlist isn't being saved, save it
            if ( !Audio65946_PlaylistManager.isSaving( this ) )
            {
                savePlaylist();
            }
        }

        if ( cacheUpdateTask != null )
        {
            cacheUpdateTask.cancel( true );
            cacheUpdateTask = null;
        }

        // A bind still in flight, or left after a disconnect, is unbound too, and onStart()
        // requests a new one.
        if ( serviceBound || serviceStartRequested )
        {
            unbindService( playerConnection );
            serviceBound = false;
            serviceStartRequested = false;
        }
        if ( cacheServiceBound )
        {
            unbindService( cacheConnection );
            cacheServiceBound = false;
        }

        if ( audioServiceReceiver != null )
        {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null )
        {
            unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        if ( cacheServiceReceiver != null )
        {
            unregisterReceiver( cacheServiceReceiver );
            cacheServiceReceiver = null;
        }

        // With these fields cleared, setTrackTitle, setupSeekBar and the receivers look the views
        // up again after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * Applies colors taken from the toolbar. A background other than -1 paints the music controls,
     * and the control color goes to applyTheme, where -1 means the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady( int backgroundColor, int controlColor )
    {
        if ( backgroundColor != -1 )
        {
            toolbarBackgroundColor = backgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById( R.id.music_controls );
            if ( musicControlsLayout != null )
            {
                musicControlsLayout.setBackgroundColor( toolbarBackgroundColor );
            }
        }
        applyTheme( controlColor );
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    /**
     * Identifies this list to the expander in onCreate and expandPlaylist.
     */
    private static final String PLAYLIST_KEY = "Audio65946/playlist_287140_266178_65946";
    /**
     * Shared preferences file holding the shuffle and repeat modes under the two keys below; the
     * list position goes to the activity's own preferences file instead.
     */
    private static final String PREFS_NAME = "fr.allarel.prophetes1.AudioActivity";
    private static final String PLAYLIST_MODE_PREFS_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREFS_KEY = "REPEAT_MODE";

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; both must use the same key for a
     * value to survive recreation.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String TRACK_INFO_SCROLL = "TrackInfoScrollY";

    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Ids given to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
}
