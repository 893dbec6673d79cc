/*
 * Keeps the audio cache map for the currently opened cache file, starts downloads into it and
 * follows them to the end through local broadcasts. Work is handed by intent to separate services
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater). Their results return as
 * local broadcasts to four inner receivers registered in onCreate, which update the map's states
 * and rebroadcast them under the AudioCache action prefix for screens to follow. A static registry
 * keyed by cache filename passes map objects by name between this service and the saver, loader
 * and merge steps. While any download counted in activeDownloads runs, the service stays in the
 * foreground with a progress notification. When the count falls to zero it saves the current map
 * if it changed since the last confirmed save, then leaves the foreground.
 */
package com.mivorio.dev683406.app1001962;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves bound callers through its public methods and started intents through onStartCommand; both
 * routes act on the same cacheMap and counters, so every handler runs against one shared state.
 */
public class AudioCacheService extends Service implements BackgroundTask {

    /**
     * Local broadcast channel used both to receive worker results and to publish AudioCache
     * broadcasts; assigned in onCreate, and every send and receiver registration in this service
     * goes through it.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Map for currentFilename; replaced by switchTo and by merge-and-delete loads and set to null
     * in onDestroy, which is why each public accessor checks it for null before use.
     */
    AudioCacheMap cacheMap;

    /**
     * Downloads holding the foreground: raised once by each startDownload call that is not already
     * pending, lowered when one is found cached, finishes, is cancelled or fails; clamped at zero,
     * and reaching zero triggers saveCurrent and stopForeground.
     */
    private int activeDownloads;

    /**
     * Source URIs with a download in flight; created lazily and set back to null whenever the last
     * one is removed, so every reader has to allow for null.
     */
    private Set<String> pendingUris;

    /**
     * Name of the cache file that cacheMap belongs to; empty until openFile names one, and an
     * empty name marks the map as still unnamed, which openFile treats as a new cache.
     */
    private String currentFilename;

    /**
     * A filename whose load is started once the running save ends; when non-empty after SAVED,
     * CANCELLED or ERROR from the saver, the saver receiver starts the loader for it and clears
     * it.
     */
    private String pendingFilename;
    /**
     * The receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy; the null checks in onCreate prevent registering the same kind twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Wall-clock times compared by isChanged: lastChangeTime moves on every status change and
     * after each load, lastSaveTime only when a SAVED broadcast matches savingFilename. Example: a
     * change at 1000 and a confirmed save at 1200 leave isChanged false until the next change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * File being saved right now; startSaver refuses another save under the same name until a
     * saver broadcast for it clears this, and saver broadcasts for any other name are ignored.
     */
    private String savingFilename;
    /**
     * File being loaded by startLoader; it blocks a duplicate start of the same name, and loader
     * CANCELLED, FILE_NOT_FOUND and ERROR broadcasts for plain loads are acted on only for this
     * name.
     */
    private String loadingFilename;

