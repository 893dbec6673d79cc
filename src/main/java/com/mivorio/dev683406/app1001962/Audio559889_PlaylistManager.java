/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as an in-process local broadcast. A load reads a saved file's header and
 * checks its age. On success it stores the playlist in a static slot that expand and save then
 * read. An expand builds a new playlist from four resource string arrays plus the stored
 * playlist's metadata, and can save it right after. Each step writes a status name into private
 * shared preferences, so the static query methods can answer from any context even after this
 * service has stopped, while a cancel request is acted on in onStartCommand before the queue
 * reaches it.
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

public class Audio559889_PlaylistManager extends IntentService {
    public static final String BROADCAST_ERROR = "com.mivorio.dev683406.app1001962.Audio559889.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev683406.app1001962.Audio559889.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev683406.app1001962.Audio559889.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev683406.app1001962.Audio559889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev683406.app1001962.Audio559889.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * One day in milliseconds, used when a load intent carries no max-age extra; createLoadIntent
     * always sends 0 instead, which turns the age check off.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Status is kept in this private preferences file as well as in the field, so other components
     * can read it through the static getters.
     */
    private static final String PREFSFILE = "com.mivorio.dev683406.app1001962.Audio559889.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";
    private static final String ACTION_PREFIX = "com.mivorio.dev683406.app1001962.Audio559889.PlaylistManager.";
    private static final String ACTION_LOAD = "com.mivorio.dev683406.app1001962.Audio559889.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev683406.app1001962.Audio559889.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev683406.app1001962.Audio559889.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev683406.app1001962.Audio559889.PlaylistManager.action.CANCEL";
    /**
     * Static so the playlist outlives each service instance; set by a successful load or expand,
     * or by setSharedPlaylist, and read by expand and save.
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a cancel intent and read on the worker thread, hence volatile; it
     * is never reset, so it holds for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel the worker thread's expander and
     * loader from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    public Audio559889_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio559889_PlaylistManager");
    }

    /**
     * Broadcasts PLAYLIST_SAVED with the filename on success; a null playlist, a null or empty
     * filename, or an IOException sets ERROR_SAVING and sends an error broadcast instead. The
     * loader is stored in the field so onStartCommand can cancel it, though onDestroy leaves it
     * alone while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }

    /**
     * Returns the playlist only when the header read succeeds and the age passes, else null.
     * Example: with maxAge 86400000 and a header stamped 3600000 ms before now, age is 3600000, so
     * the body is read; stamped 90000000 ms before, the result is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Now is sampled before the header read, so the read's own duration is not added
                // to the age.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.readHeader(this, filename);
                // A cancelled or failed header read leaves playlist null and the status unchanged
                // here; onHandleIntent then checks for cancellation.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = currentTimeMillis - this.loader.timestampMillis;
                    // With a positive max age, saved playlists that are too old or dated in the future are stale
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the new playlist before onHandleIntent
                        // broadcasts it.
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
     * Builds an explicit LOAD intent for this service with max age 0, so the saved playlist is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio559889_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every action and broadcast constant in this class starts with this string.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets another class seed the playlist that a later expand or save intent will use.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Each failure goes out as BROADCAST_ERROR carrying the current status name, so setStatus must
     * run first; the filename and playlist id extras are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() blocks until written, which is acceptable because every caller runs on the worker
     * thread.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFSFILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(PREFS_STATUS_KEY, playlistStatus.name());
                edit.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Counts EXPANDING as loading as well.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expand may be followed by a save when
     * SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gives UNKNOWN when no status has been written yet; stored values come only from setStatus
     * via name(), so valueOf maps them back.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFSFILE, Context.MODE_PRIVATE);
        if (sharedPreferences == null || !sharedPreferences.contains(PREFS_STATUS_KEY)) {
            return playlistStatus;
        }
        return PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the manager is ready for every broadcast.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is cancelled, but the loader is left running while status is SAVING
        // so a save is not cut short; a started or running expander is cancelled in either case.
        if (this.status != PlaylistStatus.SAVING) {
            if (!(this.loader == null || (!this.loader.isReading() && !this.loader.isWriting()))) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (!(this.expander == null || (!this.expander.isRunning() && !this.expander.isStarted()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread because the worker handles intents one at a time and
        // would reach this only after the current job; setting the flag and cancelling the loader
        // and expander lets that job stop early.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // Every intent, cancel included, is still queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra falls back to one day; zero or a negative value turns
                // the age check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // An absent or empty filename fails fast with ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                Playlist loaded = loadPlaylist(filename, maxAge);
                // Cancellation wins over a result: even a loaded playlist is dropped and reported
                // as CANCELLED_LOADING.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else if (loaded != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers calling getSharedPlaylist see the
                    // new playlist.
                    sharedPlaylist = loaded;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra tells receivers why nothing loaded, for example STALE or
                    // NOT_FOUND.
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a playlist already in sharedPlaylist; without one the request
                // ends with ERROR_EXPANDING and no ids.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = sharedPlaylist;
                String playlistId;
                if (playlist != null) {
                    // All four array resource ids must be supplied; the default 0 is not a valid
                    // resource id, so getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    playlistId = playlist.id;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is set and the filename is not empty; a
                    // null filename still passes this test and then fails inside savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded;
                    // A cancel that arrived before expansion starts skips the work entirely.
                    if (this.cancelled) {
                        expanded = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else {
                        Resources resources;
                        expanded = null;
                        if (!(playlist == null || (resources = getResources()) == null)) {
                            // The new expander takes the source playlist's id and name, and its
                            // author, link, description and image URL are copied below, so only
                            // the tracks come from the resource arrays.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander currentExpander = this.expander;
                                currentExpander.author = playlist.author;
                                currentExpander.link = playlist.link;
                                currentExpander.description = playlist.description;
                                currentExpander.imageUrl = playlist.imageUrl;
                                expanded = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after the build, so a cancel during expansion discards the result as
                    // CANCELLED_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // This receives the expanded playlist. sharedPlaylist switches to it below.
                            AudioService.playlistExpanded(expanded);
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                            // The save runs on the same worker thread, moving the status from
                            // EXPANDED on to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                                return;
                            }
                            return;
                        }
                        // A null build result is reported as ERROR_EXPANDING with the source
                        // playlist id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever sharedPlaylist holds; if nothing has been loaded, expanded or
                // set, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
                // Cancel was already acted on in onStartCommand, so nothing remains to do when it
                // reaches the queue.
                ACTION_CANCEL.equals(action);
            }
        }
    }
}
