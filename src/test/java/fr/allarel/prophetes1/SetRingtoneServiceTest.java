/*
 * Runs SetRingtoneService's onHandleIntent on one intent per case and checks the media-store
 * insert, the bytes copied into the new entry, the default sound it sets, and the broadcast it
 * ends with. set() registers a stream on the expected entry's content URI, so whatever the service
 * writes there lands in copy and its size or bytes can be checked. The cases cover an asset, a
 * remote track already in the cache, a remote track read from its URL, and one neither source has.
 */
package fr.allarel.prophetes1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowContentResolver resolver = shadowOf(app.getContentResolver());
	/**
	 * The tests expect the service's insert to produce this URI, the first entry under external
	 * audio, and then to make it the default sound.
	 */
	private final Uri sound = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1");
	/**
	 * Collects every byte the service writes into the new entry.
	 */
	private final ByteArrayOutputStream copy = new ByteArrayOutputStream();

	private String set(AudioItem item, int type) {
		// Registered before the service runs, so its write goes to copy.
		resolver.registerOutputStream(sound, copy);
		Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(new Intent()
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "audio")
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type));
		// The last broadcast is the service's outcome, and it must carry the default category.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertTrue(sent.get(sent.size() - 1).hasCategory(Intent.CATEGORY_DEFAULT));
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void assetBecomesTheNotificationSound() throws Exception {
		assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, set(new AudioItem("tone_a.wav", "Tone A", null, AudioItem.Stream.ASSET), RingtoneManager.TYPE_NOTIFICATION));
		ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.getUri());
		// A notification sound is filed under "Notifications" and flagged as a notification.
		assertEquals("Notifications", insert.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertEquals(Boolean.TRUE, insert.getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		// The copy holds the whole asset: available() on the asset stream gives its length.
		assertEquals(app.getAssets().open("audio/tone_a.wav").available(), copy.size());
		assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void remoteTrackIsSetFromTheCacheOnceDownloaded() throws Exception {
		AudioItem remote = new AudioItem("https://example.com/audio/tone.mp3", "Remote tone", null, AudioItem.Stream.REMOTE);
		// The file is placed where the test expects the service's cache to keep it: under the
		// cache directory's "audio" folder, named by the hex of the URI's hash.
		File cached = new File(new File(app.getCacheDir(), "audio"), Integer.toHexString(remote.uri.hashCode()));
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), new byte[] { 1, 2, 3 });
		assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, set(remote, RingtoneManager.TYPE_ALARM));
		// The three cached bytes are copied, so no download was made.
		assertEquals(3, copy.size());
		assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void remoteTrackNotInTheCacheIsReadFromItsUrl() throws Exception {
		// Binds an HTTP server to the loopback address on a free port, so the track's URL can be
		// served locally.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tone.mp3", exchange -> {
			exchange.sendResponseHeaders(200, 3);
			exchange.getResponseBody().write(new byte[] { 4, 5, 6 });
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			AudioItem remote = new AudioItem(base + "/tone.mp3", "Remote tone", null, AudioItem.Stream.REMOTE);
			assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, set(remote, RingtoneManager.TYPE_NOTIFICATION));
			assertArrayEquals(new byte[] { 4, 5, 6 }, copy.toByteArray());
			// A track that neither the cache nor its server has is not set.
			AudioItem missing = new AudioItem(base + "/missing.mp3", "Missing tone", null, AudioItem.Stream.REMOTE);
			// No context matches "/missing.mp3", so the server answers 404 and the service reports
			// an error.
			assertEquals(SetRingtoneService.BROADCAST_ERROR, set(missing, RingtoneManager.TYPE_ALARM));
		} finally {
			// Stops the server even when an assertion fails, freeing the port.
			server.stop(0);
		}
	}
}
