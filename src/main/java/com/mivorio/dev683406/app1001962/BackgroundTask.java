package com.mivorio.dev683406.app1001962;

/** Work that runs beyond a screen, such as the download cache, and reports each item's state. */
public interface BackgroundTask {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
