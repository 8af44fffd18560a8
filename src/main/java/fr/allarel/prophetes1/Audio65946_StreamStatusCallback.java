/*
 * Progress callback for a metadata fetch on one track. A result is handed to the owning activity's
 * showTrackInfo together with that track. A bad-page or unreachable status stores the reported
 * stream URI in the activity's lastBadHtml field, and any other status is ignored.
 */
package fr.allarel.prophetes1;

final class Audio65946_StreamStatusCallback implements MetadataFetchTask.ProgressCallback {
    @Override
    public final void onResult(PlaylistResult result) {
        owner.showTrackInfo(track, result);
    }

    @Override
    public final void onStatus(String streamUri, int status) {
        switch (status) {
            // Only these two statuses keep the failing stream's uri
            case MetadataFetchTask.STATUS_BAD_PAGE:
            case MetadataFetchTask.STATUS_UNREACHABLE:
                owner.lastBadHtml = streamUri;
                break;
            default:
                break;
        }
    }
    
    Audio65946_StreamStatusCallback(Audio65946 activity, AudioItem item) {
        super();
        owner = activity;
        track = item;
    }
    
    private final Audio65946 owner;
    private final AudioItem track;
}
