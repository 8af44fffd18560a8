package fr.allarel.prophetes1;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track that is not live. A tag the file lacks is null.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	/** Reads the tags of the retriever's data source. */
	TrackInfo(MediaMetadataRetriever retriever) {
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
