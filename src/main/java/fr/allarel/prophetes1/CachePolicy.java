package fr.allarel.prophetes1;

/**
 * What the audio cache may do.
 */
final class CachePolicy {

	/** Whether the cache may use the network; on unless something turns it off. */
	static boolean networkAllowed = true;

	private CachePolicy() { }

	/** Downloads, and deletions, run only while this holds. */
	static boolean isNetworkAllowed() {
		return networkAllowed;
	}

	/** The cached files lie in the app's private storage, which is always there. */
	static boolean isStorageAvailable() {
		return true;
	}

	/** Queued entries are downloaded again whenever the network may be used. */
	static boolean isAutoDownloadEnabled() {
		return networkAllowed;
	}
}
