package fr.allarel.prophetes1;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the device's ringtone, notification sound or alarm sound, on its worker thread.
 * It copies the track, an app asset, the file the audio cache downloaded or else the file at its
 * URL, into the shared folder of that kind of sound, registers the copy with the media store and
 * makes it the default of its kind. Then it broadcasts RINGTONE_SET, or ERROR when the track could
 * not be set.
 */
public class SetRingtoneService extends IntentService {
	static final String EXTRA_AUDIO_ITEM = "fr.allarel.prophetes1.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "fr.allarel.prophetes1.SetRingtoneService.AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
	static final String EXTRA_RINGTONE_TYPE = "fr.allarel.prophetes1.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "fr.allarel.prophetes1.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "fr.allarel.prophetes1.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String result = BROADCAST_ERROR;
		try {
			AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			Uri sound = store(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			result = BROADCAST_RINGTONE_SET;
		} catch (IOException | RuntimeException e) {
			Log.w("SetRingtoneService", "The sound could not be set", e);
		}
		sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/** Copies the track to the shared folder of its kind of sound; gives its media-store uri. */
	private Uri store(AudioItem item, String folder, int type) throws IOException {
		String directory;
		String kind;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			kind = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
			kind = MediaStore.Audio.AudioColumns.IS_ALARM;
		} else {
			directory = Environment.DIRECTORY_RINGTONES;
			kind = MediaStore.Audio.AudioColumns.IS_RINGTONE;
		}
		String name = Uri.parse(item.uri).getLastPathSegment();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(kind, true);
		ContentResolver resolver = getContentResolver();
		InputStream in = open(item, folder);
		try {
			Uri sound;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Apps write the shared folders through the media store.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = sound != null ? resolver.openOutputStream(sound) : null;
			} else {
				File shared = Environment.getExternalStoragePublicDirectory(directory);
				shared.mkdirs();
				File file = new File(shared, name);
				values.put(MediaStore.MediaColumns.DATA, file.getPath());
				out = new FileOutputStream(file);
				sound = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
			}
			if (out == null) {
				throw new IOException("The media store took no " + name);
			}
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
			if (sound == null) {
				throw new IOException("The media store took no " + name);
			}
			return sound;
		} finally {
			in.close();
		}
	}

	/**
	 * An asset lies in the playlist's folder; any other track is read from the audio cache when it
	 * holds a copy, otherwise from its URL.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
		}
		// The cache's folder, which AudioCacheService sets up, under the name the cache gives the file.
		String cachedName = new File(AudioCacheMap.EMPTY.generatePath(item.uri)).getName();
		File cached = new File(AudioCacheMap.directoryIn(this), cachedName);
		return cached.exists() ? new FileInputStream(cached) : new java.net.URL(item.uri).openStream();
	}
}
