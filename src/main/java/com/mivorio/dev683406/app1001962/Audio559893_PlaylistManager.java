/*
 * Loads, expands and saves a playlist on the service's worker thread, and reports each outcome
 * through local broadcasts. onHandleIntent picks a branch by action: LOAD reads a file header,
 * checks its age and then reads the playlist; EXPAND rebuilds the current playlist with tracks
 * from string-array resources and can save it afterwards; SAVE writes the current playlist.
 * Progress is kept both in the status field and in shared preferences under "STATUS", so the
 * static isLoading, isExpanding and isSaving helpers can read it without a service instance.
 * CANCEL is handled in onStartCommand, which flags cancellation and cancels the loader and
 * expander in use.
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

public class Audio559893_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.mivorio.dev683406.app1001962.Audio559893.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev683406.app1001962.Audio559893.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev683406.app1001962.Audio559893.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev683406.app1001962.Audio559893.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev683406.app1001962.Audio559893.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev683406.app1001962.Audio559893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev683406.app1001962.Audio559893.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev683406.app1001962.Audio559893.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * broadcastError sends this action for load, save and expand failures alike, while a load that
	 * simply yields no playlist sends PLAYLIST_NOT_LOADED instead.
	 */
	private static final String BROADCAST_PLAYLIST_EXPAND_ERROR = "com.mivorio.dev683406.app1001962.Audio559893.PlaylistManager.broadcast.ERROR";
	/**
	 * Name of the preferences file; the status is stored in it under the key "STATUS".
	 */
	private static final String SHARED_PREFS_KEY = "com.mivorio.dev683406.app1001962.Audio559893.PlaylistManager";

	/**
	 * Filename, playlist id and status extras are also put on outgoing broadcasts; these keys use
	 * a shorter prefix than the actions, so getActionPrefix does not match them.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.STATUS";

	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand and onDestroy read or set them on the main
	 * thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Nothing in this class resets this flag, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled = false;

	public Audio559893_PlaylistManager()
	{
		super("Audio559893_PlaylistManager");
	}

	/**
	 * Common prefix of every ACTION_ and BROADCAST_ constant, for callers that match on it.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev683406.app1001962.Audio559893.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Counts EXPANDING as loading too; isSaving below also counts it, because an expansion can end
	 * in a save.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		boolean isLoading = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			isLoading = true;
		}

		return isLoading;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		boolean isExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING)
		{
			isExpanding = true;
		}

		return isExpanding;
	}

	static boolean isSaving(final ContextWrapper contextWrapper)
	{
		boolean isSaving = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			isSaving = true;
		}

		return isSaving;
	}

	/**
	 * Returns UNKNOWN when no status was stored; a stored string that is not a PlaylistStatus name
	 * makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}

		return status;
	}

	/**
	 * commit writes synchronously, so the persisted status is updated before the next step runs;
	 * the worker thread absorbs the wait.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * A max age of 0 turns off the staleness check in load, whereas an intent without this extra
	 * falls back to one day.
	 */
	static Intent createLoadIntent(final Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio559893_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);

		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread, so it can reach a loader or expander while onHandleIntent
		// is busy with another intent; the cancel intent is still passed to super and becomes a
		// no-op in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone here, so a write in progress is not cancelled when
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isStarted() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

				if (filename != null && !"".equals(filename))
				{
					// load sets the status itself: FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
					// leaves LOADING when the header read failed or was cancelled.
					Playlist playlist = load(filename, maxAge);

					// A cancel from onStartCommand, or a cancelled loader or held expander, is
					// reported as CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Reached for a stale, missing or unreadable file; for example, a failed
						// header leaves status LOADING, and that name goes out in EXTRA_STATUS.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// A missing or empty filename fails before any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist originalPlaylist = getCurrentPlaylist();
				if (originalPlaylist != null)
				{
					final String currentPlaylistId = originalPlaylist.id;

					// Each of these extras must name a string-array resource, since a missing one
					// becomes id 0, which getStringArray rejects with Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check here, so with the flag set, save
					// later rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;

					// Checked before the build, so a cancel that arrived earlier skips reading
					// resources.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else if (originalPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							String[] audioFiles;
							String[] audioTitles;
							String[] description;
							String[] trackTypes;

							// Stored in the field so onStartCommand and onDestroy can cancel the
							// build.
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							if (expander != null)
							{
								audioFiles = resources.getStringArray(filesResId);
								audioTitles = resources.getStringArray(titlesResId);
								description = resources.getStringArray(descrsResId);
								trackTypes = resources.getStringArray(trackTypesResId);

								// Copies playback state so the expanded playlist keeps the same
								// track, repeat mode, order and position.
								expander.currentIndex = originalPlaylist.currentIndex;
								expander.repeatMode = originalPlaylist.repeatMode;
								expander.playOrder = originalPlaylist.playOrder;
								expander.position = originalPlaylist.position;

								playlist = expander
										.addTracks(audioFiles, audioTitles, description, trackTypes)
										.build();
							}
						}
					}

					// Catches a cancel that reached the expander during addTracks or build.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the new playlist before the broadcast goes out and
						// before currentPlaylist is replaced.
						AudioService.playlistExpanded(playlist);
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// save moves the status on from EXPANDED to SAVING, then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding)
						{
							save(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else
				{
					// Without a current playlist there is nothing to expand, so no playlist id can
					// be sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// A null current playlist or a missing filename leads save to ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				save(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns a playlist only when the header reads without failure or cancel and is fresh.
	 * Example: maxAge 86400000 and a header two hours old gives age 7200000, so the playlist is
	 * read; a timestamp in the future gives a negative age and STALE, unless maxAge is 0 or below.
	 */
	private Playlist load(final String filename, long maxAge)
	{
		Playlist playlist = null;

		// Replaces the field so a cancel from onStartCommand reaches the loader in use.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();

				loader.readHeader(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					// Do nothing !!!
				}
				else
				{
					// The playlist file has loaded but it might be stale
					long age = now - loader.timestampMillis;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException exc)
			{
				// Caught before IOException, its superclass, so a missing file gets its own
				// status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exc)
			{
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void save(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy, seeing status SAVING, does not cancel the write.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException exc)
				{
					exc.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current status, which lets receivers tell a cancel from an error;
	 * filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPAND_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
