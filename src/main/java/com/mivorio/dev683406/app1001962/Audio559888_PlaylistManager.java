/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast built from the action and extra constants
 * below. Each request records a PlaylistStatus in a volatile field and also in private shared
 * preferences, which lets the static helpers such as isLoading read progress through any context.
 * The last loaded or expanded playlist is kept in a static field, and that field is the input for
 * later expand and save requests. Cancel intents are intercepted in onStartCommand on the main
 * thread, which marks the current loader and expander as cancelled.
 */
package com.mivorio.dev683406.app1001962;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio559888_PlaylistManager
        extends IntentService
{
    /**
     * Request actions and broadcast actions share this prefix. Intents sent to the service use
     * "action." and results sent back use "broadcast.".
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev683406.app1001962.Audio559888.PlaylistManager.";

    /**
     * Acted on in onStartCommand rather than onHandleIntent, so it takes effect while another
     * request is still being processed.
     */
    public static final String ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD    = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE    = ACTION_PREFIX + "action.SAVE";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT. The loaded broadcast carries the
     * filename and playlist ID, and the not-loaded broadcast carries the status name and filename.
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS with the status that caused the failure, plus the filename and/or
     * playlist ID when they are known.
     */
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Read with a default of one day (1000 * 60 * 60 * 24 = 86,400,000 ms) when absent. A value of
     * zero or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev683406.app1001962.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The four *_RES_ID extras name string-array resources used by the expand action. Each extra
     * is read with a default of 0, which is not a valid resource ID for getStringArray.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev683406.app1001962.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_FILENAME =
            "com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev683406.app1001962.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Read only when the filename extra is not the empty string. When it is true, the expanded
     * playlist is saved under that filename.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev683406.app1001962.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS =
            "com.mivorio.dev683406.app1001962.PlaylistManager.extra.STATUS";

    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev683406.app1001962.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev683406.app1001962.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Private preferences file holding the last status name, shared by the service and the static
     * status queries.
     */
    private static final String SHARED_PREFERENCES_FILENAME =
            "com.mivorio.dev683406.app1001962.Audio559888.PlaylistManager";

    private static final String STATUS_PREFERENCE_KEY = "STATUS";

    /**
     * Set by successful loads and expansions and by setCurrentPlaylist. Because it is static, it
     * outlives any one service instance.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The volatile fields are written on the worker thread and read on the main thread in
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader loader;

    /**
     * Only ever set to true in this class. It stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the status. broadcastError reads it for EXTRA_STATUS, so setStatus must be
     * called before each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio559888_PlaylistManager()
    {
		// Names the worker thread that IntentService creates.
		super("Audio559888_PlaylistManager");
	}

    /**
     * A max age of 0 disables the age check in loadPlaylist, so a saved playlist loads however old
     * it is.
     */
    static Intent createLoadIntent( Context context, String filename )
    {
        Intent intent = new Intent( ACTION_LOAD, null, context, Audio559888_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }

    /**
     * Reads only the header first, compares its timestamp with the current time, and reads the
     * full playlist only when it is fresh enough. It returns null when the file is stale, missing,
     * unreadable, cancelled or failed. Example: with a max age of 86,400,000 and a header written
     * 90,000,000 ms ago, the age exceeds the limit and the result is STALE. A timestamp in the
     * future gives a negative age, which is also STALE unless the max age is 0 or less.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
    {
        Playlist playlist = null;

        // Stored in the field so that onStartCommand and onDestroy can mark it cancelled mid-read.
        loader = new Playlist.PlaylistLoader();

        if ( loader != null )
        {
            try
            {
                // Holds the current time, taken before the header is read, and is the reference
                // for the age.
                long dateSaved = System.currentTimeMillis();

                loader.readHeader( this, filename);

                // If the loader reports cancelled or failed without throwing, no status is set
                // here, so the status remains LOADING.
                if ( !loader.isCancelled() && !loader.hasFailed() )
                {
                    long ageMillisecs = dateSaved - loader.timestampMillis;

                    if ( maxAgeMillisecs <= 0 || ( ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs) )
                    {
                        playlist = loader.readPlaylist( this);

                        // Marks the result FRESH and notifies AudioService before onHandleIntent
                        // stores it in currentPlaylist and broadcasts it.
                        setStatus( PlaylistStatus.FRESH );

                        AudioService.playlistLoaded( playlist );
                    }
                    else
                    {
                        setStatus( PlaylistStatus.STALE );
                    }
                }
            }
            catch ( FileNotFoundException e )
            {
                // This catch must come before IOException, because FileNotFoundException is a
                // subclass of it.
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
		return ACTION_PREFIX;
	}

    /**
     * Lets other code supply the playlist that later expand and save requests operate on.
     */
    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    /**
     * With a null playlist or a null or empty filename, it sets ERROR_SAVING and broadcasts an
     * error. On success it sets SAVED, broadcasts PLAYLIST_SAVED with the filename and returns
     * early. An IOException falls through to the error path.
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
        if ( playlist != null && filename != null && !"".equals( filename ))
        {
            setStatus( PlaylistStatus.SAVING );

            // Replaces the loader field. onDestroy leaves this loader alone while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader( playlist );

            if ( loader != null )
            {
                try
                {
                    loader.save( this, filename );

                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast( intent );

                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }

        // Reached on invalid input or after an IOException during the save.
        setStatus( PlaylistStatus.ERROR_SAVING );

        broadcastError( filename, null );
    }

    private void setStatus( PlaylistStatus status )
    {
        this.status = status;

        // commit() writes synchronously, so a getStatus call made right after this returns sees
        // the new value.
        SharedPreferences sharedPreferences = getSharedPreferences( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );

        if ( sharedPreferences != null )
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if ( editor != null )
            {
                editor.putString( STATUS_PREFERENCE_KEY, status.name() );
                editor.commit();
            }
        }
    }

    private void broadcastError( String filename, String playlistID )
    {
        Intent intent = new Intent();
        intent.setAction( ACTION_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, status.name() );

        if ( filename != null )
        {
            intent.putExtra( EXTRA_FILENAME, filename );
        }

        if ( playlistID != null )
        {
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistID );
        }

        broadcastManager.sendBroadcast( intent );
    }

    /**
     * EXPANDING counts as expanding, as loading and as saving in these three queries.
     */
    static boolean isExpanding( ContextWrapper context )
    {
        return getStatus( context ) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isLoading( ContextWrapper context )
    {
        PlaylistStatus status = getStatus( context );
        return ( status == PlaylistStatus.LOADING || status ==  PlaylistStatus.EXPANDING );
    }

    static boolean isSaving( ContextWrapper context )
    {
        PlaylistStatus status = getStatus( context );
        return ( status == PlaylistStatus.SAVING || status ==  PlaylistStatus.EXPANDING );
    }

    /**
     * Reads the persisted status rather than the field, so it works through any context and
     * returns the last recorded status even after the service has stopped. It returns UNKNOWN when
     * nothing has been stored. valueOf accepts only constant names, and setStatus is the only
     * writer of this key.
     */
    private static PlaylistStatus getStatus( ContextWrapper context )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
                context.getSharedPreferences( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );

        if ( sharedPreferences != null && sharedPreferences.contains( STATUS_PREFERENCE_KEY ) )
        {
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString( STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name() ));
        }

        return status;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast goes through this manager, so it has to exist before any intent is
        // handled. The platform calls onCreate first.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {
        // A running save is allowed to finish. A loader that is still reading or writing outside a
        // save is marked cancelled.
        if ( status != PlaylistStatus.SAVING && loader != null &&
                ( loader.isReading() || loader.isWriting()) )
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ( expander != null &&
                ( expander.isStarted() || expander.isRunning()) )
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent )
	{
        if ( intent == null )
        {
            // Nothing to handle

            return;
        }

        final String action = intent.getAction();

        if ( ACTION_LOAD.equals( action ) )
        {
            setStatus( PlaylistStatus.LOADING );

            String filename = intent.getStringExtra( EXTRA_FILENAME );
            // Falls back to one day when the extra is absent. createLoadIntent always passes 0.
            long maxAgeMilliseconds = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24 );

            if ( filename != null && !"".equals( filename ) )
            {
                Playlist playlist = loadPlaylist( filename, maxAgeMilliseconds );

                // Any of the three cancellation signals overrides the load result, so a playlist
                // that was already read is discarded.
                if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
                {
                    setStatus( PlaylistStatus.CANCELLED_LOADING);

                    broadcastError( filename, null );
                }
                else if ( playlist != null)
                {
                    if ( playlist != null )
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( ACTION_PLAYLIST_LOADED );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                        // currentPlaylist changes only after a successful load that was not
                        // cancelled.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                        broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                        broadcastManager.sendBroadcast( broadcastIntent);
                    }
                }
                else
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction( ACTION_PLAYLIST_NOT_LOADED );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                    // the loader failed without throwing.
                    broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
                    broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                    broadcastManager.sendBroadcast( broadcastIntent );
                }
            }
            else
            {
                // Covers a missing or empty filename extra.
                setStatus( PlaylistStatus.ERROR_LOADING );

                broadcastError( filename, null );
            }
        }
        else if ( ACTION_EXPAND.equals( action ) )
        {
            setStatus( PlaylistStatus.EXPANDING );

            Playlist playlist = null;
            Playlist expandedPlaylist = null;

            String playlistID = null;

            // Expansion works on the static playlist, so a load or setCurrentPlaylist must come
            // before it.
            playlist = currentPlaylist;

            if ( playlist != null )
            {
                playlistID = playlist.id;

                final int filesResourceID =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceID =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceID =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceID =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String outputFilename = intent.getStringExtra( EXTRA_FILENAME );

                boolean saveAfterExpanding= false;

                // A null filename also passes this test, because "".equals(null) is false. The
                // save flag is then read, and savePlaylist takes its error path.
                if ( !"".equals( outputFilename ) )
                    saveAfterExpanding = intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

                if ( cancelled )
                {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError( null, playlist.id );
                    return;
                }
                else if ( playlist != null )
                {
                    Resources resources = getResources();

                    if ( resources != null )
                    {
                        // The expander receives the playlist's ID, name and metadata. Its tracks
                        // come from the four string arrays, passed to addTracks in the same order
                        // as read.
                        expander = new Playlist.PlaylistExpander( playlist.id, playlist.name );

                        if ( expander != null )
                        {
                            String[] items = resources.getStringArray
                                    ( filesResourceID );
                            String[] titles = resources.getStringArray
                                    ( titlesResourceID );
                            String[] descriptions = resources.getStringArray
                                    ( descriptionsResourceID );
                            String[] trackTypes = resources.getStringArray
                                    ( trackTypesResourceID );

                            expander.description = playlist.description;
                            expander.link = playlist.link;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;

                            expandedPlaylist = expander.addTracks
                                    ( items, titles, descriptions, trackTypes ).build();
                        }
                    }
                }

                // Cancellation takes precedence over a playlist that was successfully built.
                if ( expander != null && expander.isCancelled() )
                {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError( null, playlistID );
                }
                else if ( expandedPlaylist != null )
                {
                    setStatus( PlaylistStatus.EXPANDED );

                    // AudioService is told before the broadcast goes out. Replacing
                    // currentPlaylist means a later save writes the expanded version.
                    AudioService.playlistExpanded( expandedPlaylist);

                    if ( expandedPlaylist != null )
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( ACTION_PLAYLIST_EXPANDED );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                        currentPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
                        broadcastManager.sendBroadcast( broadcastIntent);
                    }

                    if ( saveAfterExpanding )
                    {
                        // Runs in the same worker call after the EXPANDED broadcast. The status
                        // then moves to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist( expandedPlaylist, outputFilename );
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );

                    broadcastError( null, playlistID );
                }
            }
            else
            {
                setStatus( PlaylistStatus.ERROR_EXPANDING );

                broadcastError( null, playlistID );
            }
        }
        else if ( ACTION_SAVE.equals( action ) )
        {
            // Set here and again inside savePlaylist. A null currentPlaylist ends in ERROR_SAVING.
            setStatus( PlaylistStatus.SAVING );

            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra( EXTRA_FILENAME );

            savePlaylist( playlist, filename );
        }
        else if ( ACTION_CANCEL.equals( action ) )
        {
            // Cancellation is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // A cancel request stops any running load or expansion right away,
        // before the queued intents are handled

        if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
        {
            // Runs on the main thread, so it takes effect before the worker thread finishes its
            // current intent.
            cancelled = true;

            if ( loader != null )
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if ( expander != null )
                expander.cancel();

            // Stopping the service leads to onDestroy, which repeats the loader and expander
            // cancellation checks.
            stopSelf();
        }

        // The super call queues every intent for onHandleIntent, including the cancel intent,
        // which is then ignored there.
        return super.onStartCommand( intent, flags, startId );
    }
}
