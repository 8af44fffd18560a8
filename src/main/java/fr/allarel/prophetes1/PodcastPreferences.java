package fr.allarel.prophetes1;

import android.content.Context;

/**
 * The audio screens' player settings.
 */
final class PodcastPreferences {

	private PodcastPreferences() { }

	/** Every track is streamed by AudioService: STREAM is the only player type. */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
