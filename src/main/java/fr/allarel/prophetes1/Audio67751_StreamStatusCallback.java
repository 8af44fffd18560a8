package fr.allarel.prophetes1;

/**
 * Callback bound to one activity and track. Each result is passed on together with the track it
 * was requested for.
 */
final class Audio67751_StreamStatusCallback implements MetadataFetchTask.ProgressCallback {
    @Override
    public final void onResult(PlaylistResult result) {
        owner.showTrackInfoDialog(track, result);
    }

    @Override
    public final void onStatus(String streamUri, int status) {
        // For any other status, lastErrorHtml keeps whatever value it already had.
        switch (status) {
            // Only these two statuses keep the reported text
            case -3:
            case -1:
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
