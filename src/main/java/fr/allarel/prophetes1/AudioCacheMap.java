package fr.allarel.prophetes1;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's entries by uri. It travels between the cache services as a Parcelable; its
 * listener stays behind.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	/** A shared instance that never gets a listener. */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/** The directory of the cached files, which AudioCacheService sets from its Context. */
	static String directory = "";

	/** The folder of the cached files in the app's cache directory. */
	static File directoryIn(Context context) {
		return new File(context.getCacheDir(), "audio");
	}

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

	private CacheStatusListener listener;

	public AudioCacheMap() { }

	/** The uri's entry, made when it has none. */
	private CacheItem item(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public void setListener(CacheStatusListener l) {
		listener = l;
	}

	@Override
	public CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item : CacheItem.createEmpty();
	}

	@Override
	public void setProgress(String fromUri, int progress) {
		item(fromUri).progress = progress;
	}

	@Override
	public void setItemState(String fromUri, int percentage, CacheItem.CacheState state) {
		setProgress(fromUri, percentage);
		setState(fromUri, state);
	}

	@Override
	public void setState(String fromUri, CacheItem.CacheState state) {
		item(fromUri).state = state;
		if (listener != null) {
			listener.onStatusChanged(fromUri, state);
		}
	}

	@Override
	public String getDirectory() {
		return directory;
	}

	@Override
	public void setPath(String fromUri, String toPath) {
		item(fromUri).path = toPath;
	}

	@Override
	public void setCompleted(String fromUri, boolean completed) {
		item(fromUri).completed = completed;
	}

	@Override
	public boolean contains(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isCached(String fromUri) {
		return getFilePath(fromUri).length() > 0;
	}

	@Override
	public CacheItem.CacheState getState(String fromUri) {
		return getItem(fromUri).state;
	}

	@Override
	public String getFilePath(String fromUri) {
		return getItem(fromUri).path;
	}

	@Override
	public String getFileName(String fromUri) {
		return new File(getFilePath(fromUri)).getName();
	}

	/** The name comes from the uri's hash, so that any uri gives a valid file name. */
	@Override
	public String generatePath(String fromUri) {
		return new File(directory, Integer.toHexString(fromUri.hashCode())).getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.state.name());
			out.writeInt(item.completed ? 1 : 0);
			out.writeInt(item.progress);
			out.writeString(item.path);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.item(in.readString());
				item.state = CacheItem.CacheState.valueOf(in.readString());
				item.completed = in.readInt() != 0;
				item.progress = in.readInt();
				item.path = in.readString();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
