/*
 * Forwards a metadata fetch's result for one item to the activity together with that item, and
 * records the stream uri on the activity when the fetch reports a bad page or an unreachable
 * stream.
 */
package fr.allarel.prophetes1;

final class Audio77650_StreamStatusCallback implements MetadataFetchTask.ProgressCallback {
	final Audio77650 activity;
	final AudioItem item;

	Audio77650_StreamStatusCallback(Audio77650 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;

	}

	@Override
	public final void onResult(PlaylistResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onStatus(String streamUri, int status) {
		// These two keep the failed streamUri in lastBadHtml; every other status is ignored.
		switch(status) {
		case MetadataFetchTask.STATUS_BAD_PAGE:
		case MetadataFetchTask.STATUS_UNREACHABLE:
			activity.lastBadHtml = streamUri;
			break;
		default:
			break;
		}
	}
}
