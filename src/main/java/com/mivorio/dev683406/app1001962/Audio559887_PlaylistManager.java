/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads the header first and stops if the
 * playlist is too old. Otherwise it reads the full playlist and stores it as the process-wide
 * current playlist. An expand builds a new playlist from the current one plus string-array
 * resources, and can then save it. Each step records its status in a field and in private shared
 * preferences, so the static isLoading, isSaving and isExpanding queries work without a service
 * instance. A cancel intent is acted on in onStartCommand, before queueing, by flagging the
 * running loader or expander.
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

public class Audio559887_PlaylistManager extends IntentService {
	/**
	 * Prefix shared by the action and broadcast names; the extra keys are built from a different
	 * literal without it.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev683406.app1001962.Audio559887.PlaylistManager.";
	}
	
	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread, and both sides read and write them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so the playlist outlives a service instance that stops between intents; it is
	 * replaced after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	static final String EXTRA_FILENAME = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.PLAYLIST_ID";
	
	static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	static void setCurrentPlaylist(Playlist current) {
		currentPlaylist = current;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}	

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, whereas a load intent without this
	 * extra gets the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audio559887_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return result;
	}

	// The status is also persisted so that other components can query it
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// This preferences file name must match the one in readStatus, or the static status
		// queries would see nothing.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev683406.app1001962.Audio559887.PlaylistManager", MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString("STATUS", status.name());
		// commit writes synchronously, so a status query made right after this call sees the new
		// value.
		editor.commit();	
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = 
			context.getSharedPreferences("com.mivorio.dev683406.app1001962.Audio559887.PlaylistManager", MODE_PRIVATE);
		if (prefs == null)
			return result;
		if (prefs.contains("STATUS"))
			result = Enum.valueOf(PlaylistStatus.class, prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a write in progress is not marked cancelled;
		// otherwise a loader still reading or writing is flagged cancelled.
		if (status != PlaylistStatus.SAVING && loader != null	&& (loader.isReading() || loader.isWriting()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isStarted()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Returns null unless the full read succeeds. Status is then STALE, NOT_FOUND or
	 * ERROR_LOADING, or stays LOADING when the header read was cancelled or failed.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;
		try {
			long currentTimeMillis = System.currentTimeMillis();
			loader.readHeader(this, filename);
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;
			// Example: with a one-day limit of 86,400,000 ms, a header stamped 90,000,000 ms
			// before now is stale. A negative age, meaning a timestamp in the future, is treated
			// as stale too.
			final long ageMillis = currentTimeMillis - loader.timestampMillis;
			if (maxAgeMillis > 0	&& (ageMillis < 0 || ageMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the new playlist before any broadcast goes out.
			AudioService.playlistLoaded(playlist);
			
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return playlist;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return playlist;
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
	        setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 24*60*60000 is 86,400,000 ms, one day, used only when the intent carries no max-age
			// extra.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60000);
			
			if (filename == null || "".equals(filename)) {
	            setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// A result is broadcast only if no cancel arrived through the flag, the loader or the
			// expander; otherwise the load is reported as a CANCELLED_LOADING error.
			if ((!cancelled) && (loader == null  || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
				if (playlist != null) {
					if (playlist != null) {
						final Intent bcast = new Intent();
			        	bcast.setAction(ACTION_PLAYLIST_LOADED);
			            bcast.addCategory(Intent.CATEGORY_DEFAULT);
			            setCurrentPlaylist(playlist);
			            bcast.putExtra(EXTRA_FILENAME, filename);
			        	bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);			        	 
					    broadcastManager.sendBroadcast(bcast);
					}
				}
				else {
			        final Intent bcast = new Intent();
		        	bcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
		            bcast.addCategory(Intent.CATEGORY_DEFAULT);
		            // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
		            // ERROR_LOADING, or still LOADING if the header read stopped.
		            bcast.putExtra(EXTRA_STATUS, status.name());		            
		            bcast.putExtra(EXTRA_FILENAME, filename);		            
				    broadcastManager.sendBroadcast(bcast);
				}
				return;
			}
            setStatus(PlaylistStatus.CANCELLED_LOADING);
		    broadcastError(filename, null);
			return;
		}

		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion always starts from the current playlist; with none, the request ends as
			// ERROR_EXPANDING with no playlist id.
			Playlist playlist = getCurrentPlaylist();
			String playlist_id = null;
			Playlist expandedPlaylist = null;
			if (playlist != null) {
				playlist_id = playlist.id;
				int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titles_res_id = intent
						.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptions_res_id = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int track_types_res_id = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean savePlaylist = false;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so savePlaylist may still run and then report
				// ERROR_SAVING.
				if (!"".equals(filename))
					savePlaylist = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

				// A cancel that arrived before this point skips building entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id,
								playlist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(files_res_id);
							String[] titles = resources.getStringArray(titles_res_id);
							String[] descriptions = resources.getStringArray(descriptions_res_id);
							String[] trackTypes = resources.getStringArray(track_types_res_id);
							// Copying playback state lets the expanded playlist keep the position,
							// repeat mode, play order and image of the current one.
							expander.currentIndex = playlist.currentIndex;
							expander.repeatMode = playlist.repeatMode;
							expander.playOrder = playlist.playOrder;
							expander.imageUrl = playlist.imageUrl;
							expandedPlaylist = expander.addTracks(files, titles,	descriptions, trackTypes).build();
						}
                    }
				}
				// A cancel from onStartCommand during addTracks ends up here and is reported
				// instead of the result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.playlistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
	                	final Intent bcast = new Intent();
			        	bcast.setAction(ACTION_PLAYLIST_EXPANDED);
			        	bcast.addCategory(Intent.CATEGORY_DEFAULT);
			        	// The current playlist is replaced before sending, so receivers calling
			        	// getCurrentPlaylist get the expanded one.
			        	setCurrentPlaylist(expandedPlaylist);
			        	bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					    broadcastManager.sendBroadcast(bcast);
					}
					// Saving comes after the EXPANDED broadcast, so listeners see that first and
					// then SAVED or an error.
					if (savePlaylist) {
						savePlaylist(expandedPlaylist, filename);
					}
					return;
				}
			}
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlist_id);
			return;
		}
		
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current at this moment; savePlaylist reports an error if
			// there is none.
			savePlaylist(getCurrentPlaylist(), filename);
			return;
		}
		
		if (ACTION_CANCEL.equals(action)) {
	        // cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the job that is running now instead of waiting behind it. The cancel intent is still
		// passed to super and queued, where onHandleIntent does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) 
	{
		// A missing playlist, a null filename or an empty filename all end as an ERROR_SAVING
		// broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The field is replaced so that cancel and onDestroy act on the saving loader, though
		// onDestroy leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
        	final Intent bcast = new Intent();
        	bcast.setAction(ACTION_PLAYLIST_SAVED);
        	bcast.addCategory(Intent.CATEGORY_DEFAULT);
            bcast.putExtra(EXTRA_FILENAME, filename);
		    broadcastManager.sendBroadcast(bcast);
			return;

		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}
	
	/**
	 * Every error carries the current status name so receivers can tell which step failed; the
	 * filename and playlist id are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		final Intent bcast = new Intent();
    	bcast.setAction(ACTION_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	bcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    broadcastManager.sendBroadcast(bcast);
	}	
	
	/**
	 * Reads the persisted status, so any context can ask without binding to the service; EXPANDING
	 * counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		
		// EXPANDING also counts as saving, because an expand may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	public Audio559887_PlaylistManager() {
		// The name is passed to IntentService for its worker thread.
		super("Audio559887_PlaylistManager");
	}	

}
