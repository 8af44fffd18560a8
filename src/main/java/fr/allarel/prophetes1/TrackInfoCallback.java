package fr.allarel.prophetes1;

/**
 * Receives the tags that AssetInfoTask or MetadataTask read, on the main thread.
 */
interface TrackInfoCallback {
	/** info is null when the track could not be read. */
	void onTrackInfo(TrackInfo info);
}
