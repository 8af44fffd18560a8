/*
 * Drives the audio cache as a client would: start intents sent to AudioCacheService, plus direct
 * calls on the service object taken from its binder. setUp binds a fresh service for each test.
 * Some actions queue another service, such as FileDownloader, AudioCacheLoader or AudioCacheSaver;
 * runNext pops that intent from the application's started-service queue and creates it, so it must
 * run before a test waits on its outcome. A loopback HTTP server plays the network, and a receiver
 * records the cache's broadcasts by short name in received, which await polls while idling the
 * main looper.
 */
package fr.allarel.prophetes1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The audio cache driven as the screens drive it: AudioCacheService's intents and its binder, with
 * the services it starts run in turn and a loopback HTTP server as the network.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * Package prefix of the app's actions, extras and broadcasts; the receiver strips it, so
	 * received holds names such as "AudioCache.broadcast.DOWNLOADED".
	 */
	private static final String P = "fr.allarel.prophetes1.";
	/**
	 * Served as the body of every response, so a finished download can be compared byte for byte
	 * with it.
	 */
	private static final byte[] SOUND = "ID3 not really a sound".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keeps "/slow" responses open after their first chunk until a test or tearDown counts it
	 * down, so a download can be caught while it is still running.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Filled on the main looper as broadcasts are delivered, so tests read it only after await or
	 * an idle has let them through.
	 */
	private final List<String> received = new ArrayList<String>();
	private HttpServer server;
	private String base;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port; base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean accepted = "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"));
			// Paths ending in ".html" are labelled text/html and all others audio/mpeg, which is
			// how refusedTypeEndsInError gets a type the cache turns down.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			// A length of 0 makes the server use chunked encoding, so the body can be written in
			// several pieces.
			exchange.sendResponseHeaders(accepted ? 200 : 406, 0);
			OutputStream body = exchange.getResponseBody();
			body.write(SOUND);
			// A "/slow" path sends one copy and flushes it so the client sees data, then blocks
			// until release is counted down before sending a second copy.
			if (path.startsWith("/slow")) {
				body.flush();
				try {
					release.await();
				} catch (InterruptedException e) {
					// An interrupt during the wait aborts the exchange as an IOException instead
					// of finishing the body.
					throw new IOException(e);
				}
				body.write(SOUND);
			}
			body.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.LOADED", "AudioCacheSaver.broadcast.SAVED"}) {
			filter.addAction(P + action);
		}
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getAction().substring(P.length()));
			}
		}, filter);
		// Binding comes after the receiver is registered, so no broadcast from the new service is
		// missed.
		bind();
	}

	@After
	public void tearDown() {
		// networkAllowed is static and would otherwise carry a false value from
		// downloadIsRefusedWithoutTheNetwork into later tests.
		CachePolicy.networkAllowed = true;
		// Frees any handler still parked on release so that stopping the server does not leave it
		// waiting.
		release.countDown();
		server.stop(0);
	}

	/** Creates the cache service and takes it from its binder, as the screens' connection does. */
	@SuppressWarnings("unchecked")
	private void bind() {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// onBind returns a plain IBinder, hence the unchecked cast; its service field yields the
		// running AudioCacheService through get.
		cache = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class))).service.get();
	}

	private void start(String action, String extra, String value) {
		// Each call delivers one action with one string extra, both prefixed with P, using start
		// id 1.
		controller.withIntent(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra." + extra, value)).startCommand(0, 1);
	}

	/** Runs the next service that was started, as the system would. */
	private <T extends Service> ServiceController<T> runNext(Class<T> type) {
		// Pops the oldest intent the application started; the assert fails the test if it targets
		// a different service than expected.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	/** Idles the main looper, where the services' broadcasts arrive, until done holds. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		boolean held = false;
		// Up to 1000 rounds of a 10 ms sleep and a looper idle, about ten seconds, give background
		// threads time to finish; held keeps the last check, so a timeout fails the assert.
		for (int i = 0; i < 1000 && !(held = done.getAsBoolean()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(held);
	}

	private String download(String path) throws InterruptedException {
		String url = base + path;
		start("DOWNLOAD", "FROM_URI", url);
		runNext(FileDownloader.class);
		// Waits on the item's state rather than on the broadcast, so the file is complete before
		// the caller reads it.
		await(() -> cache.getState(url) == CacheItem.CacheState.DOWNLOADED);
		return url;
	}

	@Test
	public void downloadFetchesTheFileIntoTheCacheOnce() throws Exception {
		String url = download("/track.mp3");
		assertTrue(cache.getItem(url).completed);
		assertArrayEquals(SOUND, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
		assertTrue(received.contains("AudioCache.broadcast.DOWNLOADED"));

		// A second DOWNLOAD of a cached URL is answered with ALREADY_IN_CACHE on the main looper,
		// and no new downloader is queued.
		start("DOWNLOAD", "FROM_URI", url);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(received.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String url = base + "/slow.mp3";
		start("DOWNLOAD", "FROM_URI", url);
		ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
		// Once the state is DOWNLOADING, the handler has sent its first chunk and is parked on
		// release.
		await(() -> cache.getState(url) == CacheItem.CacheState.DOWNLOADING);
		cache.cancelDownload(url);
		// cancelDownload queued a new intent for the downloader; delivering it to the running
		// instance with start id 2 is how the cancel reaches the transfer in progress.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		// The server is released only after the cancel has been delivered, so the transfer ends
		// with the cancel already recorded.
		release.countDown();
		await(() -> cache.getState(url) == CacheItem.CacheState.CANCELLED);
		assertFalse(new File(cache.getFilePath(url)).exists());
		assertFalse(cache.getItem(url).completed);
	}

	@Test
	public void refusedTypeEndsInError() throws Exception {
		String url = base + "/page.html";
		start("DOWNLOAD", "FROM_URI", url);
		runNext(FileDownloader.class);
		// The text/html reply leads to ERROR, and no partial file is left behind.
		await(() -> cache.getState(url) == CacheItem.CacheState.ERROR);
		assertFalse(new File(cache.getFilePath(url)).exists());
	}

	@Test
	public void downloadIsRefusedWithoutTheNetwork() {
		CachePolicy.networkAllowed = false;
		start("DOWNLOAD", "FROM_URI", base + "/track.mp3");
		// With the network off, no downloader is started and the URL is not marked as cached.
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(cache.isCached(base + "/track.mp3"));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String url = download("/track.mp3");
		File file = new File(cache.getFilePath(url));
		start("DELETE", "FROM_URI", url);
		await(() -> received.contains("AudioCache.broadcast.DELETED"));
		assertFalse(file.exists());
		// After deletion the item is no longer completed and returns to READY, so it can be
		// downloaded again.
		assertFalse(cache.getItem(url).completed);
		assertEquals(CacheItem.CacheState.READY, cache.getState(url));
	}

	@Test
	public void indexIsSavedOnDestroyAndLoadedBack() throws Exception {
		start("LOAD_CACHE", "FILENAME", "test_cache.dat");
		runNext(AudioCacheLoader.class);
		// Putting remove inside the condition both waits for this first LOADED and drops it, so
		// the wait at the end of the test sees only the second load's broadcast.
		await(() -> received.remove("AudioCache.broadcast.LOADED"));
		String url = download("/track.mp3");
		String path = cache.getFilePath(url);
		// Destroying the service queues AudioCacheSaver, which writes the index that the second
		// load reads back.
		controller.destroy();
		runNext(AudioCacheSaver.class);
		await(() -> received.contains("AudioCacheSaver.broadcast.SAVED"));

		bind();
		// The newly bound service starts with an empty index, so the URL only counts as cached
		// after the file is loaded again.
		assertFalse(cache.isCached(url));
		start("LOAD_CACHE", "FILENAME", "test_cache.dat");
		runNext(AudioCacheLoader.class);
		await(() -> received.contains("AudioCache.broadcast.LOADED"));
		assertEquals(path, cache.getFilePath(url));
		assertTrue(cache.getItem(url).completed);
	}
}
