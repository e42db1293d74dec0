/*
 * Loads a saved audio cache file on the worker thread and registers the map with AudioCacheService
 * under its file name. It replies FILE_NOT_FOUND, ERROR, CANCELLED or LOADED, always with the
 * request's extras. Only LOADED registers the map.
 */
package com.lannotra.ziyad.patel.quran.mp3;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file EXTRA_FILENAME into a new map and registers it under that name.
 * With EXTRA_MERGE_AND_DELETE, a file that was merged already counts as not found.
 */
public class AudioCacheLoader extends AudioCacheHelperService {

    private static final String BROADCAST = "com.example.quran.mp3.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
        // A null name, or a merge request for a file that AudioCacheService marked not found,
        // replies at once without opening storage.
        if (filename == null || (merge && AudioCacheService.isMarkedNotFound(this, filename))) {
            reply(BROADCAST + "FILE_NOT_FOUND", intent);
            return;
        }
        // No listener is set, so this map reports no delete results until one is.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            map.read(this, filename);
        } catch (FileNotFoundException e) {
            reply(BROADCAST + "FILE_NOT_FOUND", intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            reply(BROADCAST + "ERROR", intent);
            return;
        }
        // A read that finishes after onDestroy is not registered, so the registry stays as it was.
        if (cancelled) {
            reply(BROADCAST + "CANCELLED", intent);
            return;
        }
        AudioCacheService.putCacheMap(filename, map);
        reply(BROADCAST + "LOADED", intent);
    }
}
