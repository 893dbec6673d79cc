/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and announces each outcome as a local broadcast. LOAD reads a playlist file, subject to an
 * age limit, and publishes it as the static current playlist. EXPAND builds a new playlist from
 * that current one plus string-array resources, then can save it. SAVE writes the current playlist
 * out. Progress is kept in a status written to private SharedPreferences, so the static
 * isLoading/isSaving/isExpanding checks work from any context. A CANCEL intent is caught in
 * onStartCommand, on the main thread, so it can stop a job already running.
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

public class Audio559882_PlaylistManager extends IntentService 
{
	protected static final String PACKAGE_NAME = "com.mivorio.dev683406.app1001962";
	protected static final String ID = "Audio559882";
	protected static final String LOAD_ACTION = PACKAGE_NAME + "." + ID + ".PlaylistManager.action.LOAD";
	
	/**
	 * Each broadcast action begins with the same text as ACTION_PREFIX, so receivers can match on
	 * getActionPrefix().
	 */
	protected static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev683406.app1001962.Audio559882.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev683406.app1001962.Audio559882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev683406.app1001962.Audio559882.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev683406.app1001962.Audio559882.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = "com.mivorio.dev683406.app1001962.Audio559882.PlaylistManager.broadcast.ERROR";
	
	protected static final String ACTION_PREFIX = PACKAGE_NAME + "." + ID + ".PlaylistManager.";
	/**
	 * Name of the preferences file whose "STATUS" key holds the last PlaylistStatus name.
	 */
	protected static final String SHARED_PREFS = PACKAGE_NAME + "." + ID + ".PlaylistManager";

	protected static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	protected static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	protected static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";

    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; LOAD and EXPAND check it before or after their work.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it is shared by every instance of the service; LOAD and EXPAND replace it on
	 * success, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;
	
