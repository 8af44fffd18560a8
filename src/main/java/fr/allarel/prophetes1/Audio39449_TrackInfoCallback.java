package fr.allarel.prophetes1;

final class Audio39449_TrackInfoCallback implements TrackInfoCallback {
    final Audio39449 audio;
    final AudioItem item;

    Audio39449_TrackInfoCallback(Audio39449 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The fetch is over, so a saved state no longer restarts it.
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        // The progress dialog is closed before the fields are filled and the info dialog is shown.
        this.audio.removeDialog(Audio39449.GETTING_TRACK_INFO_DIALOG);
        this.audio.stopRefreshSpinner();
        this.audio.trackInfoTitle = this.item.title;
        // A null info still marks the track loaded, with empty artist, album and year.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The stream status is always cleared, whatever info holds.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshList();
        this.audio.showingTrackInfo = true;
        this.audio.invalidateOptionsMenu();
        this.audio.trackInfoScrollY = 0;
        this.audio.showDialog(Audio39449.TRACK_INFO_DIALOG);
    }
}
