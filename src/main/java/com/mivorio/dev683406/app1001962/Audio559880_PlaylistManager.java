/*
 * An IntentService that loads, expands and saves a single playlist on its worker thread. It
 * reports each outcome through local broadcasts and persists a status in shared preferences, so
 * that static helpers can query progress from other components. onHandleIntent dispatches on the
 * intent action. Load reads a header, checks its age, and then reads the playlist. Expand builds a
 * new playlist from the current one plus four string-array resources and can save it afterwards.
 * Save writes the current playlist. The static currentPlaylist carries results between intents.
 * Cancel requests arrive through onStartCommand on the main thread and set flags that the worker
 * checks.
 */
package com.mivorio.dev683406.app1001962;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev683406.app1001962.Playlist.PlaylistExpander;
import com.mivorio.dev683406.app1001962.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio559880_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.mivorio.dev683406.app1001962.Audio559880.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev683406.app1001962.Audio559880.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev683406.app1001962.Audio559880.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev683406.app1001962.Audio559880.PlaylistManager.action.SAVE";
	private static final String BROADCAST_ACTION_NOT_LOADED = "com.mivorio.dev683406.app1001962.Audio559880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_LOADED = "com.mivorio.dev683406.app1001962.Audio559880.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_EXPANDED = "com.mivorio.dev683406.app1001962.Audio559880.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_SAVED = "com.mivorio.dev683406.app1001962.Audio559880.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev683406.app1001962.Audio559880.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILE_NAME = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final long DEFAULT_MAX_AGE_MILLISECS = 0x5265c00L;
	/**
	 * Static, so it is shared by every instance in the process and outlives a stopped service;
	 * load and expand set it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcaster;

	public Audio559880_PlaylistManager() {
		super("Audio559880_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * commit writes before returning, so a later getStatus sees the new value; both the in-memory
	 * field and the stored name are updated.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev683406.app1001962.Audio559880.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws if the stored string is not
	 * a PlaylistStatus constant name.
	 */
	private static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev683406.app1001962.Audio559880.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading here as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, alongside SAVING.
	 */
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The status extra carries whatever status was set just before, which is how receivers tell
	 * apart load, expand, save and cancel failures.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILE_NAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is cancelled only when not saving, so a save in progress is not abandoned; the
	 * expander is cancelled regardless.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isReading() || playlistLoader.isWriting()) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isStarted() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILE_NAME);
			// When the extra is absent, the default constant is used; a value of 0 disables the
			// staleness check in loadPlaylist.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			// A null or empty filename ends with ERROR_LOADING before any loader is created.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Any cancel signal (the flag from onStartCommand, a cancelled loader or a
				// cancelled expander) overrides the result, even when a playlist was read.
				if (cancelRequested || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILE_NAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						return;
					} else {
						// The not-loaded broadcast carries the status that loadPlaylist left, such
						// as STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_ACTION_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILE_NAME, filename);
						broadcaster.sendBroadcast(broadcast);
						return;
					}
				}
			}
		}
		
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist != null) {
				String playlistId = playlist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILE_NAME);
				// Saving happens only when the flag is set and the filename is not empty; a null
				// filename passes this test but savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist newPlaylist = null;
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								// The four arrays are passed to addTracks together, so each index
								// describes one track.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.author = playlist.author;
								playlistExpander.link = playlist.link;
								newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
				}
				// Cancellation is checked after build, so an expansion cancelled mid-build reports
				// CANCELLED_EXPANDING even if newPlaylist was produced.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (newPlaylist != null) {
						// AudioService is told before the broadcast goes out. A following save
						// moves the status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, filename);
						return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
			} else {
				// With no current playlist, expansion fails at once and the error broadcast
				// carries no id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
		}
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Whatever playlist is current is saved; a null playlist or filename becomes
			// ERROR_SAVING inside savePlaylist.
			Playlist playlist = Audio559880_PlaylistManager.currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILE_NAME);
			savePlaylist(playlist, filename);
			return;
		}
		if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * This runs on the main thread as each intent arrives, so a cancel takes effect while the
	 * worker is still busy with an earlier intent. The cancel intent is still passed to super and
	 * queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null)
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null on every path except a successful read; the reason is left in the status field
	 * rather than returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is captured before the header is read, so the age is measured from the
				// start of the call.
				long now = System.currentTimeMillis();
				playlistLoader.readHeader(this, filename);
				// A cancelled or failed header read returns null without changing the status from
				// LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return playlist;
				}
				long age = now - playlistLoader.timestampMillis;
				// A timestamp in the future (negative age) also counts as stale. Example: with
				// maxAge 1000 and a timestamp 1500 ms old, the age of 1500 exceeds 1000, giving
				// STALE.
				if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.playlistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;

	}

	/**
	 * Success returns early after the SAVED broadcast; invalid input or an IOException falls
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_ACTION_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILE_NAME, filename);
					broadcaster.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Matches the start of the action and broadcast strings above, but not of the extra keys,
	 * which use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev683406.app1001962.Audio559880.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio559880_PlaylistManager.class);
		intent.putExtra(EXTRA_FILE_NAME, filename);
		// A max age of 0 disables the staleness check, so a saved playlist loads whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
}
