/*
 * Base for the cache-file services. Each request is handled one at a time on IntentService's
 * worker thread. When the subclass asks for it, the service goes to the foreground with a
 * notification on every start command. Each reply is a local broadcast that copies the request's
 * extras. Subclasses pass their name and the foreground flag, check cancelled after their work,
 * and call reply with their own action.
 */
package com.lannotra.ziyad.patel.quran.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the audio cache's saver, loader and updater share: a cancel flag that onDestroy sets, as
 * FileDownloader's does, the foreground notification, and replies that carry the request's extras.
 */
abstract class AudioCacheHelperService extends IntentService {

    /**
     * Set on the main thread when the service is destroyed and read by the worker thread.
     */
    volatile boolean cancelled;

    /**
     * A service started with startForegroundService calls startForeground at once.
     */
    private final boolean foreground;

    AudioCacheHelperService(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on each start, before the request is queued, so the notification is up while the
        // worker handles it.
        if (foreground) {
            startForeground(R.id.audio_cache_notification,
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_saving))
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .setOnlyAlertOnce(true)
                            .build());
        }
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy stops the worker, so a handler that is still running sees it
        // at its next check.
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Broadcasts action with all the extras of the request.
     */
    final void reply(String action, Intent request) {
        // Copying every extra lets a receiver tell which request, for example which file name, a
        // reply belongs to.
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = request.getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
