package fr.allarel.prophetes1;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists. (API outline; the playback itself is being written.)
 */
public class AudioService extends Service {
	enum PlaybackState { Preparing, Stopped, Playing, Paused }

	/** The index a screen hands over with its playlist; the screens set it to 0. */
	public int startIndex;

	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	PlaybackState getState() { return state; }

	Playlist getPlaylist() { return playlist; }

	void setPlaylist(Playlist playlist) { this.playlist = playlist; }

	void setAutoPlay(boolean autoPlay) { }

	int getPosition() { return -1; }

	int getDuration() { return -1; }

	boolean isPlaying() { return state == PlaybackState.Playing; }

	boolean isPaused() { return state == PlaybackState.Paused; }

	boolean isStopped() { return state == PlaybackState.Stopped; }

	boolean isStreaming() { return false; }

	boolean hasTrack() { return false; }

	AudioItem getCurrentItem() { return null; }

	String getNowPlayingText() { return getString(R.string.no_track); }

	void setRepeatMode(Playlist.RepeatMode repeatMode) { }

	Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }

	Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }

	void seekTo(int millis) { }

	String getPlayAction() { return "fr.allarel.prophetes1.audio.action.PLAY"; }

	String getPauseAction() { return "fr.allarel.prophetes1.audio.action.PAUSE"; }

	String getStopAction() { return "fr.allarel.prophetes1.audio.action.STOP"; }

	String getPreviousAction() { return "fr.allarel.prophetes1.audio.action.PREVIOUS"; }

	String getNextAction() { return "fr.allarel.prophetes1.audio.action.NEXT"; }
}
