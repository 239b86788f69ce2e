package com.talsaTec;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by the uri of each track. Each item names its
 * downloaded file in the shared cache directory. The methods are synchronized, because the loader,
 * saver and updater services use maps on their worker threads. On disk a map is one JSON object
 * that maps each uri to {fileName, state, pinned, size}.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String file, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Folder of the downloaded files, set by AudioCacheService.onCreate.
     */
    static String directory = "";

    public FileDeleteListener deleteListener;
    public PendingLoader.StatusListener statusListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(int initialCapacity, FileDeleteListener deleteListener) {
        items = new HashMap<>(initialCapacity);
        this.deleteListener = deleteListener;
    }

    /**
     * The items of other replace those here under the same uri. A replaced item's file is deleted
     * unless the new item names the same file.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> added;
        synchronized (other) {
            added = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : added.entrySet()) {
                CacheItem old = items.put(entry.getKey(), entry.getValue());
                if (old != null) {
                    deleteUnused(entry.getKey(), old.fileName, entry.getValue().fileName);
                }
            }
        }
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /**
     * Only a change of state is reported to statusListener.
     */
    public synchronized void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = item(key);
        if (item.state != status) {
            item.state = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).pinned = cached;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.pinned;
    }

    /**
     * Full path of the item's file, or "" when it has none.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if ((item == null) || TextUtils.isEmpty(item.fileName)) {
            return "";
        }
        return new File(directory, item.fileName).getPath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A new file name for the uri: a hash of it and the time, plus the uri's extension if it has a
     * short one.
     */
    public String createFileName(String key) {
        String name = Integer.toHexString(key.hashCode()) + "_" + Long.toHexString(System.currentTimeMillis());
        String extension = key.substring(key.lastIndexOf('/') + 1);
        extension = extension.substring(Math.max(extension.lastIndexOf('.'), 0));
        return extension.matches("\\.\\w{1,4}") ? name + extension : name;
    }

    /**
     * A file the item named before is deleted.
     */
    public synchronized void setFileName(String key, String fileName) {
        CacheItem item = item(key);
        String old = item.fileName;
        item.fileName = fileName;
        deleteUnused(key, old, fileName);
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized void setSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    public synchronized void write(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("fileName", item.fileName)
                    .put("state", item.state.name())
                    .put("pinned", item.pinned)
                    .put("size", item.size));
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    public static AudioCacheMap read(File file) throws IOException, JSONException {
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
        AudioCacheMap map = new AudioCacheMap(Math.max(json.length(), AudioCacheService.getDefaultCacheSize()), null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject value = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.fileName = value.optString("fileName");
            item.state = CacheItem.CacheState.valueOf(value.optString("state", "NONE"));
            item.pinned = value.optBoolean("pinned");
            item.size = value.optInt("size");
            map.items.put(key, item);
        }
        return map;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Deletes the file oldName when the item now names another one, and tells deleteListener.
     */
    private void deleteUnused(final String key, String oldName, String newName) {
        if (TextUtils.isEmpty(oldName) || oldName.equals(newName)) {
            return;
        }
        final String path = new File(directory, oldName).getPath();
        if (new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean result) {
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(key, path, result);
                    }
                }
            }).execute(path);
        }
    }
}
