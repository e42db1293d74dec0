/*
 * Holds the audio cache's entries per source URL in a concurrent map, so worker threads and the
 * main thread can read and change them without locks. Lookups never return null: an unknown source
 * gets a fresh empty CacheItem that is not stored, while the setters create and store an entry on
 * first use. setStatus notifies statusListener, and setFilePath deletes the replaced file in the
 * background and tells mapListener. write and read move the whole map to and from a private file
 * headed by a magic number and a version; AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * use them.
 */
package com.lannotra.ziyad.patel.quran.mp3;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries, one for each source URL, saved in an app-private file.
 */
public final class AudioCacheMap {

    /**
     * Told on the main thread how deleting a file that setFilePath replaced turned out.
     */
    interface CacheMapListener {
        void onDeleteResult(String from, String path, boolean deleted);
    }

    /**
     * A shared map that gets no listeners.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    private static final int MAGIC = 0x41434d50;
    private static final int VERSION = 1;

    /**
     * Both listeners are volatile and copied into a local before the null check. A listener
     * cleared on another thread between check and call therefore cannot cause a
     * NullPointerException.
     */
    volatile CacheStatusSource.CacheStatusCallback statusListener;
    volatile CacheMapListener mapListener;

    /**
     * ConcurrentHashMap rejects null keys, so lookups guard against a null source, and the setters
     * throw NullPointerException when given one.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    AudioCacheMap(CacheMapListener mapListener) {
        this.mapListener = mapListener;
    }

    boolean containsItem(String from) {
        return from != null && items.containsKey(from);
    }

    boolean hasItem(String from) {
        return containsItem(from);
    }

    /**
     * A null or unknown source yields a new empty item that is not stored, so changes made to it
     * are lost.
     */
    CacheItem getItem(String from) {
        CacheItem item = (from != null) ? items.get(from) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    String getFilePath(String from) {
        return getItem(from).filePath;
    }

    /**
     * Gets or creates and stores the entry; the setters below go through it, so they never see
     * null.
     */
    private CacheItem item(String from) {
        CacheItem item = items.get(from);
        if (item == null) {
            item = new CacheItem();
            items.put(from, item);
        }
        return item;
    }

    /**
     * The status is stored before the listener is told, so a listener that reads the map sees the
     * new value.
     */
    void setStatus(String from, CacheItem.Status status) {
        item(from).status = status;
        CacheStatusSource.CacheStatusCallback listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(from, status);
        }
    }

    void setPinned(String from, boolean pinned) {
        item(from).pinned = pinned;
    }

    void setProgress(String from, int progress) {
        item(from).progress = progress;
    }

    /**
     * A replaced path whose file still exists is deleted, and the result goes to mapListener.
     */
    void setFilePath(final String from, String path) {
        CacheItem item = item(from);
        final String oldPath = item.filePath;
        // A null path is stored as empty, which keeps filePath non-null for the length check below
        // and for writeUTF in write.
        item.filePath = (path != null) ? path : "";
        // Example: changing /a.mp3 to /b.mp3 deletes /a.mp3 if it exists. Setting the same path
        // again, or any path when the old one was empty, deletes nothing.
        if (oldPath.length() > 0 && !oldPath.equals(item.filePath) && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    CacheMapListener listener = mapListener;
                    if (listener != null) {
                        listener.onDeleteResult(from, oldPath, success);
                    }
                }
            }).execute(oldPath);
        }
    }

    /**
     * The folder downloads go to.
     */
    String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A path in getDirectory() named after the source's file name that no existing file has.
     */
    String createFilePath(String from) {
        // Example: for a URL ending in surah.mp3, where surah.mp3 and surah-1.mp3 already exist,
        // the result ends in surah-2.mp3. A name whose only dot is its first character keeps no
        // extension, so .hidden becomes .hidden-1. No file is created, so two calls made before
        // either file exists return the same path.
        String filename = URLUtil.guessFileName(from, null, null);
        int dot = filename.lastIndexOf('.');
        String base = (dot > 0) ? filename.substring(0, dot) : filename;
        String extension = (dot > 0) ? filename.substring(dot) : "";
        File file = new File(getDirectory(), filename);
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Adds the other map's entries for sources that this map lacks.
     */
    void merge(AudioCacheMap other) {
        // On a shared source this map's entry wins. The other map's items are added by reference,
        // so later changes through either map show in both.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            if (!items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the map to the app-private file filename, replacing it.
     */
    void write(Context context, String filename) throws IOException {
        // MODE_PRIVATE truncates the file first, so a write that fails midway leaves a short file
        // that read then fails on with an IOException.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            // The snapshot fixes the count: the live map can change while writing, and the count
            // written must match the records that follow.
            Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                // Each record is key, status name, pinned, progress and path, and read takes them
                // in this order.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.pinned);
                out.writeInt(item.progress);
                out.writeUTF(item.filePath);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Adds the entries of the app-private file filename. A missing file throws
     * FileNotFoundException; a file that is not a cache map throws IOException.
     */
    void read(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // A wrong magic number or version is rejected before anything is added.
            if (in.readInt() != MAGIC || in.readInt() != VERSION) {
                throw new IOException(filename + " is not an audio cache file");
            }
            // Entries are added to whatever the map already holds, and a key already present is
            // overwritten. An unknown status name makes valueOf throw IllegalArgumentException,
            // which is not an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                String from = in.readUTF();
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
                item.filePath = in.readUTF();
                items.put(from, item);
            }
        } finally {
            in.close();
        }
    }
}
