package fr.allarel.prophetes1;

/**
 * A live stream's status as its Shoutcast server reports it. The screens tell "no result" by
 * identity with {@link #empty()}.
 */
final class PlaylistResult {
	private static final PlaylistResult EMPTY = new PlaylistResult(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** Non-zero when the stream is on the air. */
	final int online;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	/** In kbit/s. */
	final int bitrate;
	private final String streamTitle;

	/** The values in the order of the server's status line. */
	PlaylistResult(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String streamTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.streamTitle = streamTitle;
	}

	/** The shared instance that stands for no result. */
	static PlaylistResult empty() {
		return EMPTY;
	}

	/** What the stream plays now, "" when the server names nothing; never null. */
	String streamTitle() {
		return streamTitle;
	}
}
