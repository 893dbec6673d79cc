/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Loading reads a header, checks its age, then
 * reads the tracks. Expanding builds a new playlist from the current one plus four string-array
 * resources and may chain into savePlaylist. Every status change goes both to a field and to
 * private shared preferences, which the static isLoading, isSaving and isExpanding helpers read.
 * The last loaded or expanded playlist lives in a static field, and onStartCommand acts on cancel
 * intents on the main thread by flagging the worker's loader and expander.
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

/**
 * As an IntentService, it queues intents and hands them one after another to onHandleIntent on a
 * single worker thread, while onCreate, onStartCommand and onDestroy run on the main thread.
 */
public class Audio559891_PlaylistManager extends IntentService {

    // Intent actions.
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Intent broadcast actions.
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Intent extras.
    public static final String EXTRA_FILENAME = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME";

    /*************************************************************************************************************

    Extras for expanding a playlist.

    *************************************************************************************************************/
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only by the expand branch; when true and the file name is not empty, the expanded
     * playlist is passed on to savePlaylist.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /*************************************************************************************************************

    The status is also written to shared preferences so that it can be read from other components.

    *************************************************************************************************************/
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Both loader and expander are volatile because the worker thread assigns them while
     * onStartCommand and onDestroy read and cancel them on the main thread; each keeps pointing at
     * its last object after the work ends.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Starts as UNKNOWN and is changed only through setStatus; error and not-loaded broadcasts
     * copy its name, so it must be set before those broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance; it is written after a successful load or
     * expand and through setCurrentPlaylist, and it is the source for both expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by onStartCommand on a cancel intent and checked by the load and expand branches;
     * no code in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
     * broadcast path can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /***********************************************************

    Create a playlist load intent for the given file,
    with no maximum age.

     ***********************************************************/
    static Intent createLoadIntent(final Context context, final String playlistFileName) {
        // The explicit class makes the intent go to this service by component rather than by
        // action matching.
        final Intent intent = new Intent(ACTION_LOAD, null,
            context, Audio559891_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // A maximum age of 0 turns off the age check in loadPlaylist; an intent without this extra
        // gets the 86400000 ms (24 hour) default in onHandleIntent instead.
        intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /*********************************************************************************************************************

    Load playlist.

    - If the playlist is older than the maximum age, return null and set the status to stale.

    - If loading is cancelled, fails or throws, return null.

     *************************************************************************************************************************/
    private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMillisecs) {
        // Stays null on every path except a fresh read, so the caller tells not found, stale,
        // failed and cancelled apart through status and the loader's state.
        Playlist playlist = null;

        // Each load gets a new loader that replaces any previous one, so onStartCommand and
        // onDestroy cancel the loader that is in use.
        loader = new Playlist.PlaylistLoader();

        /*************************************************************************************************************

        Load playlist data.

        *************************************************************************************************************/
        if (loader != null) {
            try {
                // The time is taken before the header is read, so time spent reading does not
                // count toward the playlist's age.
                final long now = System.currentTimeMillis();
                loader.readHeader(this, playlistFileName);
                // A cancel or failure during the header read returns null without changing status,
                // which stays LOADING as set by onHandleIntent; the caller then reports either the
                // cancel or a not-loaded broadcast.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                final long age = now - loader.timestampMillis;
                // && binds tighter than ||, so a limit of zero or less accepts any age; otherwise
                // the age must lie between 0 and the limit. Example: with limit 86400000, a header
                // stamped 3600000 ms ago gives age 3600000 and is fresh, while a stamp 1000 ms in
                // the future gives age -1000 and is stale.
                if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is handed the playlist here, before onHandleIntent stores it as
                    // currentPlaylist and broadcasts ACTION_PLAYLIST_LOADED.
                    AudioService.playlistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (final FileNotFoundException exception) {
                // FileNotFoundException is a subclass of IOException, so its catch has to come
                // first for a missing file to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /***********************************************************************************************************************
    Get intent action prefix.
     ***********************************************************************************************************************/
    public static String getActionPrefix() {
        // Called from the static initializers of the action constants, so it must not depend on
        // any state that is set later.
        return "com.mivorio.dev683406.app1001962.Audio559891.PlaylistManager.";
    }

    /***********************************************************************************************************************
    Set current playlist.
     ***********************************************************************************************************************/
    static void setCurrentPlaylist(final Playlist playlist) {
        // Lets other classes replace the playlist that the next expand or save intent works on,
        // without a load.
        currentPlaylist = playlist;
    }

    /**********************************************************************************************************************

     Save playlist.

     **********************************************************************************************************************/
    private void savePlaylist(final Playlist playlist,
                              final String filename) {

        // A missing playlist or a null or empty name fails at once; broadcastError adds the file
        // name extra only when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // The save branch has already set SAVING, but the expand branch calls this method directly
        // while status is EXPANDED; onDestroy leaves the loader alone while status is SAVING.
        setStatus(PlaylistStatus.SAVING);

        /*************************************************************************************************************

            Create loader to save.

         *************************************************************************************************************/
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        /*************************************************************************************************************

            Save playlist and broadcast the result.

         *************************************************************************************************************/
        try {
            // SAVED and ACTION_PLAYLIST_SAVED are sent only if save returns without an
            // IOException; otherwise receivers get ACTION_ERROR with status ERROR_SAVING.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (final IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }



    /**********************************************************************************************************************

    Set status and write it to shared preferences.

    *************************************************************************************************************/
    private void setStatus(final PlaylistStatus status) {
        // The field is set first so that broadcasts built right after this call carry the new
        // status.
        this.status = status;
        final SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev683406.app1001962.Audio559891.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value once this returns; every caller runs from onHandleIntent on the worker
                // thread.
                editor.commit();
            }
        }
    }

    /**********************************************************************************************************************

     Broadcast error, including the current status.

     *************************************************************************************************************/
    private void broadcastError(final String playlistFileName, final String playlistId) {
        // The file name and playlist ID extras are each left out when null, so receivers must
        // handle either being absent, as with broadcastError(null, null) when an expand has no
        // source playlist.
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.STATUS", status.name());
        if (playlistFileName != null) intent.putExtra(EXTRA_FILENAME, playlistFileName);
        if (playlistId != null) intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /***********************************************************************************************************************
     Expanding?
     ***********************************************************************************************************************/
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // Reads shared preferences rather than the field, so it reflects the last status written
        // by any instance and is true only for exactly EXPANDING.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /***********************************************************************************************************************
     Get current playlist.
     ***********************************************************************************************************************/
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /***********************************************************************************************************************
     Loading?
     ***********************************************************************************************************************/
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading too; during an expand, isLoading, isSaving and isExpanding
        // all return true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /***********************************************************************************************************************
     Saving?
     ***********************************************************************************************************************/
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts here as in isLoading; after an expand that chains into savePlaylist,
        // the status moves to SAVING and this stays true until SAVED or ERROR_SAVING is written.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /***********************************************************************************************************************

     Read status from shared preferences.

     *************************************************************************************************************/
    private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has been written yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev683406.app1001962.Audio559891.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                // valueOf accepts only an exact PlaylistStatus name and throws
                // IllegalArgumentException otherwise; setStatus stores status.name(), so values
                // written by this class parse back.
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }


    /**********************************************************************************************************************


    CONSTRUCTION


    **********************************************************************************************************************/
    /***********************************************************************************************************************
     Constructor per IntentService requirements.
     ***********************************************************************************************************************/
    public Audio559891_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio559891_PlaylistManager");
    }

    /***********************************************************************************************************************


     CREATE


     ***********************************************************************************************************************/
    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts are delivered only within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**********************************************************************************************************************


     DESTROY


     **********************************************************************************************************************/
    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone; otherwise a loader that is reading or
        // writing is flagged CANCELLED, and an expander that has started or is running is
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            final Playlist.PlaylistLoader.LoaderState loaderState = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            loader.state = loaderState;
        }
        if (expander != null && (expander.isRunning() || expander.isStarted())) {
            expander.cancel();
        }
        super.onDestroy();
    }



    /**********************************************************************************************************************


     WORK


     **********************************************************************************************************************/
    /***********************************************************************************************************************
     Handle work.
     ***********************************************************************************************************************/
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored.
        if (intent != null) {


            final String action = intent.getAction();

            /********************************************************************************************************************

            * * * * * * * *
            L O A D
            * * * * * * * *

            ********************************************************************************************************************/
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the file name is checked, so isLoading is briefly true
                // even for a request that fails that check.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms, 24 hours; createLoadIntent passes 0,
                // which loadPlaylist treats as no limit.
                final long maxAgeMillisecs = intent
                    .getLongExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;

                // Load playlist if valid file name passed in.
                if (playlistFileName != null && !"".equals(playlistFileName)) {

                    playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                // Return cancel status.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander
                    .isCancelled()) {
                    // The cancel test comes before the null test, so a cancelled load is reported
                    // as CANCELLED_LOADING through ACTION_ERROR, not as
                    // ACTION_PLAYLIST_NOT_LOADED.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);

                /*************************************************************************************************************

                Playlist not loaded (not found, stale or failed) - send not loaded broadcast.

                 *************************************************************************************************************/
                } else if (playlist == null) {
                    // The status extra tells the receiver why nothing was loaded, for example
                    // NOT_FOUND, STALE or ERROR_LOADING as set in loadPlaylist.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
                    broadcastManager.sendBroadcast(broadcast);

                /*************************************************************************************************************

                Success - send completion broadcast.

                 *************************************************************************************************************/
                } else {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast goes out, so a receiver that
                        // calls getCurrentPlaylist already gets the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
                        broadcast.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }

            /********************************************************************************************************************

            * * * * * * * *
            E X P A N D
            * * * * * * * *

            Expand the current playlist using the resource arrays passed in.

            ********************************************************************************************************************/
            } else if (ACTION_EXPAND.equals(action)) {
                // Until an outcome is written, EXPANDING makes isLoading, isSaving and isExpanding
                // all return true.
                setStatus(PlaylistStatus.EXPANDING);

                /*************************************************************************************************************

                Get the current playlist and, if there is one, the resource IDs.

                 *************************************************************************************************************/
                final Playlist sourcePlaylist = currentPlaylist;
                // Assigned only when there is a source playlist; the error branches below use it
                // for the playlist ID extra.
                final String playlistId;
                Playlist playlist = null;

                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // A missing resource extra defaults to 0, which getStringArray cannot resolve,
                    // so callers must pass all four IDs.
                    final int filesResId = intent
                        .getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent
                        .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent
                        .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent
                        .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFileName = intent
                        .getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test, so with the save flag set it
                    // reaches savePlaylist and ends there as ERROR_SAVING.
                    final boolean saveAfterExpand =
                        !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    /*************************************************************************************************************

                      Expand feed into playlist.

                     *************************************************************************************************************/
                    if (cancelled) {
                        // A cancel received before this point skips the build entirely and reports
                        // CANCELLED_EXPANDING with the source ID.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before any tracks are added, so
                            // a cancel from onStartCommand reaches it while it works.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                final String files[] = resources.getStringArray(filesResId);
                                final String titles[] = resources.getStringArray(titlesResId);
                                final String descriptions[] = resources.getStringArray(descriptionsResId);
                                final String trackTypes[] = resources.getStringArray(trackTypesResId);
                                expander.currentIndex = sourcePlaylist.currentIndex;
                                expander.repeatMode = sourcePlaylist.repeatMode;
                                expander.playOrder = sourcePlaylist.playOrder;
                                expander.position = sourcePlaylist.position;
                                // The four arrays are passed in the same order as their extras:
                                // files, titles, descriptions, track types.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    /*************************************************************************************************************

                    Handle cancelled expanding.

                     *************************************************************************************************************/
                    if (status != PlaylistStatus.CANCELLED_EXPANDING && expander != null && expander.isCancelled()) {
                        // The status test stops a second error report when the early cancel branch
                        // already set CANCELLED_EXPANDING; this branch catches a cancel that
                        // arrived while tracks were being added.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {

                      /*************************************************************************************************************

                      Success - send completion broadcast.

                       *************************************************************************************************************/
                      if (playlist != null) {
                        // On success the order is: status EXPANDED, AudioService, currentPlaylist
                        // and broadcast, then the optional save, which moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the newly built playlist.
                        AudioService.playlistExpanded(playlist);
                        if (playlist != null) {
                          final Intent broadcast = new Intent();
                          broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                          currentPlaylist = playlist;
                          broadcast.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                          broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpand) {
                          savePlaylist(playlist, playlistFileName);
                        }
                      /*************************************************************************************************************

                      Failure - send error broadcast.

                       *************************************************************************************************************/
                      } else {
                        // Reached whenever no playlist was built.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                      }
                    }
                    /*************************************************************************************************************

                      No current playlist.
                      Handle as a broadcast error.

                     *************************************************************************************************************/
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a file name nor a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            /********************************************************************************************************************

            * * * * * * * *
            S A V E
            * * * * * * * *

            ********************************************************************************************************************/
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is written before savePlaylist checks anything, and savePlaylist writes
                // it again for the expand path.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist was last loaded, expanded or set; a null playlist fails
                // inside savePlaylist with ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            /********************************************************************************************************************

            * * * * * * * *
            C A N C E L
            * * * * * * * *

            Cancellation is handled in onStartCommand.

            ********************************************************************************************************************/
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /***********************************************************************************************************************
    On a cancel intent, flag cancellation, cancel the loader and expander and stop the service.
     ***********************************************************************************************************************/
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Cancel loader.
                if (loader != null) {
                    // loadPlaylist checks isCancelled after the header read, so flagging the state
                    // here makes that load return early.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Cancel expander.
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the cancel checks for the
                // loader and expander.
                stopSelf();
            }
        }
        // super still queues the intent, so a cancel also reaches onHandleIntent, where its branch
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
