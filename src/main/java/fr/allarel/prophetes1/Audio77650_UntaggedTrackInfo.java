/*
 * Shows the track-info dialog for one item without fetched tags: title and description come from
 * the item, and every other field is blanked.
 */
package fr.allarel.prophetes1;

final class Audio77650_UntaggedTrackInfo implements Runnable {
	final Audio77650 activity;
	final AudioItem item;

	Audio77650_UntaggedTrackInfo(final Audio77650 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio77650.DIALOG_WAIT_FOR_TRACK_INFO_ID);
		activity.stopRefreshSpinner();
		// The menu is refreshed here before showingTrackInfo is set, unlike the track-info
		// callback, and the pending fetch fields are not cleared.
		activity.invalidateOptionsMenu();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateRecyclerAdapter();
		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(Audio77650.DIALOG_TRACK_INFO_ID);
	}
}
