/*
 * Ends a track-info request for a track without tags. It removes the progress dialog, hides the
 * refresh item, fills the activity's track-info fields from the track's own title and description,
 * sets empty artist, album, year and shoutcast values, refreshes the list, and shows the
 * track-info dialog scrolled to the top.
 */
package fr.allarel.prophetes1;

final class Audio65946_UntaggedTrackInfo implements Runnable {
    @Override
    public final void run() {
        owner.removeDialog(Audio65946.DIALOG_GETTING_TRACK_INFO);
        owner.hideRefreshItem();
        owner.invalidateOptionsMenu();
        owner.trackInfoTitle = track.title;
        // Empty strings are used here, not null, as the callback does when no tags come back.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(Audio65946.DIALOG_TRACK_INFO);
    }
    
    Audio65946_UntaggedTrackInfo(Audio65946 activity, AudioItem item) {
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
