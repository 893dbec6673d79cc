/*
 * Runs playlist loading, expansion and saving as queued background work in an IntentService, one
 * intent at a time on its worker thread, and reports each outcome through local broadcasts. A LOAD
 * reads a file's header, checks its age and then reads the playlist. An EXPAND builds a fuller
 * playlist from four resource string arrays, and a SAVE writes the current playlist to a file.
 * LOAD and EXPAND put their result in a static current playlist that later EXPAND and SAVE
 * requests read, so one of them, or setCurrentPlaylist, must run before those have anything to
 * work on. Each step's status is kept both in a field and in shared preferences, where the static
 * query methods read it; a CANCEL acts at once in onStartCommand rather than waiting in the queue.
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

public class Audio559890_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance in the process and outlives a destroyed service; a
     * playlist loaded by one request stays available to a later EXPAND or SAVE, and it is null
     * until something sets it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * These are volatile because onStartCommand and onDestroy read them on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistLoader fileLoader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    public Audio559890_PlaylistManager() {
        super("Audio559890_PlaylistManager");
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD", so
     * receivers must match the full string.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev683406.app1001962.Audio559890.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp; without this
     * extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio559890_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;    
    }

    /**
     * These checks read the persisted status rather than the field, so any component with a
     * context can call them even when no service instance exists; the value may be left over from
     * a finished service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = null;
        preferences = contextWrapper.getSharedPreferences("com.mivorio.dev683406.app1001962.Audio559890.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast below goes through this local manager, so only receivers registered in
        // this app's process get the results.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If anything was in the middle of (potentially time-consuming) processing ...
        // If it was SAVING, don't cancel the loader, let it run its course, otherwise, cancel it
        if (status != PlaylistStatus.SAVING) {
            // The loader is stopped by marking its state rather than through a method call; the
            // worker later sees this through isCancelled.
            if (fileLoader != null) {
                if (fileLoader.isReading() || fileLoader.isWriting()) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, so an expansion in progress ends as
        // CANCELLED_EXPANDING if the worker reaches its check.
        if (expander != null) {
            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }
        // allow superclass to return normally and be destroyed
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // If is LOAD action ...
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Stored before any work so that isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours; this default applies only when the extra is absent,
                // which createLoadIntent never leaves it.
                long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l);
                // broadcastError reads the status field, so setStatus has to come before it here
                // and at every other error exit.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Checked before the result is used, so a cancelled load neither replaces the
                // current playlist nor sends PLAYLIST_LOADED, whether it was cancelled by a CANCEL
                // intent or by onDestroy.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast goes out, so
                        // receivers can fetch it with getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status carried here is whatever loadPlaylist left, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, which tells receivers why nothing was loaded.
                    broadcastIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            // else if EXPAND action ...
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // note current playlist might be null
                Playlist playlistToExpand = getCurrentPlaylist();
                // Expansion works only on the shared current playlist; with none, it reports
                // ERROR_EXPANDING with neither filename nor id.
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistToExpand.id;
                // Resource ids of the arrays the playlist is expanded from
                int filesResId = intent.getIntExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFilename = intent.getStringExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A missing extra leaves saveFilename null, which still passes this test;
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(saveFilename)) {
                    saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                Playlist expandedPlaylist = null;
                // A CANCEL handled in onStartCommand before this intent came up stops the
                // expansion before any work is done.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                // If current playlist is not null ...
                } else if (playlistToExpand != null) {
                    // If resources are available ...
                    Resources resources = getResources();
                    if (resources != null) {
                        // Create expander
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        // If expander is not null ...
                        if (expander != null) {
                            // Get string arrays from resources
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // copy the system playlist played flags
                            expander.currentIndex = playlistToExpand.currentIndex;
                            // copy the system playlist timestamp
                            expander.repeatMode = playlistToExpand.repeatMode;
                            // copy the user playlist last modified timestamp
                            expander.playOrder = playlistToExpand.playOrder;
                            // copy the user playlist version
                            expander.position = playlistToExpand.position;
                            // expand the playlist
                            expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // build can return after the expander was cancelled from the main thread, and this
                // check keeps such a result from being published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives expandedPlaylist.
                    AudioService.playlistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the expanded broadcast, so receivers hear
                    // PLAYLIST_EXPANDED first and PLAYLIST_SAVED or an error later, while status
                    // moves from EXPANDED through SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            // else if SAVE action ...
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // While the status is SAVING, onDestroy leaves the loader running instead of
                // cancelling it.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME");
                // Saves whichever playlist is current when this intent is handled, which may not
                // be the one that was current when SAVE was sent.
                savePlaylist(getCurrentPlaylist(), filename);
            // else if CANCEL action ...
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // do nothing, as real cancellation is done in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If action is CANCEL ...
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the service to stop, which leads to onDestroy; the CANCEL intent is
            // still passed on and queued, and onHandleIntent ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Kept in the field so that onStartCommand and onDestroy can cancel it while it reads.
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Taken before the header is read, so the time spent reading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                fileLoader.readHeader(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    long timestampAge = now - fileLoader.timestampMillis;
                    // A max age of 0 or less accepts any age. With 86400000, a header 1000 ms old
                    // passes, while one 86400001 ms old or a future timestamp (negative age)
                    // leaves STALE and no playlist.
                    if (maxAgeMilliSecs <= 0l || (timestampAge >= 0l && timestampAge <= maxAgeMilliSecs)) {
                        playlist = fileLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e0) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedOK = false;
        // A null playlist, or a null or empty name, skips saving and falls through to the
        // ERROR_SAVING report below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from a LOAD, so a later CANCEL or onDestroy acts on this
            // save.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            // If loader is null, there is nothing to save with
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                // Set only once save returns without an exception, so an IOException ends in
                // ERROR_SAVING below.
                savedOK = true;
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!savedOK) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preferences together; commit writes synchronously, so the stored
     * status is current before the caller's next broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = null;
        SharedPreferences.Editor editor = null;
        preferences = getSharedPreferences("com.mivorio.dev683406.app1001962.Audio559890.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * filename and playlist id are added only when non-null, so receivers must allow for either to
     * be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
