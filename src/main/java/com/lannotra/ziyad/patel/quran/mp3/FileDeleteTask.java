/*
 * An AsyncTask that deletes the given paths on a background thread and hands one combined result
 * to the callback on the main thread.
 */
package com.lannotra.ziyad.patel.quran.mp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports the result on the main thread.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteCallback {
        void onDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= keeps deleting after a failure. The result is true only if every delete
            // succeeded, and true when no path is given.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // The callback is called without a null check, so it must not be null.
        callback.onDeleted(deleted);
    }
}
