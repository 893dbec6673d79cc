/*
 * Runs playlist work on the service's single worker thread. A load intent reads a saved playlist's
 * header, rejects it when it is too old, and otherwise reads the rest. An expand intent builds a
 * new playlist from four string-array resources on top of the current one, and a save intent
 * writes the current playlist to a file. Results go out as local broadcasts carrying the status
 * name, filename or playlist id. Status is kept both in a volatile field and in private shared
 * preferences, so other components can poll it through the static helpers, while the current
 * playlist lives in a static field shared with callers.
 */
package com.mivorio.dev683406.app1001962;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev683406.app1001962.Playlist.PlaylistExpander;
import com.mivorio.dev683406.app1001962.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio559883_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.mivorio.dev683406.app1001962.Audio559883.PlaylistManager.";
	
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String PREFS_NAME = "com.mivorio.dev683406.app1001962.Audio559883.PlaylistManager";
	
	/**
	 * Holds the value of the last setStatus call; error and not-loaded broadcasts send its name,
	 * and onDestroy checks it so that a save is not interrupted.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile PlaylistLoader loader;
	
	private LocalBroadcastManager broadcastManager;
	
	private volatile PlaylistExpander expander;
	
	/**
	 * Set from the main thread by a cancel intent and read by the worker in onHandleIntent;
	 * volatile so the worker sees the change.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives this service instance; successful load and expand replace it, and a
	 * save reads it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio559883_PlaylistManager() {
		super("Audio559883_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// interrupt loading
	    if(status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
	        loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }

		// interrupt expanding
	    if(expander != null && (expander.isStarted() || expander.isRunning())) {
	    	expander.cancel();
	    }
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int id) {
		
		if(intent != null) {
			String action = intent.getAction();
			// Cancel is acted on here because onStartCommand runs on the main thread as soon as
			// the intent arrives, while onHandleIntent would only see it after the queued work
			// ends; super still queues it, where its branch does nothing.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// interrupt loading
			    if(loader != null) {
			        loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }

				// interrupt expanding
			    if(expander != null) {
			    	expander.cancel();
			    }

				stopSelf();
			} 
		}

		return super.onStartCommand(intent, flags, id);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				// mark status as loading
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns the age check off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				Playlist playlist = null;
				if(filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Checked after loading too, so a load that finished after a cancel is still
				// reported as cancelled and does not become current; a cancelled expander left
				// from an earlier expand on this instance also counts.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// A null playlist means stale, not found or a read error, and the status set
					// in loadPlaylist goes out with the broadcast; it stays LOADING if the loader
					// reported failure or cancellation without an exception.
					if(playlist == null) {
						Intent newIntent = new Intent();
						newIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(newIntent);
						return;
					}
					
					if(playlist != null) {
						Intent newIntent = new Intent();
						newIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						newIntent.putExtra(EXTRA_FILENAME, filename);
						newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(newIntent);
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				// mark status as expanding
				setStatus(PlaylistStatus.EXPANDING);
				Playlist parent = currentPlaylist;
				if(parent == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String parentId = parent.id;
				
				// A missing extra gives id 0, for which getStringArray throws
				// Resources.NotFoundException; nothing here catches it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Needs both the flag and a non-empty filename; a null filename passes this test,
				// and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
				
				Playlist expanded = null;
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, parent.id);
					return;
				} else if (parent != null) {
					Resources resources = this.getResources();
					if(resources != null) {
						expander = new PlaylistExpander(parent.id, parent.name);
						if(expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// Metadata is copied from the parent so the expanded playlist keeps
							// the same description, image, author and link.
							expander.description = parent.description;
							expander.imageUrl = parent.imageUrl;
							expander.author = parent.author;
							expander.link = parent.link;
							
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel arriving during addTracks or build wins over a built result.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, parentId);
				} else if(expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
				    // AudioService is told before the broadcast and before any save.
				    AudioService.playlistExpanded(expanded);
					if(expanded != null) {
						Intent newIntent = new Intent();
						newIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						newIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(newIntent);
					}
					if(saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, parentId);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// mark status as saving
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever is current, whether it came from load, expand or
				// setCurrentPlaylist; if none is current, savePlaylist ends with ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns a playlist only when the header reads and its age is within the limit. Otherwise it
	 * returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with status unchanged when
	 * the loader reports cancellation or failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) { 
		Playlist playlist = null;
		// Stored in the field so onDestroy and a cancel intent can mark this read as cancelled.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the header read, so age is measured from when loading started.
				long now = System.currentTimeMillis();
				loader.readHeader(this, filename);
				if(loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				} else {
					long age = now - loader.timestampMillis;
					// a saved playlist older than maxAgeMillis is not used
					if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
						return playlist;
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Replaces the loader field with a writer for this playlist, so onDestroy and cancel then
	 * target the save. A bad argument or a failed write falls through to the ERROR_SAVING
	 * broadcast, and only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
				loader = new PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						Intent newIntent = new Intent();
						newIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(newIntent);
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus value) {
		status = value;
		// Every caller runs on the worker thread, so the synchronous commit does not block the
		// main thread, and readStatus sees the new value once it returns.
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString("STATUS", value.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * The status name is always sent, but filename and playlist id are added only when non-null,
	 * so receivers must treat them as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent newIntent = new Intent();
		newIntent.setAction(ACTION_BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			newIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(newIntent);		
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(Context ctx, String filename) {
		Intent ret = new Intent(ACTION_LOAD, null, ctx, Audio559883_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check, so this load accepts a saved playlist of
		// any age.
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status, so it also works from components outside this service; EXPANDING
	 * counts as loading.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus st = readStatus(ctx);
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus st = readStatus(ctx);
		// EXPANDING counts as saving too, since an expand with saveAfterExpanding ends in a save.
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
			// constant.
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

}
