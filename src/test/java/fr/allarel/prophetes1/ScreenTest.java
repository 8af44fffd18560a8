/*
 * Abstract JUnit base run under Robolectric that drives one audio screen through its views and
 * checks what it asks of the player, the cache service and its playlist manager. Subclasses pass
 * the screen and manager classes, plus functions that reach members the bounds S and M do not
 * expose. Before each test, bindServices registers a recording Player and a real AudioCacheService
 * so the screen's binds reach them. open() then builds the screen and calls runManager, which
 * drains every service intent the screen started into the started list and runs a fresh manager on
 * each one addressed to it. Service intents are consumed in the order the screen queued them, so
 * sent() and runManager share one queue and must be called in that order.
 */
package fr.allarel.prophetes1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import fr.allarel.prophetes1.stubs.ShoutcastStatusServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the audio screens' tests: a screen used as a user would, with the player and cache
 * services bound and its playlist manager run on what the screen asks of it.
 *
 * @param <S> the screen
 * @param <M> the screen's playlist manager
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest<S extends AndromoActivity, M extends IntentService> {
	/**
	 * Common prefix of the app's actions, extras, broadcasts and preference names, so
	 * "extra.TRACK_INDEX" becomes the full key PREFIX + "extra.TRACK_INDEX".
	 */
	static final String PREFIX = "fr.allarel.prophetes1.";

	/** The player, recording the seek the screen asks for. */
	public static class Player extends AudioService {
		/**
		 * Stays -1 until the screen asks for a seek, so a test can tell that no seek happened.
		 */
		int seekedTo = -1;

		@Override
		void seekTo(int millis) {
			// Only records the position and does not call the real seek, so the test reads back
			// exactly what the seek bar sent.
			seekedTo = millis;
		}
	}

	private final Class<S> screenClass;
	private final Class<M> managerClass;
	/**
	 * These functions reach members of the concrete screen and manager types, which a base bounded
	 * only by AndromoActivity and IntentService cannot name.
	 */
	private final BiConsumer<M, Intent> handleIntent;
	private final Consumer<Playlist> setManagerPlaylist;
	private final Predicate<S> showingTrackInfo;
	private final Function<S, String> lastBadHtml;
	private final Function<S, Object> trackInfoTask;
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds the last dot-separated segment of each action sent to the manager, in order: an action
	 * "a.b.C" is recorded as "C".
	 */
	final List<String> managerActions = new ArrayList<>();
	/**
	 * Holds every service intent runManager drained, including those not for the manager, so a
	 * test can replay them later, as the cache test does with AudioCacheLoader.
	 */
	final List<Intent> started = new ArrayList<>();
	Player player;
	AudioCacheService cache;
	ActivityController<S> controller;
	S screen;

	/**
	 * @param handleIntent the manager's onHandleIntent
	 * @param setManagerPlaylist the manager's setter of its current playlist
	 * @param showingTrackInfo whether the screen shows its track-info dialog
	 * @param lastBadHtml the screen's last stream whose status page failed
	 * @param trackInfoTask the screen's running track-info task
	 */
	ScreenTest(Class<S> screenClass, Class<M> managerClass, BiConsumer<M, Intent> handleIntent,
			Consumer<Playlist> setManagerPlaylist, Predicate<S> showingTrackInfo, Function<S, String> lastBadHtml,
			Function<S, Object> trackInfoTask) {
		this.screenClass = screenClass;
		this.managerClass = managerClass;
		this.handleIntent = handleIntent;
		this.setManagerPlaylist = setManagerPlaylist;
		this.showingTrackInfo = showingTrackInfo;
		this.lastBadHtml = lastBadHtml;
		this.trackInfoTask = trackInfoTask;
	}

	/**
	 * Runs before each test, so each test gets its own player and cache, and the binders are
	 * registered before open() lets the screen bind during setup.
	 */
	@Before
	public void bindServices() {
		// Track info tasks run at once; their results reach the screen when the main looper runs.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Reports external storage as mounted, so code that checks the storage state goes ahead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Gives every media source a 1000 ms duration and no preparation delay, so the player can
		// prepare any track a test plays.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		player = Robolectric.buildService(Player.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// The player is matched by AudioService's component name, so a bind naming AudioService
		// gets the Player subclass's binder; the cache is matched by its full bind intent.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	@Test
	public void controlsSendTheirActionsToThePlayerOnThisListAndElseMoveTheCursor() {
		open();
		click(R.id.play);
		// The first play on a fresh screen names track 0 and player type 0.
		Intent play = sent(player.getPlayAction());
		assertEquals(0, play.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
		assertEquals(0, play.getIntExtra(PREFIX + "extra.PLAYER_TYPE", -1));
		click(R.id.pause);
		sent(player.getPauseAction());
		click(R.id.next);
		sent(player.getNextAction());
		click(R.id.prev);
		sent(player.getPreviousAction());
		// With the player's playlist cleared, the screen's list is no longer the one playing: next
		// and prev start no service and only move the cursor, from 0 to 1, then 2, then back to 1,
		// which the following play sends.
		player.setPlaylist(null);
		click(R.id.next);
		click(R.id.next);
		click(R.id.prev);
		assertNull(shadowOf(app).getNextStartedService());
		click(R.id.play);
		assertEquals(1, sent(player.getPlayAction()).getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
	}

	@Test
	public void aShuffledListPlaysTheTappedRowThenEachTrackOnceAndUnshuffledNextPlaysTheRowAfter() {
		open();
		click(R.id.indicator_shuffle);
		// The mode test shows repeat cycling from off to one track to all tracks, so two clicks
		// leave all tracks repeating.
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		List<CharSequence> titles = titles();
		// Rows are tapped from last to first; even shuffled, each tap must play the tapped row, so
		// row 0 plays last.
		for (int i = titles.size() - 1; i >= 0; i--) {
			row(i).performClick();
			assertEquals(titles.get(i), play(sent(player.getPlayAction())));
		}
		Set<String> heard = new HashSet<>();
		heard.add(player.getNowPlayingText());
		// After row 0, the remaining n - 1 completions must each bring a new track: with 3 rows, 1
		// tapped plus 2 completions must cover all 3 titles.
		for (int i = 1; i < titles.size(); i++) {
			player.onCompletion(null);
			idle();
			heard.add(player.getNowPlayingText());
		}
		assertEquals(new HashSet<>(titles), heard);
		click(R.id.indicator_shuffle);
		// indexOf matches because titles() stores Strings, the same type as the now-playing text.
		int current = titles.indexOf(player.getNowPlayingText());
		click(R.id.next);
		// With shuffle off, next plays the row after the current one and wraps: with 3 rows and
		// row 2 playing, (2 + 1) % 3 gives row 0.
		assertEquals(titles.get((current + 1) % titles.size()), play(sent(player.getNextAction())));
	}

	@Test
	public void aListExpandedAgainKeepsThePlayingTrackCurrentAndNextPlaysTheRowAfterIt() {
		open();
		row(1).performClick();
		play(sent(player.getPlayAction()));
		Playlist before = player.getPlaylist();
		// The refresh asks the manager for a new list, and runManager runs it and lets the screen
		// take its answer.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		runManager();
		// The list is a new object, yet the playing track, row 1, stays the current index.
		assertNotSame(before, player.getPlaylist());
		assertEquals(1, player.getPlaylist().currentIndex());
		// Only the playing row shows a state icon.
		assertNull(((ImageView) row(0).findViewById(R.id.row_state)).getDrawable());
		assertNotNull(((ImageView) row(1).findViewById(R.id.row_state)).getDrawable());
		click(R.id.next);
		assertEquals(title(2), play(sent(player.getNextAction())));
	}

	@Test
	public void seekBarSeeksThePlayerAndTheTimeBlinksOnlyWhilePaused() {
		open();
		row(0).performClick();
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertTrue(bar.isEnabled());
		// A user change to 61000 ms goes straight to the player, and the time text shows it as 61
		// s, "1:01".
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 61000, true);
		assertEquals(61000, player.seekedTo);
		TextView time = (TextView) screen.findViewById(R.id.time_current);
		assertEquals("1:01", time.getText().toString());
		// Paused runs first, so the Playing pass also checks that the blinking stops once playing
		// resumes.
		for (String state : new String[] { "Paused", "Playing" }) {
			broadcast("broadcast.STATE_CHANGED", "extra.STATE", state);
			boolean hidden = false;
			// Four half-second steps cover 2 s of clock; the time counts as blinking if it is
			// hidden at any step.
			for (int tick = 0; tick < 4; tick++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				hidden |= time.getVisibility() != View.VISIBLE;
			}
			assertEquals(state, state.equals("Paused"), hidden);
		}
	}

	@Test
	public void shuffleAndRepeatButtonsSwitchTheModesWithAToastAndKeepThem() {
		open();
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), toast());
		// Modes go to the "AudioActivity" preference file whatever the screen, as names of the
		// enum values.
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), toast());
		assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
		// Starting from off, each repeat click gives the next mode in this cycle, with its toast,
		// and the third click comes back to off.
		int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
		String[] modes = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat);
			assertEquals(screen.getString(toasts[i]), toast());
			assertEquals(modes[i], modes().getString("REPEAT_MODE", null));
			assertEquals(modes[i], player.getRepeatMode().name());
		}
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsServerStatusAndAFailedServerIsNotAskedAgain() throws Exception {
		open();
		// The manager hands over a stream on this machine.
		ShoutcastStatusServer server = new ShoutcastStatusServer(3, 1, 7, 32, 2, 128, "Song");
		// The numbers given to the server reappear in the status lines below: 3 listeners, 2
		// unique, peak 7, maximum 32, 128 kbit/s; offer gives the track the type "live".
		offer(server.streamUri(), "Live radio", "live");
		choose(0, R.string.audio_context_menu_track_info);
		String nl = System.getProperty("line.separator");
		// The title is followed by two line separators and the stream title read from the server.
		assertEquals("Live radio" + nl + nl + "Song", info(R.id.title_text));
		assertEquals(String.join(nl, "Online", "Listeners: 3 (2 unique)", "Peak listeners: 7", "Maximum listeners: 32", "Bitrate: 128 kbit/s"), info(R.id.shoutcast_text));
		closeInfo();
		// With the server stopped, the next lookup fails: only the title shows and the screen
		// remembers the stream's address as failed.
		server.stop();
		choose(0, R.string.audio_context_menu_track_info);
		assertEquals("Live radio", info(R.id.title_text));
		assertNull(info(R.id.shoutcast_text));
		assertEquals(server.streamUri(), lastBadHtml.apply(screen));
		closeInfo();
		choose(0, R.string.audio_context_menu_track_info);
		// The third lookup for that address starts no task, and the dialog shows the title alone.
		assertNull(trackInfoTask.apply(screen));
		assertEquals("Live radio", info(R.id.title_text));
	}

	@Test
	public void trackInfoOfARemoteFileShowsItsTags() {
		String remote = "http://podcasts.test/one.mp3";
		// Tags are registered before open so any lookup of that address finds them; the
		// description is the "About " text that offer adds.
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		open();
		offer(remote, "Remote tone", "remote");
		choose(0, R.string.audio_context_menu_track_info);
		assertEquals(Arrays.asList("Remote tone", "Artist", "Album", "1999", "About Remote tone"), Arrays.asList(info(R.id.title_text),
				info(R.id.artist_text), info(R.id.album_text), info(R.id.year_text), info(R.id.description_text)));
	}

	@Test
	public void trackInfoOfAnAssetStillLookedUpWhenTheScreenIsRecreatedDuringALoadShowsOnTheNewScreen() {
		open();
		String title = title(1).toString();
		// The lookup is still running, and the manager loading the list, when the screen is recreated.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		// The lookup task is handed to the executor that drops it, so it has not run when the
		// screen is recreated.
		choose(1, R.string.audio_context_menu_track_info);
		// The manager's preference file is named after the screen's simple name; setting LOADING
		// there makes the recreated screen find the list still loading.
		app.getSharedPreferences(PREFIX + screenClass.getSimpleName() + ".PlaylistManager", Context.MODE_PRIVATE).edit()
				.putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		// Work started after recreation runs at once again.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller.recreate();
		screen = controller.get();
		// Robolectric leaves managed dialogs to the test; Android shows the progress dialog again.
		screen.showDialog(3);
		// Lets the new screen receive the lookup's result, so its track-info dialog shows the
		// title chosen before recreation.
		idle();
		assertTrue(showingTrackInfo.test(screen));
		assertEquals(title, info(R.id.title_text));
	}

	@Test
	public void refusedPermissionsSetNoSound() {
		open();
		// With write-settings refused, setting a sound first asks through a confirm dialog.
		canWriteSettings(false);
		choose(1, R.string.audio_context_menu_ringtone);
		// Saying no starts no settings activity.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		choose(1, R.string.audio_context_menu_ringtone);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Saying yes starts an activity for a result; the cancelled result must not lead on to a
		// storage permission request.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(screen).getLastRequestedPermission());
		// With write-settings allowed, the screen asks for storage permission, which is then
		// denied.
		canWriteSettings(true);
		choose(1, R.string.audio_context_menu_ringtone);
		answerPermission(PackageManager.PERMISSION_DENIED);
		// Asked again after a refusal, the screen first says why; the request follows a yes only.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		choose(1, R.string.audio_context_menu_alarm_sound);
		// Saying no to the explanation requests nothing new, so the last request is still the
		// earlier one, with code 1.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		choose(1, R.string.audio_context_menu_alarm_sound);
		// Saying yes requests the permission again, now with request code 3.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		answerPermission(PackageManager.PERMISSION_DENIED);
		// After the second refusal no sound is set and no service is started.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void cacheServiceIsBoundBesideThePlayerAndChecksTheEntriesOnceTheScreensIndexHasLoaded() {
		// The saved entry has a path to no file and claims to be complete and playing, so the
		// check must change it.
		AudioCacheMap index = new AudioCacheMap();
		index.setPath("tone_a.wav", "/gone/tone_a.wav");
		index.setCompleted("tone_a.wav", true);
		index.setState("tone_a.wav", CacheItem.CacheState.PLAYING);
		// The index is written to the file the screen's cache reads, "<screen name>_cache.dat",
		// before the screen opens.
		Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(new Intent()
				.putExtra(PREFIX + "extra.FILENAME", screenClass.getSimpleName() + "_cache.dat").putExtra(PREFIX + "extra.AUDIO_CACHE", index));
		open();
		// The loader intents the screen started were kept by runManager; running them here loads
		// the saved index into the cache service.
		for (Intent sent : started) {
			if (sent.getComponent().getClassName().equals(AudioCacheLoader.class.getName())) {
				Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(sent);
			}
		}
		idle();
		// The entry is the saved one, checked after it loaded: no file, and not the player's track.
		assertEquals("/gone/tone_a.wav", cache.getFilePath("tone_a.wav"));
		assertFalse(cache.getItem("tone_a.wav").completed);
		assertEquals(CacheItem.CacheState.STOPPED, cache.getState("tone_a.wav"));
		// Pausing and stopping the screen unbinds both connections, the player's and the cache's.
		controller.pause().stop();
		assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
	}

	void open() {
		// Opens the screen with no launch intent.
		open(null);
	}

	void open(Intent launch) {
		// setup() takes the screen through create, start and resume, during which it binds the
		// services and sends its first requests.
		controller = Robolectric.buildActivity(screenClass, launch).setup();
		screen = controller.get();
		// Lets the bind callbacks and posted work run before the manager is run on what they sent.
		idle();
		runManager();
	}

	/** Keeps the service requests the screen sent, and runs the playlist manager on those sent to it. */
	void runManager() {
		// Polls until the queue is empty, so requests the screen sends while reacting to the
		// manager inside manage() are drained in the same loop.
		for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
			started.add(sent);
			if (sent.getComponent().getClassName().equals(managerClass.getName())) {
				// Keeps only the part after the last dot: an action "a.b.C" adds "C".
				managerActions.add(sent.getAction().substring(sent.getAction().lastIndexOf('.') + 1));
				manage(sent);
			}
		}
	}

	/** Runs the playlist manager on one request, and the screen on its answers. */
	void manage(Intent request) {
		// A new manager instance is built for each request, then the looper runs so the screen
		// reacts to the manager's answers.
		handleIntent.accept(Robolectric.buildService(managerClass).create().get(), request);
		idle();
	}

	static void idle() {
		// Runs only what is due now on the main looper; work posted with a delay waits for the
		// clock to move, as idleFor does in the seek bar test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	View row(int position) {
		// Returns null for a position the RecyclerView has not laid out.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
	}

	CharSequence title(int position) {
		return ((TextView) row(position).findViewById(R.id.row_title)).getText();
	}

	/** The titles of all the rows. */
	List<CharSequence> titles() {
		// Each title is stored as a String, so it compares equal to the player's now-playing text
		// in sets and indexOf.
		List<CharSequence> titles = new ArrayList<>();
		for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
			titles.add(title(i).toString());
		}
		return titles;
	}

	void click(int id) {
		screen.findViewById(id).performClick();
	}

	/** The next service intent the screen sent, with its action checked. */
	Intent sent(String action) {
		// Takes the intent off the shared queue, so calls must follow the order in which the
		// screen started its services.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(action, intent.getAction());
		return intent;
	}

	/** Has the player carry out a request the screen sent; tells what it then plays. */
	String play(Intent request) {
		// Delivers the request with flags 0 and start id 1, then idles so the player has begun the
		// track before its text is read.
		player.onStartCommand(request, 0, 1);
		idle();
		return player.getNowPlayingText();
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	SharedPreferences modes() {
		// Shuffle and repeat modes go to this one file, whichever screen sets them.
		return app.getSharedPreferences(PREFIX + "AudioActivity", Context.MODE_PRIVATE);
	}

	void broadcast(String action) {
		// The broadcast carries the default category, as the service broadcasts checked in
		// SetRingtoneServiceTest do.
		app.sendBroadcast(new Intent(PREFIX + action).addCategory(Intent.CATEGORY_DEFAULT));
		idle();
	}

	void broadcast(String action, String extra, String value) {
		app.sendBroadcast(new Intent(PREFIX + action).addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + extra, value));
		idle();
	}

	/** Long-presses a row and picks the context-menu entry with that title. */
	void choose(int position, int title) {
		// The long press opens a framework AlertDialog titled with the row's title, unlike the
		// support dialogs that answer() clicks.
		row(position).performLongClick();
		android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(title(position), shadowOf(menu).getTitle());
		Adapter entries = shadowOf(menu).getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			// The entry is matched by its title text, not by position, and the looper runs after
			// the click so its effects are done on return.
			if (((MenuItem) entries.getItem(i)).getTitle().equals(screen.getString(title))) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		// Reached only when no entry has that title.
		throw new AssertionError("no entry " + screen.getString(title));
	}

	/** Has the manager hand the screen a list of one track, as an expansion would. */
	void offer(String file, String title, String type) {
		offer(file, title, type, "PLAYLIST_EXPANDED");
	}

	/** Has the manager hand the screen a list of one track, with the broadcast given. */
	void offer(String file, String title, String type, String broadcast) {
		// The key is built from the screen's simple name with its first five characters dropped:
		// "Audio67751" gives "Audio67751/playlist_287140_266178_67751"; a name shorter than
		// "Audio" throws.
		String name = screenClass.getSimpleName();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.key = name + "/playlist_287140_266178_" + name.substring("Audio".length());
		// Builds a one-track list, with "About " plus the title as its description, and makes it
		// the manager's current playlist.
		setManagerPlaylist.accept(expander.addTracks(new String[] { file }, new String[] { title },
				new String[] { "About " + title }, new String[] { type }).build());
		// The broadcast tells the screen that the manager has a list, as it would after a real
		// expansion.
		broadcast(name + ".PlaylistManager.broadcast." + broadcast);
	}

	/**
	 * Closes the track-info dialog. Robolectric prepares a managed dialog only as it creates it,
	 * where Android prepares it at each showDialog, so the dialog is removed for the next one.
	 */
	void closeInfo() {
		// The positive button closes the dialog, and the assertion checks that the screen sees it
		// closed.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(showingTrackInfo.test(screen));
		screen.removeDialog(2);
	}

	/** A text of the track-info dialog, or null when the dialog does not show it. */
	String info(int id) {
		// Reads the latest dialog, so a closed or replaced dialog gives null rather than a stale
		// text.
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView text = (TextView) dialog.findViewById(id);
		// A hidden text view counts as absent, as a dialog without a status section would show.
		return dialog.isShowing() && text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	void canWriteSettings(boolean allowed) {
		// Sets the write-settings app op for this app's uid and package to allowed or errored.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Answers the screen's last confirm dialog. */
	void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Lets the click's effects run before the test goes on.
		idle();
	}

	/** Answers the screen's last permission request. */
	void answerPermission(int result) {
		// Expects a request for the storage permission alone.
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
		// Grants the permission only on a grant, so a later permission check by the screen agrees
		// with the answer.
		if (result == PackageManager.PERMISSION_GRANTED) {
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		// The result is handed straight to the screen's callback with the request's own code.
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result });
	}

	/** The SetRingtoneService request the screen sent for a track, with its sound type. */
	void assertSoundSet(String title, int type) {
		// Takes the next started service intent and checks that it goes to SetRingtoneService with
		// the track's title, the "audio" folder and the sound type.
		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(title, ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
		assertEquals("audio", set.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
		assertEquals(type, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
	}
}
