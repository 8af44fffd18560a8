/*
 * Drives AudioService playback through the action intents and methods the screens use, with
 * Robolectric's MediaPlayer shadow standing in for the player. setUp makes every source report a
 * 10000 ms duration with immediate preparation, and records each new player's shadow so player()
 * returns the newest one. Each broadcast becomes a string of its action followed by its extras in
 * key order. A freshly bound service is given a three-track list (two assets, then a live stream)
 * with autoplay off, so nothing plays until a test sends play. send runs onStartCommand and then
 * idles the main looper, so the broadcasts it caused are recorded before the test reads them.
 */
package fr.allarel.prophetes1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService driven as the screens drive it: bound with the start intent, handed a playlist,
 * started with its action intents and followed through the broadcasts their filter receives.
 * Robolectric's MediaPlayer stands in for the device's player.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String P = "fr.allarel.prophetes1.";
	/**
	 * Data source of the third track; the shadow player supplies its media info, so no connection
	 * is made.
	 */
	private static final String LIVE = "http://127.0.0.1/live";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> received = new ArrayList<String>();
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() {
		// MediaInfo(10000, 0) gives a 10000 ms duration and a preparation delay of 0, so preparing
		// finishes as soon as the looper runs.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// Runs for every MediaPlayer created, so the size of players counts how many the service
		// built. Tests use that count to tell a resume from a fresh start.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + action);
		}
		// The default category is added to the filter so broadcasts that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				StringBuilder event = new StringBuilder(intent.getAction().substring((P + "broadcast.").length()));
				Bundle extras = intent.getExtras();
				// Sorting the keys gives a fixed order, so a whole event compares as one string,
				// for example "STATE_CHANGED 0 Paused".
				for (String key : extras == null ? new TreeSet<String>() : new TreeSet<String>(extras.keySet())) {
					event.append(' ').append(extras.get(key));
				}
				received.add(event.toString());
			}
		}, filter);
		controller = Robolectric.buildService(AudioService.class).create();
		// The bind intent carries player type 0, the same extra that send puts on every action.
		Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
		service = ((ServiceBinder<AudioService>) controller.get().onBind(bind)).service.get();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.key = "key";
		playlist = expander.addTracks(new String[] {"tone_a.wav", "tone_c.wav", LIVE}, new String[] {"A", "C", "Live"},
				new String[3], new String[] {"asset", "asset", "live"}).build();
		service.setPlaylist(playlist);
		service.startIndex = 0;
		service.setAutoPlay(false);
	}

	/** Starts the service with an action, as the screens' startService does. */
	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, service.getClass()).putExtra(P + "extra.PLAYER_TYPE", 0);
		// A trackIndex of -1 leaves out TRACK_INDEX, as pause, stop, next and previous are sent.
		if (trackIndex != -1) {
			intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
		}
		controller.withIntent(intent).startCommand(0, 1);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The broadcasts received since the last call: action, then its extras in the order of their keys. */
	private List<String> broadcasts() {
		idle();
		// The list is copied and then cleared, so each call returns only the events since the
		// previous call.
		List<String> events = new ArrayList<String>(received);
		received.clear();
		return events;
	}

	private ShadowMediaPlayer player() {
		return players.get(players.size() - 1);
	}

	@Test
	public void playStartsTheGivenTrackOfThePlaylist() {
		send(service.getPlayAction(), 1);
		// A fresh start broadcasts the track change, then the now-playing title, then Preparing,
		// then Playing once the zero-delay preparation has run.
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED C", "STATE_CHANGED 0 Preparing", "STATE_CHANGED 0 Playing"), broadcasts());
		assertTrue(service.isPlaying() && service.hasTrack());
		assertEquals(1, playlist.currentIndex());
		assertSame(playlist.itemAt(1), service.getCurrentItem());
		assertEquals("C", service.getNowPlayingText());
		assertEquals(10000, service.getDuration());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		assertFalse(service.isStreaming());

		send(service.getPlayAction(), 2);
		// Track 2 is the live entry: the player is handed the LIVE address, and isStreaming
		// becomes true.
		assertEquals(DataSource.toDataSource(LIVE), player().getDataSource());
		assertTrue(service.isPlaying() && service.isStreaming());
	}

	@Test
	public void pauseKeepsThePositionAndPlayResumesIt() {
		send(service.getPlayAction(), 0);
		// Sets the shadow's position to 3000 ms, so the resume can be checked against it.
		player().setCurrentPosition(3000);
		broadcasts();
		send(service.getPauseAction(), -1);
		assertEquals(Arrays.asList("STATE_CHANGED 0 Paused"), broadcasts());
		assertTrue(service.isPaused());
		// The play button sends the current index; the paused track resumes where it was.
		send(service.getPlayAction(), 0);
		assertEquals(Arrays.asList("STATE_CHANGED 0 Playing"), broadcasts());
		// Still a single player: the paused one resumed at 3000 ms instead of a new one being
		// prepared.
		assertEquals(1, players.size());
		assertEquals(3000, service.getPosition());
		send(service.getPauseAction(), -1);
		// Play with no index also resumes the paused track.
		send(service.getPlayAction(), -1);
		assertTrue(service.isPlaying());
		assertEquals(1, players.size());
		// Another track of a paused list starts afresh.
		send(service.getPauseAction(), -1);
		send(service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		// Playing a different index from pause builds a second player.
		assertEquals(2, players.size());
	}

	@Test
	public void trackPausedWhilePreparingStaysPausedOncePrepared() {
		// A delay of -1 keeps the shadow from preparing by itself, so the test fires the prepared
		// listener only after the pause.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, -1));
		send(service.getPlayAction(), 0);
		send(service.getPauseAction(), -1);
		player().invokePreparedListener();
		assertTrue(service.isPaused() && service.hasTrack());
		// When preparation ends after a pause, the track does not start: the player stays PREPARED
		// and the service stays paused with its track.
		assertEquals(ShadowMediaPlayer.State.PREPARED, player().getState());
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
	}

	@Test
	public void stopReleasesTheTrack() {
		send(service.getPlayAction(), 0);
		broadcasts();
		send(service.getStopAction(), -1);
		assertEquals(Arrays.asList("STATE_CHANGED 0 Stopped"), broadcasts());
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		// With no track loaded, position and duration both read -1.
		assertEquals(-1, service.getPosition());
		assertEquals(-1, service.getDuration());
		assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
		// END is the shadow's state after the player has been released.
		assertEquals(ShadowMediaPlayer.State.END, player().getState());
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist() {
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), -1);
		assertEquals(1, playlist.currentIndex());
		assertEquals("C", service.getNowPlayingText());
		assertTrue(service.isPlaying());
		send(service.getPreviousAction(), -1);
		assertEquals(0, playlist.currentIndex());
		assertEquals("A", service.getNowPlayingText());
		// Without repeat, next on the last track leaves it playing.
		send(service.getPlayAction(), 2);
		send(service.getNextAction(), -1);
		assertEquals(2, playlist.currentIndex());
		// Players are built for play 0, next, previous and play 2, four in all; next on the last
		// track builds none.
		assertEquals(4, players.size());
		assertTrue(service.isPlaying());
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() {
		send(service.getPlayAction(), 1);
		// Simulates the track reaching its end; the idle lets the work the service posts in
		// response run.
		player().invokeCompletionListener();
		idle();
		assertEquals(2, playlist.currentIndex());
		assertTrue(service.isPlaying());
		player().invokeCompletionListener();
		idle();
		// The end of the last track with repeat OFF stops playback.
		assertTrue(service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1);
		player().invokeCompletionListener();
		idle();
		// ONE_TRACK replays the same index after completion.
		assertEquals(1, playlist.currentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		player().invokeCompletionListener();
		idle();
		// ALL_TRACKS wraps from the last index, 2, back to 0.
		assertEquals(0, playlist.currentIndex());
		assertTrue(service.isPlaying());
		// setRepeatMode is stored on the playlist itself.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
	}

	@Test
	public void seekMovesTheLoadedTrackAndTellsTheScreens() {
		service.seekTo(2000);
		// With no track loaded, a seek sends no broadcast.
		assertEquals(Arrays.asList(), broadcasts());
		send(service.getPlayAction(), 0);
		broadcasts();
		service.seekTo(4000);
		// POSITION_CHANGED carries the new position as its only extra.
		assertEquals(Arrays.asList("POSITION_CHANGED 4000"), broadcasts());
		assertEquals(4000, service.getPosition());
	}

	@Test
	public void handingTheListOverLeavesPlaybackAlone() {
		send(service.getPlayAction(), 1);
		broadcasts();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.key = "key";
		Playlist again = expander.addTracks(new String[] {"tone_a.wav", "tone_c.wav"}, new String[] {"A", "C"},
				new String[2], new String[] {"asset", "asset"}).build();
		service.setPlaylist(again);
		service.startIndex = 0;
		service.setAutoPlay(false);
		// Handing over a new list while playing sends no broadcast and builds no player. The
		// current item is still the one taken from the old list.
		assertEquals(Arrays.asList(), broadcasts());
		assertSame(again, service.getPlaylist());
		assertTrue(service.isPlaying());
		assertSame(playlist.itemAt(1), service.getCurrentItem());
		assertEquals(1, players.size());
	}

	@Test
	public void aTrackThatCannotBePlayedStopsWithAnError() {
		// Setting the LIVE data source will now throw this IOException.
		ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE), new IOException("unreachable"));
		send(service.getPlayAction(), 2);
		List<String> events = broadcasts();
		// Only the fourth and fifth events are checked: the stop, then the error message naming
		// the track's title.
		assertEquals(Arrays.asList("STATE_CHANGED 0 Stopped", "ERROR " + app.getString(R.string.unable_to_play, "Live")), events.subList(3, 5));
		assertTrue(service.isStopped());

		send(service.getPlayAction(), 0);
		broadcasts();
		// Reports a player error after a successful start; the service stops and names title A in
		// the error message.
		player().invokeErrorListener(1, 0);
		assertEquals(Arrays.asList("STATE_CHANGED 0 Stopped", "ERROR " + app.getString(R.string.unable_to_play, "A")), broadcasts());
		assertTrue(service.isStopped());
	}
}
