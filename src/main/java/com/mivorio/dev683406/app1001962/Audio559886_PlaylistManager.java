/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are handled at once in onStartCommand. Progress is stored as a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static isLoading,
 * isExpanding and isSaving checks work without a service instance. A loaded or expanded playlist
 * becomes the static current playlist, which later expand and save requests work on, so a load has
 * to succeed first. Results go out as local broadcasts carrying the filename, playlist id or
 * status.
 */
package com.mivorio.dev683406.app1001962;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio559886_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance and is shared with every caller in the process;
	 * load and expand replace it, expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster = null;
	/**
	 * Volatile because onStartCommand and onDestroy cancel these from the main thread while
	 * onHandleIntent runs them on the worker thread; loader is reused for saving too.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set it is not cleared in this class, so later load and expand requests on this instance
	 * end as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static final String ACTION_LOAD = "com.mivorio.dev683406.app1001962.Audio559886.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev683406.app1001962.Audio559886.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev683406.app1001962.Audio559886.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev683406.app1001962.Audio559886.PlaylistManager.action.CANCEL";

	static final String EXTRA_FILENAME = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev683406.app1001962.Audio559886.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev683406.app1001962.Audio559886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev683406.app1001962.Audio559886.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev683406.app1001962.Audio559886.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev683406.app1001962.Audio559886.PlaylistManager.broadcast.ERROR";

	private static final String sharedPrefs = "com.mivorio.dev683406.app1001962.Audio559886.PlaylistManager";

	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Shared start of every ACTION_ and BROADCAST_ string; the EXTRA_ keys do not begin with it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev683406.app1001962.Audio559886.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand may be followed
	 * by a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns UNKNOWN when nothing was stored yet; the stored string is a constant name written by
	 * setStatus, which valueOf maps back.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(sharedPrefs, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return (status);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio559886_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 means loadPlaylist never treats the file as stale.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return (intent);
	}

	public Audio559886_PlaylistManager() {
		super("Audio559886_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && (filename.equals("") == false)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel that arrives during the load wins over any playlist read, which is
					// then discarded.
					if ((cancelled) || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the header read failed without
						// throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers can fetch it with
						// getCurrentPlaylist.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// With no current playlist this ends in ERROR_EXPANDING with no filename or id.
				Playlist origPlaylist = getCurrentPlaylist();
				if (origPlaylist != null) {
					// Kept so error broadcasts name the original playlist even after it is
					// replaced.
					String currentPlaylistId = origPlaylist.id;
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename blocks saving; a null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							("".equals(filename) == false)
									&&
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
											false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					}
					else if (origPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copied so the expanded playlist keeps the original index, repeat
								// mode, order and position.
								expander.currentIndex = origPlaylist.currentIndex;
								expander.repeatMode = origPlaylist.repeatMode;
								expander.playOrder = origPlaylist.playOrder;
								expander.position = origPlaylist.position;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after building because onStartCommand may cancel the expander while
					// addTracks runs.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the expanded playlist, before the current playlist is
						// replaced below.
						AudioService.playlistExpanded(playlist);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Runs on this worker thread after the EXPANDED broadcast and sets its own
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Reads the header first so a stale file is rejected before its tracks are read. Example: a
	 * limit of 86400000 and a timestamp 25 hours old give an age of 90000000, above the limit, so
	 * STALE is set and null returned; a future timestamp gives a negative age and is stale too. On
	 * success the status is FRESH and AudioService gets the playlist before the caller broadcasts
	 * it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in the field so a cancel from onStartCommand or onDestroy can reach it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.readHeader(this, filename);
				if ((loader.isCancelled() == false)
						&& (loader.hasFailed() == false)) {
					final long age = now - loader.timestampMillis;
					// a maximum age of zero or less never makes the saved playlist stale
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
						return (null);
					}
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.playlistLoaded(playlist);
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (playlist);
	}

	/**
	 * Only a successful save returns early with SAVED and a broadcast; a null playlist, a null or
	 * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (filename.equals("") == false)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				}
				catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a getStatus call right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(sharedPrefs, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers set the status first; filename and id extras are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy() {
		// A running read or write is cancelled unless the status is SAVING, in which case the
		// loader is not touched.
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null)
				&& ((loader.isReading() == true)
						|| (loader.isWriting() == true))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if ((expander.isStarted() == true) || (expander.isRunning() == true)) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
}
