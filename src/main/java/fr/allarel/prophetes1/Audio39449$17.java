package fr.allarel.prophetes1;

final class Audio39449$17 implements TrackInfoCallback {
    final Audio39449 audio;
    final AudioItem item;

    Audio39449$17(Audio39449 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is closed before the fields are filled and dialog 2 is shown.
        this.audio.removeDialog(3);
        Audio39449.access$5100(this.audio);
        this.audio.trackName = this.item.name;
        // A null info still marks the track loaded, with empty title, artist and album.
        if (info != null) {
            this.audio.trackTitle = info.title;
            this.audio.trackArtist = info.artist;
            this.audio.trackAlbum = info.album;
        } else {
            this.audio.trackTitle = "";
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
        }
        // Genre is always cleared, whatever info holds.
        this.audio.trackGenre = "";
        this.audio.trackType = this.item.type;
        Audio39449.access$4900(this.audio);
        this.audio.loaded = true;
        Audio39449.access$5300(this.audio);
        this.audio.showDialog(2);
    }
}
