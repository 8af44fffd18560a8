package fr.allarel.prophetes1;

/**
 * The audio cache as its users see it: an entry for each uri, with its state, whether its file is
 * complete, and the file's path in the cache directory. AudioCacheMap holds the entries;
 * AudioCacheService passes every call on to its current map.
 */
public interface AudioCacheStore {

	/** l gets every state change; null removes it. */
	void setListener(CacheStatusListener l);

	/** The entry, or an empty one when the uri has none. */
	CacheItem getItem(String fromUri);

	void setProgress(String fromUri, int progress);

	void setItemState(String fromUri, int percentage, CacheItem.CacheState state);

	void setState(String fromUri, CacheItem.CacheState state);

	/** The directory that holds the cached files. */
	String getDirectory();

	void setPath(String fromUri, String toPath);

	void setCompleted(String fromUri, boolean completed);

	/** The uri has an entry. */
	boolean contains(String fromUri);

	/** The uri has an entry with a file path, that is, a download was set up for it. */
	boolean isCached(String fromUri);

	CacheItem.CacheState getState(String fromUri);

	/** The path of the uri's file, or "" when it has none. */
	String getFilePath(String fromUri);

	/** The name of the uri's file, or "" when it has none. */
	String getFileName(String fromUri);

	/** A path in the cache directory for the uri's file. */
	String generatePath(String fromUri);
}
