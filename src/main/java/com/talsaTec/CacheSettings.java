package com.talsaTec;

/**
 * The cache options. All are on.
 */
public final class CacheSettings {

    /** Downloads go to the cache. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Downloaded files are checked on disk before an item counts as downloaded. */
    public static boolean isCacheVerificationEnabled() {
        return true;
    }

    /** Items left queued are requested again. */
    public static boolean isAutoDequeueEnabled() {
        return true;
    }
}
