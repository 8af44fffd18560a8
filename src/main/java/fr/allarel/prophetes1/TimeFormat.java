package fr.allarel.prophetes1;

/**
 * Formats the positions and durations shown beside the seek bar.
 */
final class TimeFormat {

	private TimeFormat() { }

	/**
	 * Gives "m:ss" for a time in milliseconds, e.g. 61500 gives "1:01"; the minutes run past 59.
	 */
	static String format(int millis) {
		int seconds = millis / 1000;
		int rest = seconds % 60;
		return seconds / 60 + (rest < 10 ? ":0" : ":") + rest;
	}
}
