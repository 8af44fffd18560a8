/*
 * Runs playlist load, expand and save requests one at a time as an IntentService and reports each
 * outcome by broadcast. Callers start it with a LOAD, EXPAND, SAVE or CANCEL action plus the
 * matching extras. onHandleIntent dispatches them on the worker thread, while onStartCommand sees
 * CANCEL on the main thread as it arrives, so it can stop the work already running. setStatus
 * records progress both in a field, which broadcastError reads, and in shared preferences, which
 * the static query methods read. The loaded or expanded playlist is kept in a static field so
 * other code can fetch it after the LOADED or EXPANDED broadcast.
 */
package fr.allarel.prophetes1;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio67751_PlaylistManager
		extends IntentService
{
// Static data members
	final static String PM_NAME = "fr.allarel.prophetes1.Audio67751.PlaylistManager";

//========== Intent Actions ==========
// INPUT
	final static String PM_ACTION_LOAD = "fr.allarel.prophetes1.Audio67751.PlaylistManager.action.LOAD";
	final static String PM_EXTRA_FILENAME = "fr.allarel.prophetes1.PlaylistManager.extra.FILENAME";
	/**
	 * Age limit in milliseconds; zero or less turns off the staleness check in loadPlaylist.
	 */
	final static String PM_EXTRA_MAX_AGE_MILLISECS = "fr.allarel.prophetes1.PlaylistManager.extra.MAX_AGE_MILLISECS";

	final static String PM_ACTION_EXPAND = "fr.allarel.prophetes1.Audio67751.PlaylistManager.action.EXPAND";
	/**
	 * These four array resource ids are read through Resources.getStringArray when expanding, and
	 * each defaults to 0 when absent.
	 */
	final static String PM_EXTRA_FILES_RES_ID = "fr.allarel.prophetes1.PlaylistManager.extra.FILES_RES_ID";
	final static String PM_EXTRA_TITLES_RES_ID = "fr.allarel.prophetes1.PlaylistManager.extra.TITLES_RES_ID";
	final static String PM_EXTRA_DESCRIPTIONS_RES_ID
			= "fr.allarel.prophetes1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String PM_EXTRA_TRACK_TYPES_RES_ID = "fr.allarel.prophetes1.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the expansion succeeds and the filename extra is not empty.
	 */
	final static String PM_EXTRA_SAVE_AFTER_EXPANDING
			= "fr.allarel.prophetes1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	final static String PM_ACTION_SAVE = "fr.allarel.prophetes1.Audio67751.PlaylistManager.action.SAVE";

	/**
	 * Acted on in onStartCommand rather than in the queue.
	 */
	final static String PM_ACTION_CANCEL = "fr.allarel.prophetes1.Audio67751.PlaylistManager.action.CANCEL";

// OUTPUT
	final static String PM_ACTION_LOADED = "fr.allarel.prophetes1.Audio67751.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final static String PM_ACTION_NOT_LOADED
			= "fr.allarel.prophetes1.Audio67751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final static String PM_ACTION_EXPANDED
			= "fr.allarel.prophetes1.Audio67751.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final static String PM_ACTION_SAVED = "fr.allarel.prophetes1.Audio67751.PlaylistManager.broadcast.PLAYLIST_SAVED";
	final static String PM_ACTION_ERROR = "fr.allarel.prophetes1.Audio67751.PlaylistManager.broadcast.ERROR";

	/**
	 * Name of the PlaylistStatus at the time of a NOT_LOADED or ERROR broadcast.
	 */
	final static String PM_EXTRA_STATUS = "fr.allarel.prophetes1.PlaylistManager.extra.STATUS";
	public final static String PM_EXTRA_PLAYLIST_ID = "fr.allarel.prophetes1.PlaylistManager.extra.PLAYLIST_ID";


// Data fields
	private volatile boolean cancelled;
	/**
	 * Volatile because it is set on the worker thread and read or cancelled from onStartCommand
	 * and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirror of the last value stored in preferences; broadcastError reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives this service instance and stays visible to the rest of the process
	 * until replaced.
	 */
	private static Playlist currentPlaylist;

// Constructors
	public Audio67751_PlaylistManager()
	{
		// Names the worker thread that IntentService uses.
		super("Audio67751_PlaylistManager");
	}

// Static methods
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Reads the value written by setStatus, so it reflects the last request even when no service
	 * instance is running; it returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences pmPref = context.getSharedPreferences(PM_NAME, MODE_PRIVATE);
		if (pmPref != null && pmPref.contains("STATUS"))
			result = PlaylistStatus.valueOf(pmPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		boolean result = false;

		if (getStatus(context) == PlaylistStatus.EXPANDING)
			result = true;

		return result;
	}

	/**
	 * Both this and isSaving treat EXPANDING as true, since an expand may end with a save.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		boolean result = false;

		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			result = true;

		return result;
	}

	static boolean isSaving(ContextWrapper context)
	{
		boolean result = false;

		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			result = true;

		return result;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

// Overidden methods

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (PM_ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(PM_EXTRA_FILENAME);
				// Default maximum age: one day
				long maxAge = intent.getLongExtra(PM_EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// An empty or missing filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked first, so a playlist read before CANCEL arrived is
					// discarded rather than published.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null)
					{
						Intent imLoaded = new Intent();

						imLoaded.setAction(PM_ACTION_LOADED);
						imLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so that receivers calling getCurrentPlaylist
						// already see the new playlist.
						setCurrentPlaylist(playlist);
						imLoaded.putExtra(PM_EXTRA_FILENAME, filename);
						sendBroadcast(imLoaded);
					} else // playlist == null
					{
						// With no cancellation, status carries the reason set by loadPlaylist,
						// such as STALE or NOT_FOUND, and it is sent along.
						Intent imNotLoaded = new Intent();

						imNotLoaded.setAction(PM_ACTION_NOT_LOADED);
						imNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						imNotLoaded.putExtra(PM_EXTRA_STATUS, status.name());
						imNotLoaded.putExtra(PM_EXTRA_FILENAME, filename);
						sendBroadcast(imNotLoaded);
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (PM_ACTION_EXPAND.equals(action))
			{
				// Expanding works on the playlist already held in currentPlaylist, so it needs one
				// stored by an earlier LOAD or by setCurrentPlaylist.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				String playlistId = null;

				if (playlist != null)
				{
					playlistId = playlist.id;
					int filesResId = intent.getIntExtra(PM_EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(PM_EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(PM_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(PM_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(PM_EXTRA_FILENAME);
					boolean saveAfterExpanding;

					// Saving is requested only through the boolean extra and is skipped when the
					// filename is empty.
					saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(PM_EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;

					if (!cancelled && playlist != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							// Kept in the field so onStartCommand() and onDestroy() can cancel it
							// while addTracks() runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							String[] allFiles = resources.getStringArray(filesResId);
							String[] allTitles = resources.getStringArray(titlesResId);
							String[] allDescriptions = resources.getStringArray(descriptionsResId);
							String[] allTrackTypes = resources.getStringArray(trackTypesResId);

							// The expanded playlist keeps the current playlist's id, title and
							// metadata; only the tracks come from the four arrays.
							expander.author = playlist.author;
							expander.copyright = playlist.copyright;
							expander.link = playlist.link;
							expander.description = playlist.description;
							expandedPlaylist = expander.addTracks
									(allFiles, allTitles, allDescriptions, allTrackTypes).build();
						}
					}

					// Cancellation before or during addTracks() takes precedence over any result.
					if (cancelled || expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						Intent imExpanded = new Intent();

						imExpanded.setAction(PM_ACTION_EXPANDED);
						imExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						imExpanded.putExtra(PM_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(imExpanded);
						// The save comes after the EXPANDED broadcast, so status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else // playlist == null
				{
					// With no current playlist, the error is reported with neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (PM_ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(PM_EXTRA_FILENAME);
				// A null current playlist or an empty filename ends as ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (PM_ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread as each intent arrives, even while onHandleIntent
		// is busy, so CANCEL takes effect here instead of waiting in the queue.
		if (intent != null && Audio67751_PlaylistManager.PM_ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}

		// The cancel intent is still passed to super, so it is queued and later reaches the empty
		// CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a loader that is reading, or writing outside
		// SAVING, is cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

// Non-Overidden methods

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;

		// A new loader for each load replaces the field, so CANCEL and onDestroy act on this read.
		loader = new Playlist.PlaylistLoader();

		try
		{
			long nowMillisecs = System.currentTimeMillis();

			loader.open(this, filename);
			// open may leave the loader failed or cancelled without throwing, so those states are
			// checked before the file's age.
			if (loader.isFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			else if (loader.isCancelled())
				; // nothing to read
			else
			{
				// Example: with maxAge 86400000 and a file written 90000000 ms ago, diff is
				// 90000000, which is above the limit, so the status is STALE and no playlist is
				// returned; a negative diff (a timestamp in the future) is also STALE.
				long diffMillisecs = nowMillisecs - loader.lastModifiedMillis;

				if (maxAgeMillisecs > 0
						&& (diffMillisecs > maxAgeMillisecs
						|| diffMillisecs < 0))
				{
					setStatus(PlaylistStatus.STALE);
				} else
				{
					result = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException e)
		{
			// A missing file gets its own status, distinct from other I/O errors.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = false;

		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets a CANCEL in onStartCommand reach this save too.
			loader = new Playlist.PlaylistLoader(playlist);
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent imSaved = new Intent();

				imSaved.setAction(PM_ACTION_SAVED);
				imSaved.addCategory(Intent.CATEGORY_DEFAULT);
				imSaved.putExtra(PM_EXTRA_FILENAME, filename);
				sendBroadcast(imSaved);
			} catch (IOException e)
			{
				e.printStackTrace();
				error = true;
			}
		} else
			error = true;

		// A missing playlist, an empty filename and an I/O failure all end here as ERROR_SAVING,
		// with the filename in the broadcast when known.
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Writes the field first so broadcastError sees the new value, then persists it with commit,
	 * which writes synchronously so that getStatus called straight afterwards returns it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PM_NAME, MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent imError = new Intent();

		imError.setAction(PM_ACTION_ERROR);
		imError.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, so this extra carries the reason, such as
		// CANCELLED_EXPANDING.
		imError.putExtra(PM_EXTRA_STATUS, status.name());
		if (filename != null)
			imError.putExtra(PM_EXTRA_FILENAME, filename);
		if (playlistId != null)
			imError.putExtra(PM_EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(imError);
	}
}
