package fr.allarel.prophetes1;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches a live stream's status from its Shoutcast server: execute(the stream's uri). The server
 * publishes it on the page "/7.html" beside the stream, whose body is one line,
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle;
 * version 2 servers keep that page for older clients.
 */
class MetadataFetchTask extends TrackInfoTask<String, PlaylistResult> {
	/** The status page could not be read: no connection, an HTTP error or a uri that is no URL. */
	static final int STATUS_UNREACHABLE = -1;
	/** The server sent a page that holds no status line. */
	static final int STATUS_BAD_PAGE = -3;

	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * Receives the outcome of one run, on the main thread. A cancelled task calls neither method.
	 */
	interface ProgressCallback {
		/** Called for every outcome, with PlaylistResult.empty() when the fetch failed. */
		void onResult(PlaylistResult result);

		/**
		 * Called before onResult when the fetch failed, with the stream uri that failed, so that a
		 * screen can skip that stream next time, and STATUS_UNREACHABLE or STATUS_BAD_PAGE.
		 */
		void onStatus(String streamUri, int status);
	}

	private final ProgressCallback callback;
	private String streamUri;
	/** 0, or the code of the failure. */
	private int status;

	MetadataFetchTask(ProgressCallback callback) {
		this.callback = callback;
	}

	@Override
	protected PlaylistResult doInBackground(String... uris) {
		streamUri = uris[0];
		String page;
		try {
			page = read(new URL(new URL(streamUri), "/7.html"));
		} catch (IOException e) {
			status = STATUS_UNREACHABLE;
			return PlaylistResult.empty();
		}
		PlaylistResult result = parse(page);
		if (result == null) {
			status = STATUS_BAD_PAGE;
			return PlaylistResult.empty();
		}
		return result;
	}

	@Override
	protected void onPostExecute(PlaylistResult result) {
		if (status != 0) {
			callback.onStatus(streamUri, status);
		}
		callback.onResult(result);
	}

	private static String read(URL url) throws IOException {
		URLConnection connection = url.openConnection();
		// The servers hand their pages to browsers; other clients may be sent the stream instead.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		InputStream in = connection.getInputStream();
		try {
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				page.write(buffer, 0, n);
			}
			return page.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** The status the page's text holds, or null when it holds none. */
	@SuppressWarnings("deprecation")
	private static PlaylistResult parse(String page) {
		// The song title comes last and may itself hold commas.
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		int[] values = new int[6];
		try {
			for (int i = 0; i < values.length; i++) {
				values[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new PlaylistResult(values[0], values[1], values[2], values[3], values[4], values[5], fields[6]);
	}
}
