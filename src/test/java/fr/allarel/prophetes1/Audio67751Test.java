/*
 * Drives the Audio67751 screen through the generic ScreenTest base, which the constructor wires to
 * its playlist manager, the manager's intent handler and playlist setter, and the screen's
 * track-info getters. Unlike the fixed lists, these tracks come through the manager. Opening the
 * screen records LOAD then EXPAND in managerActions and leaves a saved playlist file, so several
 * tests check that action sequence after runManager(). One inherited test is overridden to add an
 * error check. The recreation test walks the started services to find the reload request and its
 * maximum age.
 */
package fr.allarel.prophetes1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio67751 screen, used as a user would, with the player and cache services bound and the
 * playlist manager run on what the screen asks of it. Its list is an M3U file of two tones and a
 * live stream.
 */
public class Audio67751Test extends ScreenTest<Audio67751, Audio67751_PlaylistManager> {
	/**
	 * Address of the live stream, row 2. Sharing the stream puts this address after its title.
	 */
	private static final String LIVE = "http://example.com:8000/live";

	/**
	 * This uses the same wiring as the other screens, except that the error getter reads
	 * lastErrorHtml.
	 */
	public Audio67751Test() {
		super(Audio67751.class, Audio67751_PlaylistManager.class, Audio67751_PlaylistManager::onHandleIntent,
				Audio67751_PlaylistManager::setCurrentPlaylist, screen -> screen.showingTrackInfo,
				screen -> screen.lastErrorHtml, screen -> screen.trackInfoTask);
	}