	public static final String PLAYLIST_EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = PLAYLIST_EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = PLAYLIST_EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PLAYLIST_EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = PLAYLIST_EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = PLAYLIST_EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
    public Audio559882_PlaylistManager() 
    {
        super("Audio559882_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, whereas an intent without this extra
     * falls back to one day.
     */
    static Intent buildLoadIntent(Context context, String playlistFilename) 
    {
		Intent result = new Intent(LOAD_ACTION, null, context, Audio559882_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, playlistFilename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
    
    /**
     * Returns null and leaves an error status when the playlist is stale, missing or unreadable;
     * if the loader is cancelled or fails after the header, it returns null without touching the
     * status, so LOADING remains.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
    {
		Playlist result = null;
		PlaylistStatus error = null;
		this.loader = new PlaylistLoader();
		if(this.loader != null) {
			try {
				// Read before the header so the time spent reading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				this.loader.readHeader(this, filename);
				if((!this.loader.isCancelled()) && (!this.loader.hasFailed())) { // Load wasn't cancelled or aborted
					long fileAge = now - this.loader.timestampMillis;
					// Example: with a max age of 86400000 and a header timestamp 90000000 ms
					// before now, fileAge exceeds the limit and the result is STALE; a timestamp
					// in the future gives a negative age, which is also STALE unless the limit is
					// 0 or less.
					if((maxAgeMillisecs <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMillisecs))) {
						result = this.loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(result);
					} else {
						// The playlist file is older than the allowed maximum age
						error = PlaylistStatus.STALE;
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				error = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				error = PlaylistStatus.ERROR_LOADING;
			}
		}
		
		if(error != null) {
			setStatus(error);
		}
		return result;
	}	  
	
    public static String getActionPrefix() 
    {
		return ACTION_PREFIX;
	}
    
    static void setCurrentPlaylist(Playlist playlist) 
    {
		currentPlaylist = playlist;
	}
    
    /**
     * Replaces the loader field with a writing loader, so onDestroy and CANCEL act on the save; a
     * null playlist or a null or empty filename skips writing and ends in ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
		Boolean ok = false;
		if((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					ok = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if(ok) {
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
	    	i.setAction(BROADCAST_PLAYLIST_SAVED);
	    	i.addCategory(Intent.CATEGORY_DEFAULT);
	    	i.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(i);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

    /**
     * Uses commit rather than apply, so the status is stored before the call returns; the
     * in-memory copy is what broadcastError and the NOT_LOADED broadcast report.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}
    
    /**
     * The intent carries the current status, so callers set the failure status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId)
    {
    	Intent i = new Intent();
    	i.setAction(BROADCAST_ERROR);
    	i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
    }
    
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
    {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and also as saving below, because an expansion may end by
	 * saving.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	
	/**
	 * UNKNOWN when the key is absent; a stored string that names no PlaylistStatus constant makes
	 * Enum.valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus getStatus(ContextWrapper cw) 
    {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if((prefs != null) && prefs.contains("STATUS")) {
			result = Enum.valueOf(PlaylistStatus.class, prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
        // Every broadcast in this class goes through this manager, which is ready before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While a save is in progress the loader is left running, so the file write is not cut
		// short; in any other state an active read or write is marked cancelled.
		if(status != PlaylistStatus.SAVING) {
			if((loader != null) && (loader.isReading() || loader.isWriting())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if((expander != null) && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename fails at once with ERROR_LOADING, without calling the
				// loader.
				if((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation by any of the three routes wins over the load result, so a
					// loaded playlist is not made current and CANCELLED_LOADING is reported
					// instead.
					if(!this.cancelled && ((this.loader == null) || (!this.loader.isCancelled()))
							&& ((this.expander == null) || (!this.expander.isCancelled()))) {
						if(playlist != null) {
							if(playlist != null) {
					        	Intent i = new Intent();
					        	i.setAction(BROADCAST_PLAYLIST_LOADED);
					        	i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
						} else {
				        	// The status sent here is whatever loadPlaylist left: STALE,
				        	// NOT_FOUND, ERROR_LOADING, or still LOADING if the loader failed
				        	// without throwing.
				        	Intent i = new Intent();
				        	i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        	i.addCategory(Intent.CATEGORY_DEFAULT);
				        	i.putExtra(EXTRA_STATUS, status.name());
				        	i.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist inputPlaylist = currentPlaylist;
				Playlist resultPlaylist = null;
				if(inputPlaylist != null) {
					String existingPlaylistId = inputPlaylist.id;
					// First create a fresh, empty playlist with the same attributes as the master playlist
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// An empty filename turns off the save; a null filename is not caught here,
					// and savePlaylist then reports ERROR_SAVING.
					if("".equals(filename)) {
						saveAfterExpanding = false;
					}
					if(this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, inputPlaylist.id);
						return;
					} else if(inputPlaylist != null) {
						final Resources res = getResources();
						if(res != null) {
							// The new playlist keeps the master's id and name, and the master's
							// other attributes are copied onto it next.
							this.expander = new PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
							if(this.expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Assign attributes to the expanded playlist
								this.expander.description = inputPlaylist.description;
								this.expander.link = inputPlaylist.link;
								this.expander.author = inputPlaylist.author;
								this.expander.imageUrl = inputPlaylist.imageUrl;
								// Expand the master playlist to a new playlist instance
								resultPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after the build, because a CANCEL arriving during addTracks only
					// marks the expander as cancelled.
					if((this.expander != null) && this.expander.isCancelled()) {
						// Abort requested
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, existingPlaylistId);
					} else if(resultPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before currentPlaylist is replaced
						// by it.
						AudioService.playlistExpanded(resultPlaylist);
						if(resultPlaylist != null) {
				        	Intent i = new Intent();
				        	i.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        	i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = resultPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						// Status then passes from EXPANDED to SAVING, and ends as SAVED or
						// ERROR_SAVING, with a broadcast of its own.
						if(saveAfterExpanding) {
							this.savePlaylist(resultPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, existingPlaylistId);
					}
				} else {
					// Without a current playlist there is no id to report, so the error broadcast
					// has neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if(SAVE_ACTION.equals(action)) {
				// Saves the static current playlist; if nothing has been loaded or expanded,
				// savePlaylist receives null and reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(currentPlaylist, filename);
			} else if(CANCEL_ACTION.equals(action)) {				
				// Cancellation is handled in onStartCommand.
			}
		}

	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches a job the worker is
	 * already running; the CANCEL intent is still passed on and later reaches onHandleIntent,
	 * where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
    {
		if(intent != null) {
			final String action = intent.getAction();
			if(CANCEL_ACTION.equals(action)) {
				this.cancelled = true;
				if(this.loader != null) {
					// Setting the loader's state directly makes its isCancelled report true, which
					// the LOAD branch checks after loadPlaylist returns.
					this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if(this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service runs onDestroy, which cancels an active loader or expander
				// again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
