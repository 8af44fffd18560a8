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
		// Codes -3 and -1 keep the returned text in lastBadHtml; every other code is ignored.
		switch(status) {
		case -3:
		case -1:
			activity.lastBadHtml = streamUri;
			break;
		default:
			break;
		}
	}
}
