/*
 * Progress callback for a metadata fetch on one track of an Audio67751 activity. A result goes to
 * showTrackInfoDialog together with that track. A bad status page or an unreachable stream stores
 * the reported URI in the activity's lastErrorHtml field, and any other status is ignored.
 */
package fr.allarel.prophetes1;

final class Audio67751_StreamStatusCallback implements MetadataFetchTask.ProgressCallback {
    @Override
    public final void onResult(PlaylistResult result) {
        owner.showTrackInfoDialog(track, result);
    }

    @Override
    public final void onStatus(String streamUri, int status) {
        switch (status) {
            // Only a bad status page or an unreachable stream keeps the reported stream URI
            case MetadataFetchTask.STATUS_BAD_PAGE:
            case MetadataFetchTask.STATUS_UNREACHABLE:
                owner.lastErrorHtml = streamUri;
                break;
            default:
                break;
        }
    }
    
    Audio67751_StreamStatusCallback(Audio67751 activity, AudioItem item) {
        super();
        owner = activity;
        track = item;
    }
    
    private final Audio67751 owner;
    private final AudioItem track;
}
