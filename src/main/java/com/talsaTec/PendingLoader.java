package com.talsaTec;

/**
 * A source of cache item states that loads in the background.
 */
public interface PendingLoader {

    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState status);
    }
}
