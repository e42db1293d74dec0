/*
 * Runs on the worker thread in the foreground. A map that is already registered is reused, so its
 * listeners hear the status change and the deletion of any replaced file. A missing file starts an
 * empty map; any other read or write failure replies ERROR.
 */
package com.lannotra.ziyad.patel.quran.mp3;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file other than the current one: in the map of
 * EXTRA_AUDIO_CACHE_FILENAME (the registered one, else the one in that file, else a new one)
 * EXTRA_KEY becomes pinned and DOWNLOADED at EXTRA_PATH, and that file is written.
 */
public class AudioCacheUpdater extends AudioCacheHelperService {

    private static final String BROADCAST = "com.example.quran.mp3.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A map built here has no listeners and is not registered; it exists only to be
                // written back.
                map = new AudioCacheMap(null);
                try {
                    map.read(this, filename);
                } catch (FileNotFoundException e) {
                    // a new cache file
                }
            }
            // Path first, then pin, then status, so a status listener on a registered map already
            // finds the new path.
            map.setFilePath(key, path);
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The whole map is written, so entries read from the file are kept next to the new
            // one.
            map.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            reply(BROADCAST + "ERROR", intent);
            return;
        }
        // As in the saver, CANCELLED is sent only after the file has been written.
        reply(BROADCAST + (cancelled ? "CANCELLED" : "SAVED"), intent);
    }
}
