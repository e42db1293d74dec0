/*
 * Runs file downloads one at a time on the IntentService worker thread and reports each stage
 * through local broadcasts. onHandleIntent reads the request extras, and downloadFile resolves the
 * target file, holds a Wi-Fi lock and hands the transfer to HttpDownloader with a
 * ProgressReporter. A DOWNLOADED, CANCELLED or ERROR broadcast follows. Cancel requests are
 * matched in onStartCommand on the main thread, so they can act while a download is running, by
 * setting the volatile flags that the worker and the reporter read. Each broadcast starts from the
 * extras of the request that caused it.
 */
package com.lannotra.ziyad.patel.quran.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A helper class for downloading files via an IntentService as well as reporting progress
 * back via local broadcasts. Also holds a wifi lock while downloading.<br/>
 * <br/>
 * To cancel an active download, send the
 * "com.lannotra.ziyad.patel.quran.mp3.FileDownloader.action.CANCEL" action with the
 * FROM_URI of the download (or no FROM_URI at all) and an optional TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    /**
     * Source and start time of the download in progress, written by the worker thread and read by
     * onStartCommand on the main thread to match cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Reporter of the current download, kept here so a cancel can flag it directly.
     */
    ProgressReporter progressListener;
    LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(FileDownloader.this);
    }

    @Override
    public void onDestroy() {
        // Flags any running download so its next progress callback reports cancellation before the
        // service goes away.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after downloadFile
     * returns.
     */
    private volatile boolean cancelled;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.lannotra.ziyad.patel.quran.mp3.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.lannotra.ziyad.patel.quran.mp3.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("com.lannotra.ziyad.patel.quran.mp3.extra.TIMESTAMP", 0);
                // a cancel request older than the current download is ignored
                final boolean validTimestamp = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
                // A null FROM_URI cancels whatever is running; an empty one cancels nothing;
                // otherwise the URI must equal the current one.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && validTimestamp)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    stopSelf();
                }
            }
        }
        // The cancel intent is still passed on and queued, so onHandleIntent must skip it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand
        if ("com.lannotra.ziyad.patel.quran.mp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.lannotra.ziyad.patel.quran.mp3.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.lannotra.ziyad.patel.quran.mp3.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.lannotra.ziyad.patel.quran.mp3.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.lannotra.ziyad.patel.quran.mp3.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.lannotra.ziyad.patel.quran.mp3.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is replaced unless the caller sends
        // false.
        final boolean overwrite = intent.getBooleanExtra("com.lannotra.ziyad.patel.quran.mp3.extra.OVERWRITE", true);
        if (fromUri != null && toPath != null) {
            final File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            if (cancelled) {
                sendCancelled(fromUri, intent);
                return;
            }
            // A null file means an IOException occurred, and sendError has already reported it.
            if (downloadedFile != null) {
                sendDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
            }
        } else {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Returns the written file, or the existing file when overwrite is false. Returns null on
     * missing arguments or an I/O failure.
     */
    private File downloadFile(String fromUrl, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent originalIntent) {
        File downloadedFile = null;
        if (fromUrl == null || toPath == null) {
            return null;
        }
        File toFile = new File(toPath);
        // When the target is a directory, the file name is guessed from the URL and the file is
        // placed inside it.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUrl, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }
        if (!overwrite && toFile.exists()) {
            // The existing file is returned without any transfer, so the caller reports it as
            // DOWNLOADED.
            return toFile;
        }

        // acquire a wifi lock while downloading
        WifiManager.WifiLock wifiLock = null;
        final WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // The lock is not reference-counted, so the single release in finally frees it
                // however often acquire ran.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            final String toPathFinal = toFile.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            // DOWNLOADING is sent before any bytes move, with TO_PATH set to the resolved file
            // rather than the directory passed in.
            broadcastIntent.setAction("com.lannotra.ziyad.patel.quran.mp3.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                Bundle extras = originalIntent.getExtras();
                if (extras != null) {
                    // Extras from the request are copied first, so the FROM_URI and TO_PATH put
                    // afterwards replace any values of the same name.
                    broadcastIntent.putExtras(extras);
                }
            }
            broadcastIntent.putExtra("com.lannotra.ziyad.patel.quran.mp3.extra.FROM_URI", fromUrl);
            broadcastIntent.putExtra("com.lannotra.ziyad.patel.quran.mp3.extra.TO_PATH", toPathFinal);
            localBroadcastManager.sendBroadcast(broadcastIntent);

            // The reporter gets its own Intent copy, and is stored in the field before the
            // transfer starts so a cancel arriving meanwhile can reach it.
            progressListener = new ProgressReporter(fromUrl, new Intent(originalIntent));
            HttpDownloader.download(fromUrl, toFile,
                    acceptHeader, unacceptableMimeTypes, progressListener);
            downloadedFile = toFile;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUrl, e.getMessage(), originalIntent);
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return downloadedFile;
    }

    /**
     * Reports a finished or already present file, with TO_PATH set to its absolute path.
     */
    private void sendDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lannotra.ziyad.patel.quran.mp3.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            Bundle extras = originalIntent.getExtras();
            if (extras != null) {
                broadcastIntent.putExtras(extras);
            }
        }
        broadcastIntent.putExtra("com.lannotra.ziyad.patel.quran.mp3.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.lannotra.ziyad.patel.quran.mp3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries only FROM_URI beyond the request extras, since no usable file path results.
     */
    private void sendCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lannotra.ziyad.patel.quran.mp3.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            Bundle extras = originalIntent.getExtras();
            if (extras != null) {
                broadcastIntent.putExtras(extras);
            }
        }
        broadcastIntent.putExtra("com.lannotra.ziyad.patel.quran.mp3.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * ERROR_MESSAGE is either the IOException message or the invalid-parameters string from
     * onHandleIntent.
     */
    private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lannotra.ziyad.patel.quran.mp3.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            Bundle extras = originalIntent.getExtras();
            if (extras != null) {
                broadcastIntent.putExtras(extras);
            }
        }
        broadcastIntent.putExtra("com.lannotra.ziyad.patel.quran.mp3.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.lannotra.ziyad.patel.quran.mp3.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Progress callback for HttpDownloader that turns progress into PROGRESS broadcasts and
     * signals cancellation back through its return value.
     */
    private final class ProgressReporter implements HttpDownloader.ProgressListener {
        private String fromUri;
        /**
         * Stays 0 until setTotalBytes is called, which makes getChunkSize fall back to 2 MB.
         */
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // report progress every 5% of the total, but at most once every 2 MB (init_mb)
            final int init_mb = 1024*1024*2;
            // Example: a 100 MB total gives a 5 MB chunk (5% of 100 MB). A 10 MB total gives 0.5
            // MB, which Math.max raises to 2 MB.
            return Math.max((int)(totalBytes * 0.05), init_mb);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress is broadcast, and returning true passes the cancel
            // on to the downloader.
            if (!cancelled) {
                sendProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    /**
     * Sends both byte counts so listeners can compute a fraction; the total is 0 if it was never
     * set.
     */
    private void sendProgress(String fromUri, long progressBytes,
                              long totalBytes, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lannotra.ziyad.patel.quran.mp3.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            Bundle extras = originalIntent.getExtras();
            if (extras != null) {
                broadcastIntent.putExtras(extras);
            }
        }
        broadcastIntent.putExtra("com.lannotra.ziyad.patel.quran.mp3.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.lannotra.ziyad.patel.quran.mp3.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.lannotra.ziyad.patel.quran.mp3.extra.TOTAL_BYTES", totalBytes);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