    /**
     * Process-wide registry reached through registerCacheMap and getCacheMap; it is null until the
     * first registration, so lookups before that return null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Optional extra observer; statusCallback forwards each status change to it after the
     * STATUS_CHANGE broadcast has gone out.
     */
    private BackgroundTask.StatusListener listener;


    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so content text and progress set for one
     * download stay on the builder until the next update overwrites them.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Receives the results of AudioCacheUpdater, which records downloads that finished for a cache
     * file other than the current one.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Stores a map under key, or removes the entry when cacheMap is null; a null or empty key is
     * ignored. ConcurrentHashMap rejects null values, which is why a null map turns into a removal
     * rather than a put.
     */
    public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
        if ((key != null) && (key.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(key, cacheMap);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns the map registered under key, or null for a null or empty key, an unknown key, or
     * before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if ((key != null) && (key.length() > 0)) {
            if (cacheMaps != null) {
                return cacheMaps.get(key);
            }
        }
        return null;
    }

    /**
     * Given to every map this service adopts; turns a map's delete result into a DELETED
     * broadcast, or into an ERROR broadcast whose localized message names the path that could not
     * be deleted.
     */
    private AudioCacheMap.CacheDeleteCallback mapCallback = new AudioCacheMap.CacheDeleteCallback() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                sendDeleted(key, path);
            } else {
                sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Starts a save of the current map only when a status change or load happened after the last
     * confirmed save. startSaver also drops an empty currentFilename, so an unnamed map is never
     * saved from here.
     */
    private void saveCurrent() {
        if (isChanged()) {
            long now = System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Records in the private AudioCacheService preferences that filename must not be loaded for
     * merging again; mergeAndDelete reads the same notfound_ prefixed key and skips such names.
     * apply writes in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under filename before the saver starts, so the saver service can fetch
     * it by that name. Empty names, a null map and a name already being saved are skipped;
     * savingFilename stays set until a saver broadcast for it clears it.
     */
    private void startSaver(final String filename, final AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0) && (cacheMap != null) && (!filename.equals(savingFilename))) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            intent.putExtra("com.mivorio.dev683406.app1001962.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Attached to the current map as its statusListener; each status change stamps lastChangeTime,
     * which makes isChanged true, and is broadcast as STATUS_CHANGE carrying the state's enum name
     * and the item key.
     */
    private BackgroundTask.StatusListener statusCallback = new BackgroundTask.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev683406.app1001962.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev683406.app1001962.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev683406.app1001962.extra.FILE", key);
            broadcaster.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Makes filename the current cache. With no registered map, a fresh empty map (or, for a new
     * cache, the previous unnamed map) is registered and a load is started, so the entries arrive
     * later through the LOADED broadcast.
     */
    private void switchTo(String filename, boolean newCache) {
        // Any map already registered under this name is adopted; otherwise the current map is kept
        // or replaced and a load is started.
        AudioCacheMap newMap = getCacheMap(filename);

        if (newMap == null) {
            // keep the previous, still unnamed cache so its entries are merged once loaded
            if (!newCache || (cacheMap == null)) {
                cacheMap = new AudioCacheMap(mapCallback);
            }
            // Listener and registration are set before startLoader, so status changes made while
            // waiting are recorded, and the LOADED handling later calls switchTo again, which then
            // finds a registered map.
            cacheMap.statusListener = statusCallback;
            registerCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            // The adopted map gets this service's callbacks, so its deletes and status changes
            // reach this service's broadcasts and change time.
            newMap.deleteCallback = mapCallback;
            newMap.statusListener = statusCallback;

            // carry the entries of the previous, still unnamed cache over
            if (newCache && (cacheMap != null) && (newMap != cacheMap)) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }
        // Updated on both branches, so downloads started from now on tag their intents with the
        // new name and the downloader receiver treats their results as current.
        currentFilename = filename;
    }

    /**
     * Starts with empty names and an unnamed map so the accessors work before any file is opened;
     * onCreate replaces this map only if it is null or the shared EMPTY instance.
     */
    public AudioCacheService() {
        currentFilename = "";
        pendingFilename = "";
        cacheMap = new AudioCacheMap(mapCallback);
    }

    /**
     * True when a change was stamped after the last confirmed save; both times start at zero, so a
     * fresh service reports no change.
     */
    private boolean isChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Builds the ongoing download notification once, on the audio_cache channel that onCreate
     * creates; setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which can differ from currentFilename when a
     * SAVE_CACHE intent names another file.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * ArraySet holds each URI once, so a URI reported as downloading twice is still cleared by a
     * single removal when it ends.
     */
    private void addPending(String key) {
        if (pendingUris == null) {
            pendingUris = new ArraySet<>();
        }
        pendingUris.add(key);
    }

    /**
     * Undoes the raise of a startDownload that did not hand work to the downloader. Example: one
     * download running gives a count of 1, a second request raises it to 2, finds its file cached
     * and drops it back to 1, so the notification stays.
     */
    private void releaseDownload() {
        activeDownloads--;
        if ((activeDownloads <= 0)) {
            activeDownloads = 0;
            saveCurrent();

            stopForeground(true);
        }
    }

    /**
     * Binding hands out a ServiceBinder wrapping this instance, through which callers reach the
     * public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the broadcast channel, the notification channel and the four receivers; every
     * handler sends through broadcaster, so this has to run before any download, load or save.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from API 26 on; the channel id must match the builder's
        // audio_cache id, and low importance with no lights, vibration, badge or lock-screen
        // content keeps the download notice quiet.
        if (Build.VERSION.SDK_INT >= 26) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The map from the constructor is kept; only a missing map or the shared EMPTY instance is
        // replaced, so the status listener is never attached to EMPTY.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapCallback);
        }
        cacheMap.statusListener = statusCallback;

        if (downloaderReceiver == null) {
            // Downloader results for every cache file arrive here, including downloads started
            // while another file was open.
            IntentFilter filter = new IntentFilter("com.mivorio.dev683406.app1001962.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev683406.app1001962.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev683406.app1001962.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev683406.app1001962.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev683406.app1001962.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev683406.app1001962.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev683406.app1001962.AudioCacheSaver.broadcast.ERROR");
            filter.addAction("com.mivorio.dev683406.app1001962.AudioCacheSaver.broadcast.CANCELLED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Starts with no save recorded as running, so the first startSaver is not blocked
                // by a stale name.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev683406.app1001962.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev683406.app1001962.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev683406.app1001962.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev683406.app1001962.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                // Starts with no load recorded as running, so the first startLoader is not
                // blocked.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev683406.app1001962.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev683406.app1001962.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev683406.app1001962.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /**
     * Receivers are removed before saveCurrent, so this instance never sees the reply to its final
     * save. startSaver has already registered the map under its name before cacheMap is nulled, so
     * the saver can still fetch it; the callbacks are detached afterwards.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrent();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches started intents by action; START and SET_ITEM do nothing beyond keeping the
     * service started. START_NOT_STICKY means the system does not recreate the service after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev683406.app1001962.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev683406.app1001962.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.FILENAME");

            // A missing FILENAME extra falls back to the current file; when neither is set the
            // name stays empty and startSaver ignores it.
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED the save happens only when isChanged; without it a save starts
            // even when nothing changed.
            boolean changedOnly = intent.getBooleanExtra("com.mivorio.dev683406.app1001962.extra.ONLY_IF_CHANGED", false);

            if (!changedOnly || (isChanged())) {
                saveCache(filename);
            }

        } else if (action.equals("com.mivorio.dev683406.app1001962.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.FILENAME");

            // Same fallback as for saving; startLoader then ignores an empty name or a name that
            // is already loading.
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }

            startLoader(filename);

        } else if (action.equals("com.mivorio.dev683406.app1001962.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev683406.app1001962.AudioCache.action.DOWNLOAD")) {
            // The extras map one to one onto startDownload's parameters; an absent AUTOPLAY_INTENT
            // arrives as null.
            String fromUri = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI");
            boolean overWrite = intent.getBooleanExtra("com.mivorio.dev683406.app1001962.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, overWrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.mivorio.dev683406.app1001962.AudioCache.action.DELETE")) {
            // FROM_URI serves as the cache key here, the same value downloads were started with.
            String fromUri = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI");

            deleteCached(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Starts AudioCacheLoader for filename unless it is empty or already loading; the loader
     * answers with broadcasts handled by AudioCacheLoaderReceiver. A queued pending load of the
     * same name is covered by this start, so it is cleared.
     */
    final void startLoader(String filename) {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename))) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev683406.app1001962.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * The broadcasts after which a screen brings its rows' cache states up to date.
     */
    static IntentFilter getStatusFilter() {
        IntentFilter filter = new IntentFilter();
        // Each short name becomes a full AudioCache action, e.g. DELETED becomes
        // com.mivorio.dev683406.app1001962.AudioCache.broadcast.DELETED; STATUS_CHANGE and SAVED
        // are not part of this filter.
        for (String action : new String[]{"LOADED", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "CANCELLED", "ERROR"}) {
            filter.addAction("com.mivorio.dev683406.app1001962.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Generic ERROR broadcast with an empty FILE extra and no message, used when a worker gave no
     * message or a whole cache file failed to load or save.
     */
    final void sendError() {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.mivorio.dev683406.app1001962.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev683406.app1001962.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Tells listeners that the entries of filename are now in the current map, after a plain load
     * or a merge-and-delete load.
     */
    final void sendLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev683406.app1001962.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev683406.app1001962.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries a cache filename in FILENAME and goes out under the same CANCELLED action as
     * cancelled downloads, which carry FROM_URI instead, so receivers tell them apart by the
     * extra.
     */
    final void sendCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev683406.app1001962.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev683406.app1001962.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent after a finished download, both by the downloader receiver and by the updater receiver.
     */
    final void sendDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev683406.app1001962.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev683406.app1001962.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * FROM_URI carries the item key and TO_PATH the file that was removed.
     */
    final void sendDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev683406.app1001962.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev683406.app1001962.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * ERROR broadcast naming the affected key and the message to show; the FILE extra lets screens
     * attach the error to one row.
     */
    final void sendErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev683406.app1001962.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev683406.app1001962.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev683406.app1001962.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Asks the loader to load another cache file with MERGE_AND_DELETE set; on LOADED the current
     * map is merged into it, the loaded map becomes current and the old file is deleted. The
     * current file and names marked not found are skipped. It starts the loader directly rather
     * than through startLoader, so loadingFilename is untouched and a plain load can run
     * alongside.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean mark = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    mark = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!mark) {
                if (!filename.equals(currentFilename)) {
                    final Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev683406.app1001962.extra.FILENAME", filename);
                    intent.putExtra("com.mivorio.dev683406.app1001962.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns at once when filename is already current. A named current map is registered and
     * saved under its old name before switching; an unnamed one (empty currentFilename) is passed
     * on as a new cache so its entries join the opened file. An empty filename does nothing.
     */
    public final void openFile(String filename) {
        boolean newCache = false;
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    AudioCacheService.registerCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                } else {
                    newCache = true;
                }
            }
            switchTo(filename, newCache);
        }
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String uri) {
        return ((pendingUris != null) && (uri != null) && pendingUris.contains(uri));
    }

    /**
     * Download with no overwrite and no autoplay, reporting the same result as startDownload.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present
     * (ALREADY_IN_CACHE is broadcast), or handed to FileDownloader; false when there is no map,
     * the URI is empty, or CacheSettings reports no cache available. Every path after the raise
     * either leaves the download counted as pending or calls releaseDownload.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        Intent intent;

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Raised before startForeground so each release path below has a raise to undo.
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);

        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {

            // A cached entry counts only if its file still exists; otherwise the download proceeds
            // and the entry gets a new path.
            if (!overwrite && cacheMap.isInCache(fromUri)) {
                String destPath = cacheMap.getCachePath(fromUri);
                File file = new File(destPath);

                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

                    intent = new Intent();
                    intent.setAction("com.mivorio.dev683406.app1001962.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev683406.app1001962.extra.TO_PATH", destPath);
                    broadcaster.sendBroadcast(intent);

                    releaseDownload();
                    return true;
                }
            }

            // The entry is queued and given a fresh cache path before the downloader starts, so
            // the map already points at the destination; the directory is created first in case it
            // does not exist yet.
            if (CacheSettings.isCacheAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                new File(cacheMap.getCacheDirectory()).mkdirs();

                String toPath = cacheMap.createCachePath(fromUri);
                cacheMap.setCachePath(fromUri, toPath);

                intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev683406.app1001962.extra.TO_PATH", cacheMap.getCachePath(fromUri));
                intent.putExtra("com.mivorio.dev683406.app1001962.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY", autoPlay);
                // The current filename travels with the download so its result can be routed back
                // to this file even if another file is open when it finishes.
                intent.putExtra("com.mivorio.dev683406.app1001962.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mivorio.dev683406.app1001962.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoPlayIntent != null) {
                    intent.putExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }

                // OVERWRITE is sent as false whatever the overwrite argument; that argument only
                // decides whether the cached-file check above is skipped.
                intent.putExtra("com.mivorio.dev683406.app1001962.extra.OVERWRITE", false);
                ArrayList<String> array = new ArrayList<>();
                array.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev683406.app1001962.extra.UNACCEPTABLE_MIME_TYPES", array);

                startService(intent);

                // Marked pending after the start, so a second request for the same URI returns
                // early without raising the count again.
                addPending(fromUri);
                return true;
            }
        }
        releaseDownload();
        return false;
    }

    /**
     * Only queued or downloading items get a CANCEL sent to FileDownloader; the outcome returns as
     * a CANCELLED broadcast, which lowers the count. Items in any other state are left as they
     * are.
     */
    public final void cancelDownload(final String key) {
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            final CacheItem.CacheState state = cacheMap.getState(key);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent("com.mivorio.dev683406.app1001962.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev683406.app1001962.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev683406.app1001962.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once the key passes the map, cache and isInCache checks, even when its path is
     * empty or its file is gone; false otherwise. An existing file is deleted by AsyncFileTask,
     * and only on success is the entry reset and DELETED broadcast; a missing file resets the
     * entry at once without a broadcast.
     */
    public final boolean deleteCached(final String key) {
        if ((cacheMap != null) && (key != null) && (key.length() > 0) && CacheSettings.isCacheAvailable() && cacheMap.isInCache(key)) {
            final String path = cacheMap.getCachePath(key);
            if ((path != null) && (path.length() > 0)) {
                File file = new File(path);
                if (file.exists()) {
                    new AsyncFileTask(new AsyncFileTask.TaskCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cacheMap.setDownloaded(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                sendDeleted(key, path);
                            } else {
                                sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                } else {
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty once onDestroy has dropped the map.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getCacheItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        if (cacheMap != null) {
            return cacheMap.isTracked(key);
        }
        return false;
    }

    public final boolean isInCache(String key) {
        if (cacheMap != null) {
            return cacheMap.isInCache(key);
        }
        return false;
    }

    /**
     * Empty string instead of null when there is no map, so callers can test length.
     */
    public final String getCachePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getCachePath(key);
        }
        return "";
    }

    public final void setDownloadedFlag(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, state);
        }
    }

    /**
     * Forwards to the map's setProgress for the given key.
     */
    public final void setProgress2(String key, int progress2) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress2);
        }
    }

    /**
     * Applies downloader broadcasts to the current map when they carry the current filename or
     * concern a URI the map tracks, then rebroadcasts them under AudioCache actions. Only
     * downloads recognized as current or pending lower activeDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.AUDIO_CACHE_FILENAME");

            // Matches the AUDIO_CACHE_FILENAME extra that startDownload and cancelDownload put on
            // their intents against the file open now.
            boolean current = ((filename != null) && filename.equals(currentFilename));

            if ("com.mivorio.dev683406.app1001962.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // Adding the URI here also makes a later startDownload for the same URI
                        // return early while the download runs.
                        addPending(fromUri);

                        Intent intent2;
                        intent2 = new Intent();
                        intent2.setAction("com.mivorio.dev683406.app1001962.AudioCache.broadcast.DOWNLOADING");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI", fromUri);
                        intent2.putExtra("com.mivorio.dev683406.app1001962.extra.TO_PATH", toPath);
                        broadcaster.sendBroadcast(intent2);
                    }
                }

            }

            if ("com.mivorio.dev683406.app1001962.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.TO_PATH");

                        // The map is updated before autoplay and before the DOWNLOADED broadcast,
                        // so both observe the finished entry.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored; the download still
                                    // counts as finished.
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                    // ignore
                                }
                            }
                        }

                        // Read before the URI leaves pendingUris, since removing it first would
                        // make isPending false.
                        boolean processed = current || isPending(fromUri);
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        sendDownloaded(fromUri, toPath);

                        if (processed) {
                            activeDownloads--;
                            if ((activeDownloads <= 0)) {
                                activeDownloads = 0;
                                saveCurrent();

                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file, let the updater record it there
                    if (!current) {
                        // This runs for every non-current download, including ones the current map
                        // tracks and has just updated above, so such a download is recorded in
                        // both files.
                        String toPath = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.TO_PATH");
                        // Needs a filename, URI and path; the whole downloader intent is copied so
                        // the autoplay extras reach the updater, which reports back through
                        // AudioCacheUpdater broadcasts.
                        if ((filename != null) && !filename.isEmpty() && (fromUri != null) && !fromUri.isEmpty() && (toPath != null) && !toPath.isEmpty()) {
                            Intent intentUpdater = new Intent("com.mivorio.dev683406.app1001962.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                intentUpdater.putExtras(intent.getExtras());
                            }
                            intentUpdater.putExtra("com.mivorio.dev683406.app1001962.extra.AUDIO_CACHE_FILENAME", filename);
                            intentUpdater.putExtra("com.mivorio.dev683406.app1001962.extra.KEY", fromUri);
                            intentUpdater.putExtra("com.mivorio.dev683406.app1001962.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, intentUpdater);
                        }
                    }
                }
                return;
            }

            // Only the notification is refreshed here; the map's progress value is not touched.
            if ("com.mivorio.dev683406.app1001962.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || cacheMap.isTracked(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev683406.app1001962.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev683406.app1001962.extra.TOTAL_BYTES", 0);
                        String destPath = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.TO_PATH");
                        String text = "";

                        if (destPath != null) {
                            // The text is the part after the last slash, or after the last
                            // backslash when there is no slash; e.g. /data/cache/a1.mp3 shows
                            // a1.mp3, and a path with neither is shown whole.
                            int index = destPath.lastIndexOf('/');
                            if (index < 0) {
                                index = destPath.lastIndexOf('\\');
                            }
                            text = (index >= 0) ? destPath.substring(index + 1) :
                                    destPath;
                        }
                        // Notifying under the id used for startForeground replaces the foreground
                        // notification in place rather than adding a second one.
                        Notification notification = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Issue the notification
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

                return;
            }

            // Status and broadcast go out for any matching URI, but the count drops only for
            // downloads this service counted.
            if ("com.mivorio.dev683406.app1001962.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || cacheMap.isTracked(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        Intent intent2 = new Intent();
                        intent2.setAction("com.mivorio.dev683406.app1001962.AudioCache.broadcast.CANCELLED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI", fromUri);
                        broadcaster.sendBroadcast(intent2);

                        if (current || isPending(fromUri)) {
                            if (pendingUris != null) {
                                pendingUris.remove(fromUri);
                                if (pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }

                            activeDownloads--;
                            if ((activeDownloads <= 0)) {
                                activeDownloads = 0;
                                saveCurrent();

                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            // A worker message becomes an ERROR naming the URI; without one the generic sendError
            // is used, which carries no URI.
            if ("com.mivorio.dev683406.app1001962.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || cacheMap.isTracked(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        String message = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.ERROR_MESSAGE");

                        if ((message != null) && (message.length() > 0)) {
                            sendErrorMessage(fromUri, message);
                        } else {
                            sendError();
                        }

                        if (current || isPending(fromUri)) {
                            if (pendingUris != null) {
                                pendingUris.remove(fromUri);
                                if (pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }

                            activeDownloads--;
                            if ((activeDownloads <= 0)) {
                                activeDownloads = 0;
                                saveCurrent();

                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Acts only on results for the name in savingFilename; any outcome clears it, so the file can
     * be saved again, and starts a load queued in pendingFilename. Only SAVED advances
     * lastSaveTime, so after CANCELLED or ERROR isChanged stays true and the next saveCurrent
     * tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev683406.app1001962.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // lastSaveTime takes the time of reception, so changes stamped before this
                    // moment, including ones made while the save ran, count as saved.
                    lastSaveTime = System.currentTimeMillis();

                    Intent intent2 = new Intent();
                    intent2.setAction("com.mivorio.dev683406.app1001962.AudioCache.broadcast.SAVED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.mivorio.dev683406.app1001962.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(intent2);

                    savingFilename = "";

                    if ((pendingFilename != null) && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev683406.app1001962.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    sendCancelled(filename);

                    savingFilename = "";

                    if ((pendingFilename != null) && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev683406.app1001962.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    sendError();

                    savingFilename = "";

                    if ((pendingFilename != null) && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Two kinds of loads report here: plain loads started by startLoader and merge-and-delete
     * loads started by mergeAndDelete, told apart by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev683406.app1001962.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    if (intent.getBooleanExtra("com.mivorio.dev683406.app1001962.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded cache into the current one, then drop the old file
                        if ((filename != null) && (filename.length() > 0) && (!filename.equals(currentFilename))) {
                            // The loaded map is looked up in the static registry by the old file's
                            // name; when none is registered, nothing is merged or deleted and no
                            // LOADED goes out.
                            AudioCacheMap audioCacheMap = getCacheMap(filename);
                            if (audioCacheMap != null) {
                                audioCacheMap.deleteCallback = mapCallback;
                                audioCacheMap.statusListener = statusCallback;

                                // The current map's entries merge into the loaded one, which then
                                // becomes the current map and replaces the previous object
                                // registered under currentFilename.
                                if ((audioCacheMap != cacheMap) && (cacheMap != null)) {
                                    audioCacheMap.merge(cacheMap);
                                }

                                cacheMap = audioCacheMap;

                                registerCacheMap(currentFilename, cacheMap);

                                // getFileStreamPath resolves the name in the app's private files
                                // directory; the result of the delete is ignored.
                                File jfile = AudioCacheService.this.getFileStreamPath(filename);
                                String path = jfile.getAbsolutePath();
                                if (jfile.exists()) {
                                    new AsyncFileTask(new AsyncFileTask.TaskCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(path);
                                }

                                // Marking the name keeps a later mergeAndDelete from loading the
                                // deleted file again, and the registry entry under the old name is
                                // dropped.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                // Stamping a change makes the merged map due for the next save.
                                lastChangeTime = System.currentTimeMillis();

                                sendLoaded(filename);
                            }
                        }
                    } else {
                        // A plain load result is applied only if its file is still current; a
                        // result for a file switched away from is dropped, leaving loadingFilename
                        // unchanged.
                        if (filename.equals(currentFilename)) {

                            // With newCache true, switchTo adopts the registered loaded map and
                            // merges the map used while waiting into it, so entries added during
                            // the load are kept; if the registry still holds that waiting map
                            // itself, no merge happens.
                            switchTo(filename, true);

                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            sendLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
                return;
            }

            // Frees the load slot so the same file can be loaded again.
            if ("com.mivorio.dev683406.app1001962.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename)) {
                    sendCancelled(filename);

                    loadingFilename = "";
                }
                return;
            }

            // For merge-and-delete loads the name is marked so mergeAndDelete stops asking for it;
            // for the plain load in progress an ERROR goes out and the load slot is freed.
            if ("com.mivorio.dev683406.app1001962.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.FILENAME");

                if (intent.getBooleanExtra("com.mivorio.dev683406.app1001962.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && filename.equals(loadingFilename)) {
                    sendError();

                    loadingFilename = "";
                }
                return;
            }

            // Errors of merge-and-delete loads are ignored and the name is not marked, so
            // mergeAndDelete may try that file again.
            if ("com.mivorio.dev683406.app1001962.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.FILENAME");

                if (!intent.getBooleanExtra("com.mivorio.dev683406.app1001962.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        sendError();

                        loadingFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Finishes downloads that were routed to AudioCacheUpdater because they belonged to another
     * cache file. SAVED fires autoplay and broadcasts DOWNLOADED; any outcome for a URI still in
     * pendingUris releases its share of activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev683406.app1001962.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                                // ignore
                            }
                        }
                    }

                    // DOWNLOADED goes out either way; only a URI still pending lowers the count. A
                    // URI the downloader receiver already cleared, because the current map tracks
                    // it, gets only the broadcast here, so DOWNLOADED can go out twice for it.
                    if (isPending(key)) {
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        sendDownloaded(key, toPath);

                        activeDownloads--;
                        if ((activeDownloads <= 0)) {
                            activeDownloads = 0;
                            saveCurrent();

                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(key, toPath);
                    }
                }
                return;
            }

            // Cancellation only releases the count and pending entry; no AudioCache broadcast is
            // sent for it here.
            if ("com.mivorio.dev683406.app1001962.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.KEY");

                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingUris != null) {
                        pendingUris.remove(key);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }

                    activeDownloads--;
                    if ((activeDownloads <= 0)) {
                        activeDownloads = 0;
                        saveCurrent();

                        stopForeground(true);
                    }
                }
                return;
            }

            // Same release as for cancellation; the updater's error sends no ERROR broadcast from
            // this receiver.
            if ("com.mivorio.dev683406.app1001962.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.KEY");

                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingUris != null) {
                        pendingUris.remove(key);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }

                    activeDownloads--;
                    if ((activeDownloads <= 0)) {
                        activeDownloads = 0;
                        saveCurrent();

                        stopForeground(true);
                    }
                }
            }
        }
    }
}
