package fr.allarel.prophetes1;

/**
 * Marks the item loaded using only its title and description, with every tag field left empty.
 */
final class Audio39449_UntaggedTrackInfo implements Runnable {
    final Audio39449 audio;
    final AudioItem item;

    Audio39449_UntaggedTrackInfo(Audio39449 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio39449.GETTING_TRACK_INFO_DIALOG);
        this.audio.stopRefreshSpinner();
        // Unlike the track-info callback, the menu is refreshed here before the fields are set.
        this.audio.invalidateOptionsMenu();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshList();
        this.audio.showingTrackInfo = true;
        this.audio.trackInfoScrollY = 0;
        this.audio.showDialog(Audio39449.TRACK_INFO_DIALOG);
    }
}
