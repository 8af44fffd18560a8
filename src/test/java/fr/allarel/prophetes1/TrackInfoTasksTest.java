/*
 * Runs the track-info tasks MetadataFetchTask, AssetInfoTask and MetadataTask and checks what
 * reaches their callbacks. finish() waits for a task's background work and then runs the main
 * looper, so the callbacks posted from it have run before the assertions. recorder keeps results
 * as objects and statuses as "<status> <html>" strings in one list, so both their order and their
 * content can be compared.
 */
package fr.allarel.prophetes1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import fr.allarel.prophetes1.stubs.ShoutcastStatusServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
	private final List<Object> calls = new ArrayList<>();
	private final MetadataFetchTask.ProgressCallback recorder = new MetadataFetchTask.ProgressCallback() {
		@Override
		public void onResult(PlaylistResult result) {
			calls.add(result);
		}

		@Override
		public void onStatus(String html, int status) {
			calls.add(status + " " + html);
		}
	};

	/** Waits for the background work, then runs what it posted to the main thread. */
	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// get() blocks until the background work ends; idling afterwards delivers what it posted
		// to the main thread.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void liveStreamStatusIsReadFromItsServer() throws Exception {
		// The stream title mixes non-ASCII letters, an ampersand and a comma, so the test checks
		// that it survives the status page intact.
		ShoutcastStatusServer server = new ShoutcastStatusServer(3, 1, 7, 32, 2, 128, "Chœur & orgue, live");
		try {
			finish(new MetadataFetchTask(recorder).execute(server.streamUri()));
		} finally {
			server.stop();
		}
		assertEquals(1, calls.size());
		PlaylistResult result = (PlaylistResult) calls.get(0);
		// The server's constructor numbers come back in this order: current, online, peak,
		// maximum, unique, bitrate.
		assertEquals(Arrays.asList(3, 1, 7, 32, 2, 128), Arrays.asList(result.currentListeners, result.online, result.peakListeners, result.maxListeners, result.uniqueListeners, result.bitrate));
		assertEquals("Chœur & orgue, live", result.streamTitle());
	}

	@Test
	public void failedStreamIsReportedWithItsUriAndAnEmptyResult() throws Exception {
		HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// This server answers any path with an ordinary HTML page rather than a stream status.
		other.createContext("/", exchange -> {
			byte[] page = "<html><body>Invalid resource</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		other.start();
		// Built from the server's actual loopback address and free port.
		String badPage = "http://" + other.getAddress().getAddress().getHostAddress() + ":" + other.getAddress().getPort() + "/live";
		finish(new MetadataFetchTask(recorder).execute(badPage));
		// Once stopped, the same address can no longer be reached, which gives a different status
		// code.
		other.stop(0);
		finish(new MetadataFetchTask(recorder).execute(badPage));
		// Each failure gives a status with the address, then an empty result: -3 while the server
		// answers with a page, -1 once it is gone.
		assertEquals(Arrays.asList("-3 " + badPage, PlaylistResult.empty(), "-1 " + badPage, PlaylistResult.empty()), calls);
	}

	@Test
	public void assetTagsReachTheCallback() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		// 64 zero bytes give the asset a real file descriptor to open.
		Files.write(file.toPath(), new byte[64]);
		AssetFileDescriptor asset = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
		// The tags are keyed to the same descriptor, offset 0 and length 64 as the asset, so the
		// task's lookup finds them.
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 64);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		final List<TrackInfo> infos = new ArrayList<>();
		finish(new AssetInfoTask(infos::add).execute(asset));
		assertEquals(Arrays.asList("Artist", "Album", "1999"), Arrays.asList(infos.get(0).artist, infos.get(0).album, infos.get(0).year));
	}

	@Test
	public void remoteTagsReachTheCallbackAndAnUnreadableTrackGivesNull() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata("http://podcasts.test/one.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		// An address that throws while read stands for a track whose tags cannot be read.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://podcasts.test/gone.mp3"), new IllegalArgumentException());
		final List<TrackInfo> infos = new ArrayList<>();
		finish(new MetadataTask(infos::add).execute("http://podcasts.test/one.mp3"));
		finish(new MetadataTask(infos::add).execute("http://podcasts.test/gone.mp3"));
		assertEquals("Artist", infos.get(0).artist);
		// A tag that was never registered comes back null.
		assertNull(infos.get(0).album);
		// The unreadable track gives a null info rather than no callback, so the list still has
		// two entries.
		assertNull(infos.get(1));
	}
}
