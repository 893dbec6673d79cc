/*
 * Loads, expands and saves one playlist on an IntentService worker thread and reports each outcome
 * to in-process receivers through local broadcasts. onHandleIntent dispatches on the action. A
 * load reads a header, checks its age, reads the body and hands the playlist to AudioService. An
 * expand appends tracks from resource string arrays to the static currentPlaylist and can then
 * save it, and a save writes currentPlaylist to a file. Each status change goes both to a volatile
 * field and to shared preferences, so the static isLoading-style queries can read progress through
 * any ContextWrapper. A cancel is caught in onStartCommand, which flags the running loader or
 * expander; the worker checks these flags after its long steps.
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

public class Audio559892_PlaylistManager extends IntentService
{

	/**
	 * Results go out through LocalBroadcastManager, so only receivers registered in this process
	 * get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev683406.app1001962.Audio559892.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev683406.app1001962.Audio559892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev683406.app1001962.Audio559892.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev683406.app1001962.Audio559892.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev683406.app1001962.Audio559892.PlaylistManager.broadcast.ERROR";

	/**
	 * Request actions handled by onHandleIntent; CANCEL is acted on in onStartCommand as soon as
	 * it arrives.
	 */
	private static final String ACTION_TO_LOAD = "com.mivorio.dev683406.app1001962.Audio559892.PlaylistManager.action.LOAD";
	private static final String ACTION_TO_EXPAND = "com.mivorio.dev683406.app1001962.Audio559892.PlaylistManager.action.EXPAND";
	private static final String ACTION_TO_SAVE = "com.mivorio.dev683406.app1001962.Audio559892.PlaylistManager.action.SAVE";
	private static final String ACTION_TO_CANCEL = "com.mivorio.dev683406.app1001962.Audio559892.PlaylistManager.action.CANCEL";

	/**
	 * The extra keys do not start with getActionPrefix(); the same keys are used on requests and
	 * on outgoing broadcasts.
	 */
	private static final String
					EXTRA_FILENAME = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME",
					EXTRA_PLAYLIST_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.PLAYLIST_ID",
					EXTRA_STATUS = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.STATUS",
					EXTRA_FILES_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILES_RES_ID",
					EXTRA_TITLES_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.TITLES_RES_ID",
					EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.MAX_AGE_MILLISECS",
					EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * getStatus reads the stored value back with PlaylistStatus.valueOf, so only enum constant
	 * names may be written under SP_STATUS.
	 */
	private static final String
					SHARED_PREFS_FILENAME = "com.mivorio.dev683406.app1001962.Audio559892.PlaylistManager",
					SP_STATUS = "STATUS";

	/**
	 * Holds the last status given to setStatus; broadcastError and the NOT_LOADED broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives a service instance; the expand and save actions both start from it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Nothing in this class sets it back to false, so once a cancel arrives, any later load or
	 * expand handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	public Audio559892_PlaylistManager()
	{
		super( "Audio559892_PlaylistManager" );
	}

	/**
	 * Max age 0 makes loadPlaylist accept a saved playlist of any age; an intent without this
	 * extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent intent = new Intent( ACTION_TO_LOAD, null, context, Audio559892_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable or cancelled, and the status
	 * records which case it was. Example: with maxAge 86400000 and a header timestamp 90000000 ms
	 * old, timeSinceLastPlay exceeds maxAge, so the status becomes STALE and the body is never
	 * read. A timestamp in the future is stale as well unless maxAge is zero or less.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillieSecs )
	{
		Playlist playlist = null;
		// Kept in the field so that onStartCommand can mark it cancelled while it reads.
		playlistLoader = new Playlist.PlaylistLoader();
		if ( playlistLoader != null )
		{
			try
			{
				long timenow = System.currentTimeMillis();
				playlistLoader.readHeader( this, filename );
				// When the header read is cancelled or fails without throwing, the status stays
				// LOADING and null is returned.
				if ( !playlistLoader.isCancelled() && !playlistLoader.hasFailed() )
				{
					long timeSinceLastPlay = timenow - playlistLoader.timestampMillis;
					// A max age of zero or less accepts a saved playlist of any age.
					if ( maxAgeMillieSecs <= 0 || ( ( timeSinceLastPlay >= 0 ) && ( timeSinceLastPlay <= maxAgeMillieSecs ) ) )
					{
						try
						{
							playlist = playlistLoader.readPlaylist( this );
							setStatus( PlaylistStatus.FRESH );
							// AudioService gets the playlist here, before onHandleIntent checks
							// for cancellation and sends its LOADED broadcast.
							AudioService.playlistLoaded( playlist );
						}
						catch ( FileNotFoundException e )
						{
							setStatus( PlaylistStatus.NOT_FOUND );
						}
						catch ( IOException e )
						{
							e.printStackTrace();
							setStatus( PlaylistStatus.ERROR_LOADING );
						}
					}
					else
					{
						setStatus( PlaylistStatus.STALE );
					}
				}
			}
			catch ( FileNotFoundException e )
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev683406.app1001962.Audio559892.PlaylistManager.";
	}

	static void setCurrentPlaylist( Playlist newCurrentPlaylist )
	{
		currentPlaylist = newCurrentPlaylist;
	}

	private void savePlaylist( Playlist playlist, String filename )
	{
		// A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error
		// broadcast, and nothing is written.
		if ( ( playlist == null ) || ( filename == null ) || "".equals( filename ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		// While the status is SAVING, onDestroy leaves this loader to finish writing.
		setStatus( PlaylistStatus.SAVING );
		playlistLoader = new Playlist.PlaylistLoader( playlist );
		if ( playlistLoader == null )
		{
			return;
		}
		try
		{
			playlistLoader.save( this, filename );
			setStatus( PlaylistStatus.SAVED );

			final Intent intent = new Intent();
			intent.setAction( BROADCAST_PLAYLIST_SAVED );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			intent.putExtra( EXTRA_FILENAME, filename );
			localBroadcastManager.sendBroadcast( intent );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}

	private void setStatus( PlaylistStatus newStatus )
	{
		status = newStatus;
		// commit() writes synchronously, so getStatus called from another component sees the new
		// value once this returns.
		final SharedPreferences prefs = getSharedPreferences( SHARED_PREFS_FILENAME, Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( SP_STATUS, newStatus.name() );
				editor.commit();
			}
		}
	}

	private void broadcastError( String filename, String playlistId )
	{
		final Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		// Receivers tell the kind of failure apart by this status name. The filename and playlist
		// id are added only when they are non-null.
		intent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null )
		{
			intent.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null )
		{
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		localBroadcastManager.sendBroadcast( intent );
	}

	static boolean isLoading( ContextWrapper c )
	{
		PlaylistStatus status = getStatus( c );
		// EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
		// save.
		return ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
	}

	static boolean isExpanding( ContextWrapper c )
	{
		return ( getStatus( c ) == PlaylistStatus.EXPANDING );
	}

	static boolean isSaving( ContextWrapper c )
	{
		PlaylistStatus status = getStatus( c );
		return ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
	}

	private static PlaylistStatus getStatus( ContextWrapper c )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the persisted value rather than the field, so callers need no running instance.
		// UNKNOWN is returned when nothing is stored. valueOf throws IllegalArgumentException on a
		// string that is not a constant name.
		final SharedPreferences prefs = c.getSharedPreferences( SHARED_PREFS_FILENAME, Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			if ( prefs.contains( SP_STATUS ) )
			{
				String statusStr = prefs.getString( SP_STATUS, PlaylistStatus.UNKNOWN.name() );
				status = PlaylistStatus.valueOf( statusStr );
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here because every action branch broadcasts through it.
		localBroadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// A loader that is reading or writing is cancelled unless a save is in progress; a started
		// or running expander is always cancelled.
		if ( status != PlaylistStatus.SAVING && playlistLoader != null && ( playlistLoader.isReading() || playlistLoader.isWriting() ) )
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( playlistExpander != null && ( playlistExpander.isStarted() || playlistExpander.isRunning() ) )
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent == null )
		{
			return;
		}

		final String action = intent.getAction();
		if ( ACTION_TO_LOAD.equals( action ) )
		{
			setStatus( PlaylistStatus.LOADING );
			final String filename = intent.getStringExtra( EXTRA_FILENAME );
			// 86400000 ms is one day, used only when the extra is absent.
			long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );

			if ( filename == null || "".equals( filename ) )
			{
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
				return;
			}

			final Playlist loadedPlayList = loadPlaylist( filename, maxAge );
			// Checked after loadPlaylist returns, so a cancel that arrives during the read keeps
			// currentPlaylist unchanged and sends no LOADED broadcast.
			if ( cancelled || ( playlistLoader != null && playlistLoader.isCancelled() ) || ( playlistExpander != null && playlistExpander.isCancelled() ) )
			{
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( filename, null );
				return;
			}
			if ( loadedPlayList != null )
			{
				if ( loadedPlayList != null )
				{
					final Intent newIntent = new Intent();
					newIntent.setAction( BROADCAST_PLAYLIST_LOADED );
					newIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// currentPlaylist is replaced before the broadcast goes out, so a receiver
					// calling getCurrentPlaylist sees the new playlist.
					setCurrentPlaylist( loadedPlayList );
					newIntent.putExtra( EXTRA_FILENAME, filename );
					newIntent.putExtra( EXTRA_PLAYLIST_ID, loadedPlayList.id );
					localBroadcastManager.sendBroadcast( newIntent );
				}
			}
			else
			{
				final Intent newIntent = new Intent();
				newIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
				newIntent.addCategory( Intent.CATEGORY_DEFAULT );
				// The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
				// header read failed or was cancelled without an exception.
				newIntent.putExtra( EXTRA_STATUS, status.name() );
				newIntent.putExtra( EXTRA_FILENAME, filename );
				localBroadcastManager.sendBroadcast( newIntent );
			}
		}
		else if ( ACTION_TO_EXPAND.equals( action ) )
		{
			setStatus( PlaylistStatus.EXPANDING );
			final Playlist playlist = currentPlaylist;
			if ( playlist == null )
			{
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
				return;
			}

			final String playlistId = playlist.id;
			// A missing id defaults to 0, and getStringArray(0) throws
			// Resources.NotFoundException, so all four ids must be supplied.
			final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
			final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
			final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
			final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
			final String filename = intent.getStringExtra( EXTRA_FILENAME );
			// An empty filename turns saving off. A null filename does not, and savePlaylist then
			// ends with ERROR_SAVING.
			final boolean willSave = ( "".equals( filename ) ? false : intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );

			final Playlist expandedPlaylist;
			if ( cancelled )
			{
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, playlist.id );
				expandedPlaylist = null;
				return;
			}
			else if ( playlist != null )
			{
				final Resources resources = getResources();
				if ( resources != null )
				{
					playlistExpander = new Playlist.PlaylistExpander( playlist.id, playlist.name );
					if ( playlistExpander != null )
					{
						final String[] files = resources.getStringArray( filesResId );
						final String[] titles = resources.getStringArray( titlesResId );
						final String[] descriptions = resources.getStringArray( descriptionsResId );
						final String[] trackTypes = resources.getStringArray( trackTypesResId );
						final Playlist.PlaylistExpander expander = playlistExpander;
						// Copies the playback position, order and repeat mode, so the expanded
						// playlist carries over the current play state.
						expander.currentIndex = playlist.currentIndex;
						expander.repeatMode = playlist.repeatMode;
						expander.playOrder = playlist.playOrder;
						expander.position = playlist.position;
						expandedPlaylist = expander.addTracks( files, titles, descriptions, trackTypes ).build();
					}
					else
					{
						expandedPlaylist = null;
					}
				}
				else
				{
					expandedPlaylist = null;
				}
			}
			else
			{
				expandedPlaylist = null;
			}

			// Catches a cancel that arrived during addTracks or build; the expanded playlist is
			// then dropped and currentPlaylist stays as it was.
			if ( playlistExpander != null && playlistExpander.isCancelled() )
			{
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, playlistId );
				return;
			}
			if ( expandedPlaylist != null )
			{
				setStatus( PlaylistStatus.EXPANDED );
				// AudioService receives the expanded playlist. currentPlaylist
				// is replaced further down.
				AudioService.playlistExpanded( expandedPlaylist );
				if ( expandedPlaylist != null )
				{
					final Intent newIntent = new Intent();
					newIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
					newIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// Replaced only after AudioService has the expanded playlist and before
					// receivers are told.
					currentPlaylist = expandedPlaylist;
					newIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
					localBroadcastManager.sendBroadcast( newIntent );
				}

				if ( willSave )
				{
					// Runs on the same worker thread, so the status moves from EXPANDED to SAVING
					// and then to SAVED or ERROR_SAVING.
					savePlaylist( expandedPlaylist, filename );
				}
			}
			else
			{
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, playlistId );
				return;
			}
		}
		else if ( ACTION_TO_SAVE.equals( action ) )
		{
			// savePlaylist overwrites this with ERROR_SAVING when currentPlaylist is null or the
			// filename is empty.
			setStatus( PlaylistStatus.SAVING );
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra( EXTRA_FILENAME );
			savePlaylist( playlist, filename );
		}
		else if ( ACTION_TO_CANCEL.equals( action ) )
		{
			// Cancellation is handled in onStartCommand().
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Runs on the main thread as each intent arrives, so a cancel takes effect while earlier
		// work is still running instead of waiting in the queue. The cancel intent is still passed
		// to super and queued, and onHandleIntent ignores it.
		final String action = ( intent == null ? null : intent.getAction() );
		if ( ACTION_TO_CANCEL.equals( action ) )
		{
			cancelled = true;
			if ( playlistLoader != null )
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ( playlistExpander != null )
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand( intent, flags, startId );
	}

}
