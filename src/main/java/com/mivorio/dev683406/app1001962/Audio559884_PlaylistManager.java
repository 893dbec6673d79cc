/*
 * Runs playlist work (load, expand, save) as queued intents on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a file's header, accepts it only if it
 * is young enough, then reads the whole playlist. An expand takes the current playlist and builds
 * a new one from four string-array resources, optionally saving it afterward. The current playlist
 * is a static field shared by the load, expand and save paths. Each step records a PlaylistStatus
 * both in a field and in shared preferences, so other components can poll it through the static
 * is* helpers. A cancel intent is caught in onStartCommand, before the queue reaches it, and flags
 * the active loader or expander.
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

public class Audio559884_PlaylistManager extends IntentService
{
    /**
     * Common prefix for the action and broadcast names below; the extra keys do not use it.
     */
    public static String getPrefix() {
        return "com.mivorio.dev683406.app1001962.Audio559884.PlaylistManager.";
    }

    public static final String ACTION_LOAD_PLAYLIST = getPrefix() + "action.LOAD";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.STATUS";
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_EXPAND_PLAYLIST = getPrefix() + "action.EXPAND";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_SAVE_PLAYLIST = getPrefix() + "action.SAVE";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    /**
     * Acted on in onStartCommand rather than onHandleIntent, so it takes effect while earlier
     * intents are still queued or running.
     */
    public static final String ACTION_CANCEL_PLAYLIST_MANGER = getPrefix() + "action.CANCEL";
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and flag these objects
     * while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so the playlist outlives this service instance and is what later expand and save
     * intents operate on.
     */
    private static Playlist currentPlaylist;
    /**
     * Once set by a cancel intent, it is not reset anywhere here, so later load and expand intents
     * on this instance report cancellation.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status =  PlaylistStatus.UNKNOWN;
    private static final String SHARED_PREF_FILE = "com.mivorio.dev683406.app1001962.Audio559884.PlaylistManager";
    private static final String SHARED_PREF_STATUS = "STATUS";

    public Audio559884_PlaylistManager() {
        super("Audio559884_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file regardless of its timestamp; an intent
     * without this extra gets the one-day default in onHandleIntent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio559884_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because the worker thread and the broadcast helpers below all send through
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone so the file is not cut off mid-write; only reads or
        // writes of a load are cancelled by setting the loader state directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Missing extra defaults to 86,400,000 ms, which is one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns, so a load that produced a
                    // playlist is still discarded and reported as CANCELLED_LOADING if a cancel
                    // arrived meanwhile.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist newPlaylist = null;
                // Kept in a local so the error broadcasts below can name the playlist even when
                // expansion produced nothing.
                String playlistId = playlistToExpand.id;
                final int fileResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titleResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only a non-empty filename together with the flag enables saving; a null filename
                // still passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and name and then
                        // copies its position fields, so the expanded playlist resumes where the
                        // old one was.
                        playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (playlistExpander != null) {
                            String[] filesArray = resources.getStringArray(fileResourceId);
                            String[] titlesArray = resources.getStringArray(titleResourceId);
                            String[] descriptionsArray = resources.getStringArray(descriptionResourceId);
                            String[] typesArray = resources.getStringArray(trackTypeResourceId);
                            playlistExpander.currentIndex = playlistToExpand.currentIndex;
                            playlistExpander.repeatMode = playlistToExpand.repeatMode;
                            playlistExpander.playOrder = playlistToExpand.playOrder;
                            playlistExpander.position = playlistToExpand.position;
                            // The arrays are passed in file, title, description, type order; each
                            // resource id defaults to 0 when its extra is absent.
                            newPlaylist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, typesArray).build();
                        }
                    }
                }
                // When the cancelled flag was already set, newPlaylist stays null, so this branch
                // stops a second error broadcast.
                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    // Already reported above.
                } else if ((playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // This receives the expanded playlist, before the current playlist is
                    // replaced.
                    AudioService.playlistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(newPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpand) {
                        // Saving happens after the expanded broadcast, so listeners get EXPANDED
                        // and then SAVED or an error as separate broadcasts.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever getCurrentPlaylist holds now; if nothing has been loaded or
                // expanded, savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL_PLAYLIST_MANGER.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        			
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, ahead of the worker queue,
        // which is why it can interrupt a running load or expand.
        if (intent != null && ACTION_CANCEL_PLAYLIST_MANGER.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and reaches onHandleIntent, where its branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the header reads cleanly and the age test passes; otherwise
     * it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field, not a local, so onStartCommand and onDestroy can cancel this read.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is sampled before the header read, so time spent reading does not
                // count toward the file's age.
                final long startTime = System.currentTimeMillis();
                playlistLoader.readHeader(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: start 10,000 and file timestamp 4,000 give an age of 6,000 ms,
                    // which passes a max of 86,400,000; a timestamp later than the start gives a
                    // negative age and STALE unless the max is zero or less.
                    final long fileAgeMillisecs = startTime - playlistLoader.timestampMillis;
                    // A max age of zero or less accepts a playlist of any age
                    if (maxAgeMillisecs <= 0 || (fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs)) {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Called before onHandleIntent broadcasts or sets the current playlist,
                        // and even if a cancel is detected afterward.
                        AudioService.playlistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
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
     * Success sends PLAYLIST_SAVED and returns early; any invalid input or IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field's loader with one wrapping the playlist to write; onDestroy skips
            // cancelling it while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Stores the status in shared preferences so it can be queried from other components
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(SHARED_PREF_STATUS, newStatus.name());
                // commit writes synchronously, so once this returns, readStatus from any component
                // in the process sees the new value.
                e.commit();
            }
        }
    }

    /**
     * Carries the status set just before the call as the reason; the filename and playlist id are
     * added only when known.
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
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // Expanding also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // Expanding also counts as saving, since an expand intent can end in a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored name back
     * to the enum.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(SHARED_PREF_STATUS)) {
            String statusString = sp.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Static so other classes can read the shared playlist without binding to the service.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
