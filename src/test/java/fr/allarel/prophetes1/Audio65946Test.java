/*
 * Drives the Audio65946 screen through the generic ScreenTest base, which the constructor
 * configures with the screen class, its playlist manager, the manager's intent handler and
 * playlist setter, and three getters on the screen's track-info state. Each test opens the screen
 * and then acts on it through taps, long clicks, menus, dialogs and broadcasts. It then checks the
 * intents sent to the player, the toasts, the saved modes, the dialog entries and the actions the
 * manager recorded. Within a test, the base-class fields screen, player, controller, app and
 * managerActions carry the state between these calls.
 */
package fr.allarel.prophetes1;

import static org.junit.Assert.assertEquals;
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
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The Audio65946 screen, used as a user would, with the player and cache services bound. Its list
 * is built at once from its track arrays: two asset tones, a remote file and a live stream.
 */
public class Audio65946Test extends ScreenTest<Audio65946, Audio65946_PlaylistManager> {
	/**
	 * Address of the remote-file track, row 2. The share test expects it after the title, as in
	 * "Listening to Remote tone " followed by this address.
	 */
	private static final String REMOTE = "https://example.com/audio/tone.mp3";

	/**
	 * The method references and lambdas let the generic base run this manager's intents and read
	 * showingTrackInfo, lastBadHtml and trackInfoTask without knowing the screen's type. The other
	 * screens pass their own members here, such as lastErrorHtml or metadataTask.
	 */
	public Audio65946Test() {
		super(Audio65946.class, Audio65946_PlaylistManager.class, Audio65946_PlaylistManager::onHandleIntent,
				Audio65946_PlaylistManager::setCurrentPlaylist, screen -> screen.showingTrackInfo,
				screen -> screen.lastBadHtml, screen -> screen.trackInfoTask);
	}

