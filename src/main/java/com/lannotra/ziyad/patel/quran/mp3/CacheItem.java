/*
 * A mutable record of one source's download state: status, pin, progress and saved path. The
 * fields are volatile, so a write on one thread is seen by the next read on another.
 */
package com.lannotra.ziyad.patel.quran.mp3;

/**
 * What the audio cache knows of one source URL.
 */
public final class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    volatile Status status = Status.READY;
    volatile boolean pinned;
    volatile int progress;
    /**
     * Empty, never null, when there is no file; AudioCacheMap relies on this for its length check
     * and for writeUTF.
     */
    volatile String filePath = "";

    /**
     * The item of a source that is not known: READY, unpinned, no path.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
