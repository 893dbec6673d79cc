/*
 * Runs queued download requests on the IntentService worker thread and reports each stage as a
 * local broadcast. onHandleIntent reads the request extras, and downloadFile resolves the target
 * file, holds a Wi-Fi lock and hands the transfer to Downloader with a DownloadProgressListener.
 * onHandleIntent then broadcasts DOWNLOADED or CANCELLED, while failures broadcast ERROR. Cancels
 * arrive through onStartCommand on the main thread, which sets volatile flags on the service and
 * the current listener that the worker side reads. Each broadcast copies the request intent's
 * extras and adds the source URI.
 */
package com.mivorio.dev683406.app1001962;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class FileDownloader extends IntentService {
    // Extras read from the incoming intent
    private static final String EXTRA_FROM_URI = "com.mivorio.dev683406.app1001962.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev683406.app1001962.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev683406.app1001962.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev683406.app1001962.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev683406.app1001962.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev683406.app1001962.extra.TIMESTAMP";
    // Extras used in the public broadcast intents
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev683406.app1001962.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev683406.app1001962.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev683406.app1001962.extra.TOTAL_BYTES";

    // Cancel is handled in onStartCommand
    private static final String ACTION_CANCEL = "com.mivorio.dev683406.app1001962.FileDownloader.action.CANCEL";

    // Broadcasts from this service also use the full package name for the action
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev683406.app1001962.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev683406.app1001962.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev683406.app1001962.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev683406.app1001962.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev683406.app1001962.FileDownloader.broadcast.CANCELLED";

    /**
     * Public aliases of the request keys, so receivers read the source URI and target path from
     * broadcasts under the same keys the request used.
     */
    public static final String EXTRA_FROM_URI_PUBLIC = EXTRA_FROM_URI;
    public static final String EXTRA_TO_PATH_PUBLIC = EXTRA_TO_PATH;

    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread, hence volatile; together with timestamp it identifies the running download for
     * cancel matching.
     */
    private volatile String sourceUri;

    private volatile long timestamp;

    /**
     * Set by an accepted cancel or by onDestroy; onHandleIntent checks it after downloadFile
     * returns to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Sends CANCELLED carrying the request's extras, with the source URI written last so it
     * overrides any copied value.
     */
    private void broadcastCancelled(String fromUri, Intent args) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (args != null) {
            intent.putExtras(args.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI_PUBLIC, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String fromUri, final String errorMessage, Intent args) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (args != null) {
            intent.putExtras(args.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI_PUBLIC, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the file written, the existing file when overwriting is off, or null for null
     * arguments or an IOException, the latter after an ERROR broadcast.
     */
    private @Nullable File downloadFile(@NonNull final String sourceUri,
                                        @NonNull final String targetFile,
                                        final String acceptHeaderString,
                                        final Collection<String> unacceptableMimeTypes,
                                        boolean allowOverwrite,
                                        final Intent args) {
        @Nullable File filePathCallback = null;
        if (sourceUri == null || targetFile == null) return filePathCallback;

        File fileRef = new File(targetFile);
        // A directory target gets a file name guessed from the URL; e.g. target /dl with a URL
        // ending in /a.pdf gives /dl/a.pdf.
        if (fileRef.isDirectory()) {
            String filename = URLUtil.guessFileName(sourceUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            fileRef = new File(fileRef, filename);
        }

        // An existing file with overwrite off is returned without downloading or a DOWNLOADING
        // broadcast, so onHandleIntent still reports it as DOWNLOADED.
        if (!allowOverwrite && fileRef.exists()) {
            return fileRef;
        }

        final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock whatever
                // acquire did.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // continue the download without the lock
                    e.printStackTrace();
                }
            }
            final String absPath = fileRef.getAbsolutePath();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (args != null) {
                intent.putExtras(args.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI_PUBLIC, sourceUri);
            intent.putExtra(EXTRA_TO_PATH_PUBLIC, absPath);
            broadcastManager.sendBroadcast(intent);

            // Stored in the field so onStartCommand and onDestroy can flag this download as
            // cancelled while Downloader runs; the listener gets its own copy of the request
            // intent.
            progressCallback = new DownloadProgressListener(sourceUri, new Intent(args));
            Downloader.download(sourceUri, fileRef, acceptHeaderString, unacceptableMimeTypes, progressCallback);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(sourceUri, e.getMessage(), args);
            return null;
        } finally {
            // Released on every exit path, including the error return, so the lock does not
            // outlive the download.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return fileRef;
    }

    /**
     * Volatile because the worker thread assigns it and the main thread reads it when cancelling.
     */
    volatile DownloadProgressListener progressCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener so a download in progress sees the
        // cancel on its next progress callback.
        cancelled = true;
        if (progressCallback != null) {
            progressCallback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand; queued here too, it is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        final String targetFile = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeaderString = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final Collection<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean allowOverwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Both the source URI and target path are required; a missing one ends the request with an
        // ERROR broadcast.
        if (sourceUri == null || targetFile == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File filePathCallback = downloadFile(sourceUri, targetFile, acceptHeaderString, unacceptableMimeTypes, allowOverwrite, intent);

        // A cancel takes precedence over a returned file, so a download flagged cancelled is
        // reported as CANCELLED even if Downloader finished.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
        } else if (filePathCallback != null) {
            final String fromUri = sourceUri;

            String toPath = filePathCallback.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI_PUBLIC, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH_PUBLIC, toPath);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives, so a cancel acts while
            // onHandleIntent is still busy with the current download.
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long requestedTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                // a cancel request older than the running download is ignored
                final boolean validTimestamp = requestedTimestamp == 0L || timestamp == 0L || requestedTimestamp >= timestamp;
                // Reads as fromUri == null || (non-empty && matches sourceUri && validTimestamp):
                // no URI cancels whatever runs, otherwise URI and age must match. E.g. with a
                // running timestamp of 1000, a cancel stamped 900 is ignored, while 1000, 1500 or
                // 0 is accepted.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(sourceUri) && validTimestamp) {
                    cancelled = true;
                    // With a listener, the CANCELLED broadcast is left to onHandleIntent after
                    // downloadFile returns; without one no download has started, so it is sent
                    // here.
                    if (progressCallback != null) {
                        progressCallback.cancelled = true;
                    } else {
                        broadcastCancelled(sourceUri, intent);
                    }
                    // stop the service lifetime right now
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Created per download; relays progress as PROGRESS broadcasts and reports the cancel flag
     * back to Downloader through onProgress.
     */
    private final class DownloadProgressListener implements Downloader.DownloadCallback {
        private String fromUri;
        private Intent intent;
        private long totalBytes;

        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent intent) {
            super();
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // E.g. 100,000,000 total bytes gives 5,000,000; 10,000,000 gives 500,000, so the
            // 2,097,152 floor wins, as it does before setTotalBytes is called. The double-to-int
            // cast clamps at Integer.MAX_VALUE.
            return Math.max((int) (0.05 * totalBytes), 1024 * 2048); // the larger of 2mb and 5% of the total file size
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Progress is broadcast only until cancelled; the returned flag is how Downloader
            // learns of a cancel.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.intent != null) {
                    intent.putExtras(this.intent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI_PUBLIC, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }
    }
}
