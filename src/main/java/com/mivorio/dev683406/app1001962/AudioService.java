package com.mivorio.dev683406.app1001962;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a section screen hands it through MediaPlayer: an asset track from the app's
 * assets, a remote or live track from its URL, or a downloaded one from the download cache.
 * Started with the actions below, bound through a ServiceBinder, and reporting to the screens
 * through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String TAG = "AudioService";
	private static final String ACTION = "com.mivorio.dev683406.app1001962.audio.action.";
	private static final String BROADCAST = "com.mivorio.dev683406.app1001962.broadcast.";
	private static final String EXTRA = "com.mivorio.dev683406.app1001962.extra.";

	/** The running service, told by the playlist services when a list is loaded or expanded. */
	private static AudioService instance;

	/** Errors since a screen last handed over a list. */
	public int errorCount;

	private LocalBroadcastManager broadcaster;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MediaPlayer player;
	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean prepared;
	private boolean autoPlay;
	private String pendingPlaylistId;
	private int pendingIndex = -1;
	/** The track the player was last given, and whether it streams it from its URL. */
	private AudioItem playerItem;
	private boolean streaming;
	private String nowPlayingText = "";

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				broadcastPosition();
				handler.postDelayed(this, 1000);
			}
		}
	};

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	/** The running service, or null: a track list asks it which track it holds. */
	static AudioService getInstance() {
		return instance;
	}

	/** A playlist service loaded a list: one that a play request waits for is played. */
	public static void playlistLoaded(Playlist playlist) {
		if (instance != null)
			instance.playlistArrived(playlist);
	}

	/** A playlist service expanded a list: one that a play request waits for is played. */
	public static void playlistExpanded(Playlist playlist) {
		if (instance != null)
			instance.playlistArrived(playlist);
	}

	private void playlistArrived(final Playlist arrived) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (autoPlay && arrived != null && arrived.size() > 0 && arrived.id != null &&
						arrived.id.equals(pendingPlaylistId)) {
					setPlaylist(arrived);
					play(pendingIndex);
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();

		if (getPlayAction().equals(action)) {
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");

			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// The list is not here: its playlist service loads it and playlistLoaded plays it.
				autoPlay = true;
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				String title = intent.getStringExtra(EXTRA + "TITLE");
				if (title != null)
					setNowPlayingText(title);
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					Log.w(TAG, "Unable to load playlist " + playlistId, e);
				}
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.next(Playlist.ChangeReason.MANUAL) >= 0)
				play(playlist.getCurrentIndex());
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous() >= 0)
				play(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	/** Plays the track at index, or resumes it when it is the paused track; -1 plays the current. */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		if (!playlist.isValidIndex(index))
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;

		if (state == PlaybackState.Paused && prepared && AudioItem.areSame(playlist.getItem(index), playerItem)) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}

		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		releasePlayer();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		playerItem = item;
		streaming = false;
		try {
			if (item.isAsset()) {
				String folder = playlist.audioFolder;
				AssetFileDescriptor fd = getAssets().openFd(folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				// A track the download cache holds plays from its file.
				File cached = new File(AudioCacheMap.EMPTY.createCachePath(item.uri));
				streaming = item.source.isLive() || !cached.exists();
				player.setDataSource(streaming ? item.uri : cached.getPath());
			}
			setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
			broadcaster.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "Unable to play " + item.uri, e);
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		if (playlist != null)
			playlist.position = 0;
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		if (playlist != null && playlist.position > 0)
			mediaPlayer.seekTo(playlist.position);
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist != null && playlist.next(Playlist.ChangeReason.COMPLETED) >= 0)
			play(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		errorCount++;
		releasePlayer();
		setState(PlaybackState.Stopped);
		AudioItem item = getCurrentItem();
		broadcastError(getString(R.string.error_unable_to_play, item != null ? item.title : ""));
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
		broadcaster.sendBroadcast(intent);

		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing)
			handler.postDelayed(positionUpdater, 1000);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPosition() {
		Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
		intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcaster.sendBroadcast(intent);
	}

	public void seekTo(int position) {
		if (playlist != null)
			playlist.position = position;
		if (prepared) {
			player.seekTo(position);
			broadcastPosition();
		}
	}

	public void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
		if (newPlaylist != null)
			newPlaylist.playerState = state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Whether a list that a play request waits for is played when its playlist service has it. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.PlayOrder getPlayOrder() {
		return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPrepared() {
		return prepared;
	}

	/** Playing a remote or live track from its URL, not from the download cache's file. */
	public boolean isStreaming() {
		return isPlaying() && streaming;
	}

	/** In milliseconds, or -1 before the track is prepared. */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}
}
