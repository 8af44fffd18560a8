/*
 * Forwards a metadata fetch's outcome for one AudioItem to the Audio39449 activity. onResult
 * passes the item and result to onTrackInfoLoaded, and onStatus records the stream URI in
 * lastBadHtml only for the bad-page and unreachable statuses.
 */
package fr.allarel.prophetes1;

final class Audio39449_StreamStatusCallback implements MetadataFetchTask.ProgressCallback {
    final Audio39449 audio;
    final AudioItem item;

    Audio39449_StreamStatusCallback(Audio39449 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        this.audio.onTrackInfoLoaded(this.item, result);
    }

    @Override
    public final void onStatus(String streamUri, int status) {
        // Only STATUS_BAD_PAGE and STATUS_UNREACHABLE keep the stream URI on the activity. Every
        // other status is dropped.
        switch (status) {
            case MetadataFetchTask.STATUS_BAD_PAGE:
            case MetadataFetchTask.STATUS_UNREACHABLE:
                this.audio.lastBadHtml = streamUri;
                break;
            default:
                break;
        }
    }
}
