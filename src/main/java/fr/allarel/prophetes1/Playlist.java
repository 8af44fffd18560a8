package fr.allarel.prophetes1;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current position and the play modes. A screen builds it from
 * its resource arrays, or has its playlist manager expand, save and load it.
 */
public class Playlist {
	/** Assets of every playlist lie in this folder of the app's assets. */
	static final String ASSET_FOLDER = "audio";
	/** Track type of an M3U file whose entries are expanded into tracks. */
	static final String TYPE_PLAYLIST = "playlist";

	enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	enum ExpandMode { AUTOMATIC }

	/** Why the list moves on: a user's request, or the end of the current track. */
	enum AdvanceSource { MANUAL, COMPLETION }

	String id;
	String title;
	String description;
	String copyright;
	String author;
	String link;
	String folder = ASSET_FOLDER;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	ExpandMode expandMode = ExpandMode.AUTOMATIC;
	/** The screen class that owns the list. */
	String owner;
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;
	/** The order in which SHUFFLE plays the tracks, as indexes into items; null until one is drawn. */
	private List<Integer> shuffledOrder;

	/**
	 * True when the track types name a playlist file, whose tracks are only known once it is
	 * expanded; such a list goes through the playlist manager.
	 */
	static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArrayId);
		int count = Math.min(types.length, res.getStringArray(filesArrayId).length);
		for (int i = 0; i < count; i++) {
			if (TYPE_PLAYLIST.equals(types[i])) {
				return true;
			}
		}
		return false;
	}

	/** Comparisons keep no state between calls, so there is nothing to set up. */
	static void prepareComparison() { }

	int size() { return items.size(); }

	/** The other list is the same playlist: same key. */
	boolean matches(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The other object is this very list. */
	boolean matches(Object other) {
		return other == this;
	}

	/** The other list holds the same tracks in the same order; a shuffle leaves that order as it is. */
	boolean hasSameTracks(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Draws a new random order for SHUFFLE to play the tracks in, starting at the current track;
	 * the tracks keep their places in the list.
	 */
	void shuffle() {
		shuffledOrder = listOrder();
		Collections.shuffle(shuffledOrder);
		if (shuffledOrder.remove(Integer.valueOf(currentIndex))) {
			shuffledOrder.add(0, currentIndex);
		}
	}

	/** The order the tracks play in: the shuffled one in SHUFFLE, drawn when there is none yet, else the list's. */
	private List<Integer> playOrder() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return listOrder();
		}
		if (shuffledOrder == null) {
			shuffle();
		}
		return shuffledOrder;
	}

	/** The tracks' indexes in the order of the list. */
	private List<Integer> listOrder() {
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		return order;
	}

	int currentIndex() { return currentIndex; }

	AudioItem currentItem() { return itemAt(currentIndex); }

	void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }

	AudioItem itemAt(int index) { return isValidIndex(index) ? items.get(index) : null; }

	/** The position of this very item object, or -1. */
	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	boolean isCurrentTrack(int index) { return index != -1 && index == currentIndex; }

	String urlAt(int index) {
		AudioItem item = itemAt(index);
		return item == null ? null : item.uri;
	}

	/** Steps back one track in the play order; from the first it wraps to the last only when all tracks repeat. */
	void previous() {
		List<Integer> order = playOrder();
		int position = order.indexOf(currentIndex);
		if (position > 0) {
			currentIndex = order.get(position - 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = order.get(order.size() - 1);
		}
	}

	/**
	 * Moves to the track to play next in the play order and tells whether there is one. At the end
	 * of a track, one repeating track stays; a user's request always moves on. Past the last track
	 * the order wraps when all tracks repeat, and otherwise ends: a request then stays on the last track.
	 */
	boolean advance(AdvanceSource source) {
		if (items.isEmpty()) {
			return false;
		}
		if (source == AdvanceSource.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		List<Integer> order = playOrder();
		int position = order.indexOf(currentIndex);
		if (position + 1 < order.size()) {
			currentIndex = order.get(position + 1);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = order.get(0);
			return true;
		}
		return false;
	}

	/**
	 * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types).
	 * A screen fills in its key and modes; a playlist manager copies the old list's metadata.
	 * Entries of type "playlist" name an M3U file, in the assets or at a URL, whose entries become
	 * tracks: the expansion that a playlist manager runs off the main thread.
	 */
	static class PlaylistExpander {
		private enum Progress { PENDING, RUNNING, DONE, CANCELLED }

		String key;
		String title;
		ExpandMode expandMode = ExpandMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String owner;
		String description;
		String copyright;
		String author;
		String link;

		private final Context context;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		private volatile Progress progress = Progress.PENDING;

		PlaylistExpander(Context context) {
			this.context = context;
		}

		PlaylistExpander(String id, String title) {
			this(AndromoApplication.getAppContext());
			this.key = id;
			this.title = title;
		}

		PlaylistExpander withResources(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesArrayId), res.getStringArray(titlesArrayId),
					res.getStringArray(descriptionsArrayId), res.getStringArray(typesArrayId));
		}

		/** A file with an unknown type is skipped; a playlist file that can't be read adds nothing. */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			progress = Progress.RUNNING;
			for (int i = 0; i < files.length && i < types.length && progress == Progress.RUNNING; i++) {
				String title = i < titles.length ? titles[i] : null;
				String description = i < descriptions.length ? descriptions[i] : null;
				if (TYPE_PLAYLIST.equals(types[i])) {
					addPlaylistFile(files[i], description);
				} else {
					for (AudioItem.Stream stream : AudioItem.Stream.values()) {
						if (stream.name().equalsIgnoreCase(types[i])) {
							tracks.add(new AudioItem(files[i], title, description, stream));
						}
					}
				}
			}
			return this;
		}

		/** Each entry of an M3U file becomes a track, titled by its #EXTINF line. */
		private void addPlaylistFile(String file, String description) {
			boolean remote = file.contains("://");
			try {
				InputStream in = remote ? new java.net.URL(file).openStream()
						: context.getAssets().open(ASSET_FOLDER + "/" + file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				try {
					String title = null;
					String line;
					while ((line = reader.readLine()) != null && progress == Progress.RUNNING) {
						line = line.trim();
						if (line.startsWith("#EXTINF:")) {
							title = line.substring(line.indexOf(',') + 1).trim();
						} else if (line.length() > 0 && !line.startsWith("#")) {
							AudioItem.Stream stream = line.contains("://") ? AudioItem.Stream.REMOTE : AudioItem.Stream.ASSET;
							tracks.add(new AudioItem(line, title != null ? title : line, description, stream));
							title = null;
						}
					}
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = key;
			playlist.title = title;
			playlist.description = description;
			playlist.copyright = copyright;
			playlist.author = author;
			playlist.link = link;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.owner = owner;
			playlist.items.addAll(tracks);
			playlist.currentIndex = tracks.isEmpty() ? -1 : 0;
			if (progress == Progress.RUNNING) {
				progress = Progress.DONE;
			}
			return playlist;
		}

		boolean isPending() { return progress == Progress.PENDING; }

		boolean isRunning() { return progress == Progress.RUNNING; }

		boolean isCancelled() { return progress == Progress.CANCELLED; }

		void cancel() { progress = Progress.CANCELLED; }
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's private storage.
	 */
	static class PlaylistLoader {
		enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

		volatile LoaderState state = LoaderState.IDLE;
		/** The time of the file read last, in epoch ms. */
		long lastModifiedMillis;

		private final Playlist playlist;
		private JSONObject json;

		PlaylistLoader() {
			this(null);
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; a missing file throws FileNotFoundException, an unreadable one fails the loader. */
		void open(Context context, String fileName) throws IOException {
			state = LoaderState.READING;
			File file = context.getFileStreamPath(fileName);
			if (!file.exists()) {
				throw new FileNotFoundException(file.getPath());
			}
			lastModifiedMillis = file.lastModified();
			StringBuilder text = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8));
			try {
				String line;
				while ((line = reader.readLine()) != null && state != LoaderState.CANCELLED) {
					text.append(line).append('\n');
				}
			} finally {
				reader.close();
			}
			if (state == LoaderState.CANCELLED) {
				return;
			}
			try {
				json = new JSONObject(text.toString());
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
			}
		}

		boolean isCancelled() { return state == LoaderState.CANCELLED; }

		boolean isFailed() { return state == LoaderState.FAILED; }

		boolean isReading() { return state == LoaderState.READING; }

		boolean isWriting() { return state == LoaderState.WRITING; }

		/** The playlist that open() read, or null when it holds none. */
		Playlist createPlaylist(Context context) {
			if (json == null) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = json.optString("id", null);
			playlist.title = json.optString("title", null);
			playlist.description = json.optString("description", null);
			playlist.copyright = json.optString("copyright", null);
			playlist.author = json.optString("author", null);
			playlist.link = json.optString("link", null);
			playlist.owner = json.optString("owner", null);
			playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			JSONArray tracks = json.optJSONArray("tracks");
			for (int i = 0; tracks != null && i < tracks.length(); i++) {
				JSONObject track = tracks.optJSONObject(i);
				AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
						track.optString("description", null), AudioItem.Stream.valueOf(track.optString("stream")));
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				playlist.items.add(item);
			}
			playlist.setCurrentIndex(json.optInt("currentIndex", 0));
			return playlist;
		}

		void save(Context context, String fileName) throws IOException {
			state = LoaderState.WRITING;
			String text;
			try {
				JSONObject out = new JSONObject();
				out.put("id", playlist.id);
				out.put("title", playlist.title);
				out.put("description", playlist.description);
				out.put("copyright", playlist.copyright);
				out.put("author", playlist.author);
				out.put("link", playlist.link);
				out.put("owner", playlist.owner);
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("stream", item.stream.name());
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					tracks.put(track);
				}
				out.put("tracks", tracks);
				text = out.toString();
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				stream.write(text.getBytes(StandardCharsets.UTF_8));
			} finally {
				stream.close();
			}
			state = LoaderState.DONE;
		}
	}
}
