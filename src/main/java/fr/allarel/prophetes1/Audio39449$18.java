package fr.allarel.prophetes1;

/**
 * Marks the item loaded using only its name and type, with every tag field left empty.
 */
final class Audio39449$18 implements Runnable {
    final Audio39449 audio;
    final AudioItem item;

    Audio39449$18(Audio39449 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio39449.access$5100(this.audio);
        // Unlike the track-info callback, access$5300 runs here before the fields are set.
        Audio39449.access$5300(this.audio);
        this.audio.trackName = this.item.name;
        this.audio.trackTitle = "";
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackGenre = "";
        this.audio.trackType = this.item.type;
        Audio39449.access$4900(this.audio);
        this.audio.loaded = true;
        this.audio.showDialog(2);
    }
}
