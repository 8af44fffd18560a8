package fr.allarel.prophetes1;

/**
 * One entry of the audio cache. completed is written only through AudioCacheStore.setCompleted.
 */
public class CacheItem {

	/** The name of a state is sent in the STATUS_CHANGE broadcast. */
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED }

	public CacheState state = CacheState.NONE;

	/** The file is fully downloaded. */
	public boolean completed;

	public int progress;

	/** The file's path, "" until a download is set up. */
	public String path = "";

	/** The entry of a uri that the cache does not hold. */
	static CacheItem createEmpty() {
		return new CacheItem();
	}
}
