/*
 * Keeps one CacheItem per URI string: setters create the entry on demand, getters fall back to an
 * empty item, and setStatus also tells statusListener. write and read move all entries to and from
 * a JSON object keyed by URI, each value holding state, cachePath, pinned, downloaded and
 * progress.
 */
package com.mivorio.dev683406.app1001962;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The URIs the download cache tracks, each with its CacheItem. Every status change is reported to
 * statusListener. Saved to and read from a JSON file by AudioCacheSaver and AudioCacheLoader.
 */
public class AudioCacheMap {
    public interface CacheDeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    /** A map that tracks nothing, for before a service has its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheDeleteCallback deleteCallback;
    BackgroundTask.StatusListener statusListener;

    /**
     * ConcurrentHashMap allows use from several threads but rejects null keys, so the setters
     * throw NullPointerException for a null key; isTracked and getCacheItem test for null first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /** The app's folder on shared storage. */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev683406.app1001962/cache/audio").getPath();
    }

    /** A file in the cache directory named after the URI's last segment, unique per URI. */
    public String createCachePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = name == null ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), String.format(Locale.US, "%08x_%s", key.hashCode(), name)).getPath();
    }

    private CacheItem itemFor(String key) {
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    public boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    /** Tracked with its file downloaded. */
    public boolean isInCache(String key) {
        // isTracked runs first, so items.get is not reached for a null or missing key.
        return isTracked(key) && items.get(key).downloaded;
    }

    public CacheItem getCacheItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        // Never returns null: an unknown or null key gives CacheItem.empty(), whose fields
        // getState and getCachePath then read.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        return getCacheItem(key).state;
    }

    public String getCachePath(String key) {
        return getCacheItem(key).cachePath;
    }

    public void setCachePath(String key, String path) {
        itemFor(key).cachePath = path;
    }

    public void setDownloaded(String key, boolean downloaded) {
        itemFor(key).downloaded = downloaded;
    }

    public void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        itemFor(key).state = state;
        // The state is stored before the listener runs, so a listener reading the map sees the new
        // state.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    /** Takes over the other map's entries; where both track a URI, the other's entry wins. */
    public void merge(AudioCacheMap other) {
        // putAll copies references, so both maps then share the same CacheItem objects for the
        // merged keys.
        items.putAll(other.items);
    }

    void write(File file) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("cachePath", item.cachePath)
                        .put("pinned", item.pinned).put("downloaded", item.downloaded).put("progress", item.progress));
            }
            // The JSON goes to file.part first and is renamed over file only after the stream
            // closes, so a failed write leaves the previous file untouched; a failed rename raises
            // IOException.
            File partial = new File(file.getPath() + ".part");
            try (OutputStream out = new FileOutputStream(partial)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!partial.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Throws NoSuchFileException when there is no such file. */
    static AudioCacheMap read(File file) throws IOException {
        try {
            // A missing file makes Files.readAllBytes throw NoSuchFileException, which passes
            // through unwrapped; AudioCacheLoader and AudioCacheUpdater catch it separately.
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown state name, and a missing
                // field makes the getters throw JSONException; both become one IOException below.
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.cachePath = entry.getString("cachePath");
                item.pinned = entry.getBoolean("pinned");
                item.downloaded = entry.getBoolean("downloaded");
                item.progress = entry.getInt("progress");
                map.items.put(key, item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unable to read " + file, e);
        }
    }
}
