/*
 * Declares only the nested callback that AudioCacheMap.setStatus calls after it stores a source's
 * new status.
 */
package com.lannotra.ziyad.patel.quran.mp3;

/**
 * Something that reports status changes of cache items.
 */
public interface CacheStatusSource {

    interface CacheStatusCallback {
        void onStatusChanged(String from, CacheItem.Status status);
    }
}
