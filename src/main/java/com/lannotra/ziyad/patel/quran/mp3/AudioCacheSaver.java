/*
 * Writes a registered cache map to its app-private file on the worker thread, in the foreground.
 * It replies ERROR when no map is registered under the name or the write fails, and otherwise
 * CANCELLED or SAVED.
 */
package com.lannotra.ziyad.patel.quran.mp3;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under EXTRA_FILENAME to the app-private file of that name.
 */
public class AudioCacheSaver extends AudioCacheHelperService {

    private static final String BROADCAST = "com.example.quran.mp3.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            reply(BROADCAST + "ERROR", intent);
            return;
        }
        try {
            map.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            reply(BROADCAST + "ERROR", intent);
            return;
        }
        // The file has been written in full before cancelled is checked, so CANCELLED still means
        // the data was saved.
        reply(BROADCAST + (cancelled ? "CANCELLED" : "SAVED"), intent);
    }
}