	@Test
	public void launcherOpensTheScreenWhichListsItsTracksAndPlaysTheOneTapped() {
		// Launcher entry 1 must start this screen. The started intent is captured and then handed
		// to open().
		Intent launch = shadowOf(StartTest.choose(1)).getNextStartedActivity();
		assertEquals(Audio65946.class.getName(), launch.getComponent().getClassName());
		open(launch);
		// Later tests pick tracks by these row indexes: 0 and 1 are asset tones, 2 is the remote
		// file and 3 is the live stream.
		assertEquals(Arrays.asList("Tone A", "Tone C", "Remote tone", "Live radio"), titles());
		row(2).performClick();
		// Tapping row 2 sends the player's play action carrying that row index. A value of -1
		// would only mean the extra was missing.
		Intent play = sent(player.getPlayAction());
		assertEquals(2, play.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
		assertEquals(player.getClass().getName(), play.getComponent().getClassName());
		// The player receives the whole list of four, not just the tapped track.
		assertEquals(4, player.getPlaylist().size());
		// The current row shows the player's state.
		player.getPlaylist().playbackState = AudioService.PlaybackState.Playing;
		((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().notifyDataSetChanged();
		// The playback state is set by hand and the adapter is told its data changed. idle() then
		// lets the rows rebind before their icons are read.
		idle();
		// Only the current row, 2 from the tap, shows a state icon, while row 0 stays empty.
		assertNull(((ImageView) row(0).findViewById(R.id.row_state)).getDrawable());
		assertNotNull(((ImageView) row(2).findViewById(R.id.row_state)).getDrawable());
	}

	@Test
	public void optionsMenuGoesToTheTrackSharesSetsTheModesAndStopsWithNoRefreshForAFixedList() {
		open();
		Menu menu = shadowOf(screen).getOptionsMenu();
		// There is no refresh item, since this list is fixed and the manager has nothing to
		// reload.
		assertNull(menu.findItem(R.id.refresh));
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		// Nothing has played in this test, so going to the current track only shows a toast.
		assertEquals(screen.getString(R.string.no_current_track), toast());
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// With no current track, sharing names Tone A, the first row. No address follows, because
		// it is an asset.
		assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		// The two mode items are stored as SHUFFLE and ONE_TRACK under PLAYLIST_MODE and
		// REPEAT_MODE in the preferences that modes() returns.
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
		// onPrepareOptionsMenu is called by hand so that the check marks reflect the modes just
		// chosen before they are read.
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		shadowOf(screen).clickMenuItem(R.id.stop);
		// The stop item must send the player's stop action. The returned intent itself is not
		// needed.
		sent(player.getStopAction());
	}

	@Test
	public void contextMenuOffersTheTrackActionsAndSharesTheTrackWithTheUriOfARemoteFile() {
		open();
		row(2).performLongClick();
		// The long click opens the context menu as a list dialog whose adapter holds the menu
		// items.
		Adapter entries = shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < entries.getCount(); i++) {
			MenuItem entry = (MenuItem) entries.getItem(i);
			// Every entry carries item id 2, the row that was long-clicked, rather than a distinct
			// id per action.
			assertEquals(2, entry.getItemId());
			titles.add(entry.getTitle().toString());
		}
		assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"), titles);
		// Sharing the remote file, row 2, puts its address after its title.
		choose(2, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Remote tone " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
		// Row 1 is an asset, so its shared text is the title alone.
		choose(1, R.string.audio_context_menu_share);
		assertEquals("Listening to Tone C", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTitleAndDescriptionAndAFailureIsToldOf() {
		open();
		// Track info on the asset in row 1 fills only the title and description. The artist and
		// stream fields stay empty, and gettingTrackInfoItem is cleared afterwards.
		choose(1, R.string.audio_context_menu_track_info);
		assertEquals("Tone C", info(R.id.title_text));
		assertEquals("A one-second C", info(R.id.description_text));
		assertNull(info(R.id.artist_text));
		assertNull(info(R.id.shoutcast_text));
		assertNull(screen.gettingTrackInfoItem);
		closeInfo();
		// offer() replaces the list with one track, here an asset that cannot be opened, so row 0
		// becomes that track.
		offer("missing.wav", "Missing", "asset", "PLAYLIST_EXPANDED");
		choose(0, R.string.audio_context_menu_track_info);
		// Although the asset cannot be opened, this screen still shows the item's own title and a
		// description of "About" followed by the title.
		assertEquals("Missing", info(R.id.title_text));
		assertEquals("About Missing", info(R.id.description_text));
		closeInfo();
		// The progress dialog comes back with no track to look up, as after a recreation.
		screen.showDialog(3);
		idle();
		// With nothing to look up, the revived dialog ends in the unable-to-get-track-info toast.
		assertEquals(screen.getString(R.string.unable_to_get_track_info), toast());
	}

	@Test
	public void soundIsSetThroughTheWriteSettingsPageAndTheStoragePermission() {
		open();
		// Write-settings access is refused first, so choosing a sound opens a dialog whose
		// positive button leads to the system settings page.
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
		// Only once both are granted is Tone C, row 1, set as the notification sound.
		assertSoundSet("Tone C", RingtoneManager.TYPE_NOTIFICATION);
		// Once both are granted, the sound is set at once.
		choose(0, R.string.audio_context_menu_alarm_sound);
		assertSoundSet("Tone A", RingtoneManager.TYPE_ALARM);
		choose(2, R.string.audio_context_menu_ringtone);
		assertSoundSet("Remote tone", RingtoneManager.TYPE_RINGTONE);
	}

	@Test
	public void soundNeedsStorageATrackThatIsNoLiveStreamAndRingtoneTelephony() {
		open();
		canWriteSettings(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With storage removed, the sound cannot be set even though both grants are in place.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(0, R.string.audio_context_menu_notification_sound);
		assertEquals("Unable to set the notification sound: no storage available", toast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Row 3 is the live stream, which is refused with a toast and no service started.
		choose(3, R.string.audio_context_menu_alarm_sound);
		assertEquals("A live stream cannot be set as the alarm sound", toast());
		assertNull(shadowOf(app).getNextStartedService());
		// Without telephony, the ringtone entry is dropped, leaving four of the five context-menu
		// entries.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		row(0).performLongClick();
		assertEquals(4, shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getAdapter().getCount());
	}

	@Test
	public void fixedListNeedsNoManagerButTakesAndSavesOneTheManagerLoaded() {
		open();
		// A full stop and restart cycle of the fixed list must ask nothing of the manager.
		controller.pause().stop().restart().start().resume();
		runManager();
		assertEquals(Arrays.asList(), managerActions);
		// When the manager reports a loaded one-track list, the screen shows it and hands it to
		// the player in place of its arrays.
		offer("tone_e.wav", "Tone E", "asset", "PLAYLIST_LOADED");
		assertEquals(Arrays.asList("Tone E"), titles());
		assertEquals("Tone E", player.getPlaylist().itemAt(0).title);
		// The adopted list is then saved by the manager to the screen's playlist file, and its
		// status reads SAVED.
		runManager();
		assertEquals(Arrays.asList("SAVE"), managerActions);
		assertEquals(PlaylistStatus.SAVED, Audio65946_PlaylistManager.readStatus(screen));
		assertTrue(app.getFileStreamPath("Audio65946_playlist.json").exists());
	}

	@Test
	public void recreatedScreenKeepsItsTrackTitleAndTrackInfo() {
		open();
		// The now-playing broadcast sets the track title that must survive the recreation.
		app.sendBroadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", "Tone A"));
		choose(1, R.string.audio_context_menu_track_info);
		// Recreation yields a new activity, so screen is reassigned from the controller before it
		// is read.
		controller.recreate();
		screen = controller.get();
		idle();
		assertEquals("Tone A", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		// The track info opened on row 1 before the recreation is shown again with the same title
		// and description.
		assertTrue(screen.showingTrackInfo);
		assertEquals("Tone C", info(R.id.title_text));
		assertEquals("A one-second C", info(R.id.description_text));
	}
}
