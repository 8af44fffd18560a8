package fr.allarel.prophetes1;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the screens' playlists through MediaPlayer: a track is an app asset in the playlist's
 * folder, or a remote file or live stream played from its URL. The screens bind it to read its
 * state, hand it their playlist, start it with its play, pause, stop, previous and next actions,
 * and follow it through its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	enum PlaybackState { Preparing, Stopped, Playing, Paused }

	private static final String BROADCAST = "fr.allarel.prophetes1.broadcast.";
	private static final String EXTRA = "fr.allarel.prophetes1.extra.";

	/**
	 * The track that a play request without a track index, or auto-play, starts from; the screens
	 * set it to 0 when they hand their playlist over.
	 */
	public int startIndex;

	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private MediaPlayer player;
	/** The track in the player, from the start of its preparation until playback stops. */
	private AudioItem current;
	/** The player holds a prepared track: it has a position and a duration. */
	private boolean prepared;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	/**
	 * Play with TRACK_INDEX plays that track of the playlist, unless it is the paused track, which
	 * resumes; play without one resumes the paused track, or else starts at startIndex.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			if (isPaused() && (index == -1 || (playlist != null && AudioItem.areSame(current, playlist.itemAt(index))))) {
				resume();
			} else {
				play(index == -1 ? startIndex : index);
			}
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action) && playlist != null) {
			playlist.previous();
			play(playlist.currentIndex());
		} else if (getNextAction().equals(action) && playlist != null && playlist.advance(Playlist.AdvanceSource.MANUAL)) {
			play(playlist.currentIndex());
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	/** Loads the track at index into a new player and prepares it; it starts once prepared. */
	private void play(int index) {
		AudioItem item = playlist != null ? playlist.itemAt(index) : null;
		if (item == null) {
			return;
		}
		release();
		playlist.setCurrentIndex(index);
		current = item;
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
		setState(PlaybackState.Preparing);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor asset = getAssets().openFd(playlist.folder + "/" + item.uri);
				player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				asset.close();
			} else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		} catch (IOException e) {
			fail();
		}
	}

	/** A track paused while it was still preparing stays paused once prepared. */
	private void pause() {
		if (isPlaying()) {
			player.pause();
			setState(PlaybackState.Paused);
		} else if (state == PlaybackState.Preparing) {
			setState(PlaybackState.Paused);
		}
	}

	private void resume() {
		if (prepared) {
			player.start();
			setState(PlaybackState.Playing);
		} else {
			setState(PlaybackState.Preparing);
		}
	}

	private void stop() {
		release();
		current = null;
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	/** Stops, then reports the track that could not be played; the screens show the message as the title. */
	private void fail() {
		String message = getString(R.string.unable_to_play, current.title);
		stop();
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		if (state == PlaybackState.Preparing) {
			mediaPlayer.start();
			setState(PlaybackState.Playing);
		}
	}

	/** The playlist's repeat mode picks the next track; past the end of the list playback stops. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist != null && playlist.advance(Playlist.AdvanceSource.COMPLETION)) {
			play(playlist.currentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		return true;
	}

	/** The playlist shares the state, so the screens' rows show it. */
	private void setState(PlaybackState state) {
		this.state = state;
		if (playlist != null) {
			playlist.playbackState = state;
		}
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
				.putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal()));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	PlaybackState getState() { return state; }

	Playlist getPlaylist() { return playlist; }

	/** The list is only handed over: the track in the player plays on. */
	void setPlaylist(Playlist playlist) { this.playlist = playlist; }

	/** Auto-play starts the list just handed over at startIndex; the screens pass false and start it themselves. */
	void setAutoPlay(boolean autoPlay) {
		if (autoPlay) {
			play(startIndex);
		}
	}

	int getPosition() { return prepared ? player.getCurrentPosition() : -1; }

	int getDuration() { return prepared ? player.getDuration() : -1; }

	boolean isPlaying() { return state == PlaybackState.Playing; }

	boolean isPaused() { return state == PlaybackState.Paused; }

	boolean isStopped() { return state == PlaybackState.Stopped; }

	/** The track comes over the network: a remote file or a live stream. */
	boolean isStreaming() { return current != null && !current.isAsset(); }

	boolean hasTrack() { return prepared; }

	AudioItem getCurrentItem() { return current; }

	String getNowPlayingText() { return current != null ? current.title : getString(R.string.no_track); }

	/** The mode is the playlist's, which picks the track that follows at the end of each. */
	void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }

	Playlist.ShuffleMode getShuffleMode() { return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }

	/** Seeks in the loaded track and reports the new position. */
	void seekTo(int millis) {
		if (prepared) {
			player.seekTo(millis);
			broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
		}
	}

	String getPlayAction() { return "fr.allarel.prophetes1.audio.action.PLAY"; }

	String getPauseAction() { return "fr.allarel.prophetes1.audio.action.PAUSE"; }

	String getStopAction() { return "fr.allarel.prophetes1.audio.action.STOP"; }

	String getPreviousAction() { return "fr.allarel.prophetes1.audio.action.PREVIOUS"; }

	String getNextAction() { return "fr.allarel.prophetes1.audio.action.NEXT"; }
}
