package fr.allarel.prophetes1;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an app asset, a remote file or a live stream. It travels in intents
 * and saved state, so it is Parcelable.
 */
public class AudioItem implements Parcelable {
	/** Where a track comes from; the track-type names of the resource arrays are these, in lower case. */
	enum Stream {
		ASSET, REMOTE, LIVE;

		boolean isLive() { return this == LIVE; }
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, Stream.ASSET);

	String title;
	String artist;
	String album;
	String year;
	String description;
	/** A file name in the playlist's asset folder, or the URL of a remote file or stream. */
	String uri;
	Stream stream;

	AudioItem(String uri, String title, String description, Stream stream) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.stream = stream;
	}

	/** An item that matches no track. */
	static AudioItem empty() { return EMPTY; }

	/** A remote file may be downloaded to the cache; assets and live streams are not. */
	boolean isDownloadable() { return stream == Stream.REMOTE; }

	boolean isAsset() { return stream == Stream.ASSET; }

	/** Only a URL tells anything to the one a shared text reaches. */
	boolean isUriShareable() { return stream != Stream.ASSET; }

	/** Same track: same source and uri. No track is the same as the empty item. */
	boolean isSameAs(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri) && stream == other.stream;
	}

	static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(stream.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Stream.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) { return new AudioItem[size]; }
	};
}
