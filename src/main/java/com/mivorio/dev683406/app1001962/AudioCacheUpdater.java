/*
 * IntentService that, on its worker thread and under the cache's foreground notification, loads
 * the map for the named cache file. It marks KEY as downloaded at PATH, writes the file back and
 * broadcasts the outcome.
 */
package com.mivorio.dev683406.app1001962;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;

/**
 * Records a finished download in another cache file than the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH), saves that file, and answers SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.mivorio.dev683406.app1001962.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            // A map registered with AudioCacheService is updated in place; otherwise the file is
            // read, and a missing file starts an empty map.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(file);
                } catch (NoSuchFileException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // The path and the downloaded flag are set before setStatus, so a status listener
            // already sees the finished entry.
            map.setCachePath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev683406.app1001962.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
