/*
 * Reads an asset's metadata tags in the background step and passes the TrackInfo, or null when
 * reading fails, to the callback given at construction.
 */
package fr.allarel.prophetes1;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an app asset: execute(the asset's descriptor).
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first descriptor is used; its offset and length select the asset within the
			// file that holds it.
			retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to free.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
