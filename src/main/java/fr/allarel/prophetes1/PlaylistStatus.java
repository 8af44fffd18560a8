package fr.allarel.prophetes1;

/**
 * Where a playlist manager is in its work. The names are stored in preferences and sent as the
 * STATUS extra, so they stay as they are.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING,
	CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
