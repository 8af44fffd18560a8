package fr.allarel.prophetes1;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the private file FILENAME on its worker thread, and sends SAVED or
 * ERROR with FILENAME. AudioCacheLoader reads the file back.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("fr.allarel.prophetes1.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("fr.allarel.prophetes1.extra.AUDIO_CACHE");
		String result = "SAVED";
		Parcel parcel = Parcel.obtain();
		try {
			map.writeToParcel(parcel, 0);
			FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
			try {
				out.write(parcel.marshall());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			result = "ERROR";
		} finally {
			parcel.recycle();
		}
		Intent done = new Intent("fr.allarel.prophetes1.AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("fr.allarel.prophetes1.extra.FILENAME", fileName);
		sendBroadcast(done);
	}
}