	@Test
	public void launcherOpensTheScreenWhichListsItsTracksAndPlaysTheOneTapped() {
		// Launcher entry 2 must start this screen.
		Intent launch = shadowOf(StartTest.choose(2)).getNextStartedActivity();
		assertEquals(Audio67751.class.getName(), launch.getComponent().getClassName());
		open(launch);
		// Its playlist file is loaded, not found, so expanded into its tones beside the stream, and saved.
		assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
		// Expansion places the two tones before the stream: rows 0 and 1 are tones and row 2 is
		// the stream, and the later tests rely on these indexes.
		assertEquals(Arrays.asList("Tone E", "Tone A", "Live radio"), titles());
		assertTrue(app.getFileStreamPath("Audio67751_playlist.json").exists());
		// The status is read back through the screen and is SAVED once the expanded list has been
		// written.
		assertEquals(PlaylistStatus.SAVED, Audio67751_PlaylistManager.getStatus(screen));
		row(1).performClick();
		// Row 1 was tapped, so the play intent carries index 1. The player holds all three tracks.
		Intent play = sent(player.getPlayAction());
		assertEquals(1, play.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
		assertEquals(player.getClass().getName(), play.getComponent().getClassName());
		assertEquals(3, player.getPlaylist().size());
		// The current row shows the player's state.
		player.getPlaylist().playbackState = AudioService.PlaybackState.Playing;
		((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().notifyDataSetChanged();
		// The adapter was told its data changed after the state was set by hand, and idle() lets
		// the rows rebind before their icons are read.
		idle();
		assertNull(((ImageView) row(0).findViewById(R.id.row_state)).getDrawable());
		assertNotNull(((ImageView) row(1).findViewById(R.id.row_state)).getDrawable());
	}

	/** The same, and then the player's error replaces the track title. */
	@Override
	@Test
	public void seekBarSeeksThePlayerAndTheTimeBlinksOnlyWhilePaused() {
		// The base version runs first and leaves the screen in its state, and only then is the
		// error added.
		super.seekBarSeeksThePlayerAndTheTimeBlinksOnlyWhilePaused();
		// An ERROR broadcast puts its message in the track title view in place of the track's
		// name.
		broadcast("broadcast.ERROR", "extra.ERROR_MESSAGE", "Unable to play Tone E");
		assertEquals("Unable to play Tone E", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void optionsMenuRefreshesGoesToTheTrackSharesSetsTheModesAndStops() {
		open();
		Menu menu = shadowOf(screen).getOptionsMenu();
		MenuItem refresh = menu.findItem(R.id.refresh);
		// Unlike on the fixed lists, the refresh item exists here and asks to be shown as an
		// action button.
		assertTrue(((MenuItemImpl) refresh).requestsActionButton());
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// While the refresh is pending, the item's action view is a progress bar.
		assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
		runManager();
		// The refresh adds a second EXPAND after the opening LOAD and EXPAND. Once the manager has
		// run, the progress bar is removed again.
		assertEquals(Arrays.asList("LOAD", "EXPAND", "EXPAND"), managerActions);
		assertNull(MenuItemCompat.getActionView(refresh));
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		// Nothing has played in this test, so there is no current track to go to.
		assertEquals(screen.getString(R.string.no_current_track), toast());
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// With no current track, sharing names Tone E, the first row, with no address after it.
		assertEquals("Listening to Tone E", share.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		// The mode items are stored as SHUFFLE and ONE_TRACK under PLAYLIST_MODE and REPEAT_MODE.
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
		// onPrepareOptionsMenu is called by hand so that the check marks reflect the modes just
		// chosen.
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		shadowOf(screen).clickMenuItem(R.id.stop);
		sent(player.getStopAction());
	}

	@Test
	public void contextMenuOffersTheTrackActionsAndSharesAStreamWithItsAddress() {
		open();
		row(2).performLongClick();
		// The long click on row 2 opens the context menu as a list dialog whose adapter holds the
		// menu items.
		Adapter entries = shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < entries.getCount(); i++) {
			MenuItem entry = (MenuItem) entries.getItem(i);
			// Every entry carries item id 2, the row that was long-clicked.
			assertEquals(2, entry.getItemId());
			titles.add(entry.getTitle().toString());
		}
		assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"), titles);
		choose(2, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The stream's address follows its title in the shared text.
		assertEquals("Listening to Live radio " + LIVE, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTitleAndDescriptionAndAFailureClosesTheProgress() {
		open();
		choose(1, R.string.audio_context_menu_track_info);
		// On this list, row 1 is Tone A, so its asset info shows that title and its description.
		assertEquals("Tone A", info(R.id.title_text));
		assertEquals("Two short tones", info(R.id.description_text));
		assertNull(info(R.id.artist_text));
		assertNull(info(R.id.shoutcast_text));
		// pendingTrackInfoItem is cleared once the lookup has ended.
		assertNull(screen.pendingTrackInfoItem);
		closeInfo();
		// An asset that can't be opened closes the progress dialog and says so.
		offer("missing.wav", "Missing", "asset");
		choose(0, R.string.audio_context_menu_track_info);
		// Dialog 3 is the progress dialog. After the failure it is gone and showingTrackInfo is
		// false, whereas the Audio65946 screen shows the item's own title instead.
		assertNull(shadowOf(screen).getDialogById(3));
		assertFalse(screen.showingTrackInfo);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), toast());
		// The progress dialog comes back with no track to look up, as after a recreation.
		ShadowToast.reset();
		// Toasts were reset just before, so this check cannot pass on the earlier failure's toast.
		screen.showDialog(3);
		idle();
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), toast());
	}

	@Test
	public void soundIsSetThroughTheWriteSettingsPageAndTheStoragePermission() {
		open();
		// Write-settings access is refused first, so choosing a sound goes through a dialog whose
		// positive button opens the system settings page.
		canWriteSettings(false);
		choose(1, R.string.audio_context_menu_notification_sound);
		answer(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
		// The settings page is opened for this app's own package through a "package:" URI.
		assertEquals("package:fr.allarel.prophetes1", page.intent.getDataString());
		canWriteSettings(true);
		// Coming back with access now granted moves on to the storage permission request, which is
		// answered as granted.
		shadowOf(screen).receiveResult(page.intent, Activity.RESULT_OK, null);
		answerPermission(PackageManager.PERMISSION_GRANTED);
		// Row 1 is Tone A here, set as the notification sound only after both grants.
		assertSoundSet("Tone A", RingtoneManager.TYPE_NOTIFICATION);
		// Once both are granted, the sound is set at once.
		choose(0, R.string.audio_context_menu_alarm_sound);
		// With both grants already held, the alarm and ringtone are set at once, with no dialog.
		assertSoundSet("Tone E", RingtoneManager.TYPE_ALARM);
		choose(1, R.string.audio_context_menu_ringtone);
		assertSoundSet("Tone A", RingtoneManager.TYPE_RINGTONE);
	}

	@Test
	public void soundNeedsStorageATrackThatIsNoLiveStreamAndRingtoneTelephony() {
		open();
		canWriteSettings(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With storage removed, setting the sound fails even though both grants are in place.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(0, R.string.audio_context_menu_notification_sound);
		assertEquals("Unable to set the notification sound: no storage available", toast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Row 2 is the live stream in this list, which is refused with a toast and no service
		// started.
		choose(2, R.string.audio_context_menu_alarm_sound);
		assertEquals("A live stream cannot be set as the alarm sound", toast());
		assertNull(shadowOf(app).getNextStartedService());
		// Without telephony, the ringtone entry is dropped, leaving four of the five context-menu
		// entries.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		row(0).performLongClick();
		assertEquals(4, shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getAdapter().getCount());
	}

	@Test
	public void playlistIsSavedOnStopAndLoadedAgainOnRestart() {
		open();
		// Stopping the screen has the manager save the list.
		controller.pause().stop();
		runManager();
		assertEquals(PlaylistStatus.SAVED, Audio67751_PlaylistManager.getStatus(screen));
		controller.restart().start().resume();
		runManager();
		// The restart loads the saved file again and saves it once more, so the sequence is LOAD,
		// EXPAND, SAVE, LOAD, SAVE with no second EXPAND.
		assertEquals(Arrays.asList("LOAD", "EXPAND", "SAVE", "LOAD", "SAVE"), managerActions);
		assertEquals(Arrays.asList("Tone E", "Tone A", "Live radio"), titles());
	}

	@Test
	public void recreatedScreenKeepsItsTrackTitleAndTrackInfo() {
		open();
		// The now-playing broadcast sets the track title that must survive the recreation.
		broadcast("broadcast.NOW_PLAYING_TEXT_CHANGED", "extra.NOW_PLAYING_TEXT", "Tone E");
		choose(1, R.string.audio_context_menu_track_info);
		controller.recreate();
		// Recreation yields a new activity, so screen is reassigned from the controller before it
		// is read.
		screen = controller.get();
		assertEquals("Tone E", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		// The track info stays on show, so the list is reloaded whatever its age.
		Intent load = shadowOf(app).getNextStartedService();
		// Other services may be started before it, so started intents are skipped until the
		// manager's LOAD action is found.
		while (!load.getAction().endsWith("PlaylistManager.action.LOAD")) {
			load = shadowOf(app).getNextStartedService();
		}
		// A maximum age of 0 forces the reload whatever the age of the saved file. The value -1
		// would only mean the extra was missing.
		assertEquals(0L, load.getLongExtra(PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", -1));
		assertTrue(screen.showingTrackInfo);
		// The track info from before the recreation, opened on row 1 (Tone A), is checked through
		// the screen's fields rather than its views.
		assertEquals("Tone A", screen.trackInfoTitle);
		assertEquals("Two short tones", screen.trackInfoDescription);
	}
}
