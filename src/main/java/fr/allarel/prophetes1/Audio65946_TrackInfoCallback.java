package fr.allarel.prophetes1;

/**
 * Fills the activity's track-info fields for one track, then removes the progress dialog and shows
 * the track-info dialog.
 */
final class Audio65946_TrackInfoCallback implements TrackInfoCallback {
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The fetch is over, so a saved state no longer restarts it.
        owner.trackInfoTask = null;
        owner.gettingTrackInfoItem = null;
        owner.removeDialog(Audio65946.DIALOG_GETTING_TRACK_INFO);
        owner.hideRefreshItem();
        owner.trackInfoTitle = track.title;
        // A null info still shows the dialog. Artist, album and year are blanked so values from an
        // earlier track are not shown.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is always cleared here, whether or not info arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.invalidateOptionsMenu();
        owner.trackInfoScrollY = 0;
        owner.showDialog(Audio65946.DIALOG_TRACK_INFO);
    }
    
    Audio65946_TrackInfoCallback(Audio65946 activity, AudioItem item) {
        super();
        owner = activity;
        track = item;
    }

    /**
     * A reference to the parent activity.
     */
    private final Audio65946 owner;
    /**
     * A reference to the AudioItem object corresponding to the
     * current track.
     */
    private final AudioItem track;
}
