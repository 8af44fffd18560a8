/*
 * Finishes a track-info fetch for one item: clears the activity's pending fetch, closes the
 * waiting dialog, fills the track-info fields from the item and the fetched tags, then shows the
 * track-info dialog.
 */
package fr.allarel.prophetes1;

final class Audio77650_TrackInfoCallback implements TrackInfoCallback {
	final Audio77650 activity;
	final AudioItem item;

	Audio77650_TrackInfoCallback(final Audio77650 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// The fetch is over, so a saved state no longer restarts it.
		activity.metadataTask = null;
		activity.pendingTrackItem = null;
		activity.removeDialog(Audio77650.DIALOG_WAIT_FOR_TRACK_INFO_ID);
		activity.stopRefreshSpinner();
		activity.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year blanked so an earlier
		// track's values are not kept.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateRecyclerAdapter();
		activity.showingTrackInfo = true;
		activity.invalidateOptionsMenu();
		activity.trackInfoScrollY = 0;
		activity.showDialog(Audio77650.DIALOG_TRACK_INFO_ID);
	}
}
