package fr.allarel.prophetes1;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP on its worker thread, one download at a time, and sends
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops the download of its
 * FROM_URI.
 */
public class FileDownloader extends IntentService {

	private static final String CANCEL = "fr.allarel.prophetes1.FileDownloader.action.CANCEL";

	/** Uris whose download is to stop; the worker thread reads it. */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String fromUri = intent.getStringExtra("fr.allarel.prophetes1.extra.FROM_URI");
		if (CANCEL.equals(intent.getAction())) {
			cancelled.add(fromUri);
		} else {
			cancelled.remove(fromUri);
		}
		// A cancel request is queued as well, so the service stops only after its last request.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra("fr.allarel.prophetes1.extra.FROM_URI");
		File file = new File(intent.getStringExtra("fr.allarel.prophetes1.extra.TO_PATH"));
		// The file is written under another name first, so a file at TO_PATH is always complete.
		File part = new File(file.getPath() + ".part");
		String result = "DOWNLOADED";
		String message = null;
		try {
			if (!fetch(intent, fromUri, part)) {
				result = "CANCELLED";
			} else if (!part.renameTo(file)) {
				throw new IOException("Cannot write " + file);
			}
		} catch (IOException e) {
			result = "ERROR";
			message = e.toString();
		}
		part.delete();
		send(result, intent, message);
	}

	/** Copies the uri's content to part; false when the download was cancelled. */
	private boolean fetch(Intent request, String fromUri, File part) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			connection.setRequestProperty("Accept", request.getStringExtra("fr.allarel.prophetes1.extra.ACCEPT_HEADER"));
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> refused = request.getStringArrayListExtra("fr.allarel.prophetes1.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
				throw new IOException("Refused content type " + type);
			}
			send("DOWNLOADING", request, null);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) > 0; ) {
					if (cancelled.contains(fromUri)) {
						return false;
					}
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
			return true;
		} finally {
			connection.disconnect();
		}
	}

	private void send(String result, Intent request, String message) {
		Intent intent = new Intent("fr.allarel.prophetes1.FileDownloader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("fr.allarel.prophetes1.extra.FROM_URI", request.getStringExtra("fr.allarel.prophetes1.extra.FROM_URI"));
		intent.putExtra("fr.allarel.prophetes1.extra.TO_PATH", request.getStringExtra("fr.allarel.prophetes1.extra.TO_PATH"));
		intent.putExtra("fr.allarel.prophetes1.extra.AUTOPLAY", request.getBooleanExtra("fr.allarel.prophetes1.extra.AUTOPLAY", false));
		if (message != null) {
			intent.putExtra("fr.allarel.prophetes1.extra.ERROR_MESSAGE", message);
		}
		sendBroadcast(intent);
	}
}
