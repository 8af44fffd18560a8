package fr.allarel.prophetes1;

/**
 * Told of every state change in an AudioCacheStore.
 */
public interface CacheStatusListener {

	void onStatusChanged(String fromUri, CacheItem.CacheState state);
}
