package com.talsaTec;

/**
 * One entry of an AudioCacheMap: the cached file's name in the cache directory, the item's state
 * and whether the file is kept.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public boolean pinned;
    public int size;

    /**
     * A fresh item each time, so a caller that changes it changes no map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
