package com.mivorio.dev683406.app1001962;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.nio.file.NoSuchFileException;

/**
 * Reads a cache file from the app's private files and registers its map under the filename, then
 * answers LOADED, FILE_NOT_FOUND or ERROR with the filename and the MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev683406.app1001962.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(getFileStreamPath(filename)));
        } catch (NoSuchFileException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev683406.app1001962.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
