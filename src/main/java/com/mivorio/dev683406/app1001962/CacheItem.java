package com.mivorio.dev683406.app1001962;

/** A URI that the download cache tracks: its state, its cached file and its download progress. */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    public String cachePath = "";
    /** A pinned entry stays tracked when its file is gone; only its downloaded flag is cleared. */
    public boolean pinned;
    public boolean downloaded;
    /** The stored playback progress, in milliseconds. */
    public int progress;

    /** An untracked item, for lookups without a map. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
