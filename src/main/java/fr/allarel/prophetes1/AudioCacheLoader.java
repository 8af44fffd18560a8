package fr.allarel.prophetes1;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the map that AudioCacheSaver wrote to the private file FILENAME on its worker thread, and
 * sends LOADED with FILENAME and the map as AUDIO_CACHE, or ERROR with FILENAME. A file that was
 * never saved loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("fr.allarel.prophetes1.extra.FILENAME");
		Intent done = new Intent("fr.allarel.prophetes1.AudioCacheLoader.broadcast.LOADED");
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("fr.allarel.prophetes1.extra.FILENAME", fileName);
		AudioCacheMap map = new AudioCacheMap();
		File file = getFileStreamPath(fileName);
		if (file.exists()) {
			Parcel parcel = Parcel.obtain();
			try {
				byte[] data = new byte[(int) file.length()];
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				try {
					in.readFully(data);
				} finally {
					in.close();
				}
				parcel.unmarshall(data, 0, data.length);
				parcel.setDataPosition(0);
				map = AudioCacheMap.CREATOR.createFromParcel(parcel);
			} catch (IOException | RuntimeException e) {
				// RuntimeException: a damaged file.
				done.setAction("fr.allarel.prophetes1.AudioCacheLoader.broadcast.ERROR");
			} finally {
				parcel.recycle();
			}
		}
		done.putExtra("fr.allarel.prophetes1.extra.AUDIO_CACHE", map);
		sendBroadcast(done);
	}
}
