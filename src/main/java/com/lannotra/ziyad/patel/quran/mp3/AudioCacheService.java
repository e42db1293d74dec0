/*
 * Keeps an in-memory audio cache map keyed by source URI and drives the helper services that
 * download files into it and that load, save or update cache files, following their outcome
 * through local broadcasts. Commands arrive as intents in onStartCommand or as calls to its public
 * methods, and results come back to four receivers registered in onCreate and removed in
 * onDestroy. A started download raises activeDownloads and enters pendingDownloads, and a
 * completed, cancelled or failed one lowers the count; at zero the map is saved if changed and the
 * foreground notification is removed. Status changes stamp lastRequestTime and a confirmed save
 * stamps lastSavedTime, which together decide whether a save is needed. savingFilename and
 * loadingFilename hold the one save and one load in flight, and a static registry shares maps by
 * cache filename.
 */
package com.lannotra.ziyad.patel.quran.mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service that takes action intents and as a bound one, whose onBind
 * returns a ServiceBinder built from this instance.
 */
public class AudioCacheService extends Service implements CacheStatusSource {

    /**
     * Actions accepted by onStartCommand. ACTION_START and ACTION_SET_ITEM are matched there but
     * run no code, so sending them only starts the service.
     */
    public static final String ACTION_START     = "com.example.quran.mp3.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE  = "com.example.quran.mp3.AudioCache.action.SAVE_CACHE";

    public static final String ACTION_LOAD_CACHE  = "com.example.quran.mp3.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DOWNLOAD  = "com.example.quran.mp3.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE    = "com.example.quran.mp3.AudioCache.action.DELETE";

    public static final String ACTION_SET_ITEM    = "com.example.quran.mp3.AudioCache.action.SET_ITEM";

    /**
     * Local broadcasts this service sends. Each one goes through localBroadcastManager with
     * CATEGORY_DEFAULT; STATUS_CHANGE and ERROR name their item in EXTRA_FILE rather than
     * EXTRA_FROM_URI.
     */
    public static final String BROADCAST_LOADED           = "com.example.quran.mp3.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED            = "com.example.quran.mp3.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED        = "com.example.quran.mp3.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING      = "com.example.quran.mp3.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED        = "com.example.quran.mp3.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE  = "com.example.quran.mp3.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED           = "com.example.quran.mp3.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_STATUS_CHANGE     = "com.example.quran.mp3.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ERROR            = "com.example.quran.mp3.AudioCache.broadcast.ERROR";

    /**
     * Extra keys shared by the command intents this service accepts, the intents it hands to its
     * helper services and the results those services broadcast back; the receivers below read the
     * same keys from those results.
     */
    public static final String EXTRA_FILENAME           = "com.example.quran.mp3.extra.FILENAME";
    public static final String EXTRA_FROM_URI           = "com.lannotra.ziyad.patel.quran.mp3.extra.FROM_URI";
    public static final String EXTRA_TO_PATH            = "com.lannotra.ziyad.patel.quran.mp3.extra.TO_PATH";
    public static final String EXTRA_ONLY_IF_CHANGED    = "com.example.quran.mp3.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE     = "com.example.quran.mp3.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ERROR_MESSAGE      = "com.lannotra.ziyad.patel.quran.mp3.extra.ERROR_MESSAGE";

    public static final String EXTRA_FILE                 = "com.example.quran.mp3.extra.FILE";
    public static final String EXTRA_STATUS               = "com.example.quran.mp3.extra.STATUS";
    public static final String EXTRA_KEY                  = "com.example.quran.mp3.extra.KEY";
    public static final String EXTRA_PATH                 = "com.example.quran.mp3.extra.PATH";

    public static final String EXTRA_ACCEPT_HEADER       = "com.lannotra.ziyad.patel.quran.mp3.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES  = "com.lannotra.ziyad.patel.quran.mp3.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE          = "com.lannotra.ziyad.patel.quran.mp3.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY             = "com.example.quran.mp3.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT      = "com.example.quran.mp3.extra.AUTOPLAY_INTENT";
    /**
     * Byte counts arrive as longs on PROGRESS results; the receiver casts them to int for the
     * notification bar.
     */
    public static final String EXTRA_PROGRESS_BYTES          = "com.lannotra.ziyad.patel.quran.mp3.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES          = "com.lannotra.ziyad.patel.quran.mp3.extra.TOTAL_BYTES";
    public static final String EXTRA_TIMESTAMP          = "com.lannotra.ziyad.patel.quran.mp3.extra.TIMESTAMP";
    public static final String EXTRA_AUDIO_CACHE_FILENAME          = "com.example.quran.mp3.extra.AUDIO_CACHE_FILENAME";

    /**
     * Set in onCreate. Every broadcast this service sends or listens for goes through this
     * in-process manager, so none of them reaches other apps.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Turns delete results reported by the active map into DELETED or ERROR broadcasts. It is
     * attached to each map that becomes cacheMap, in selectFile and on a merged load, and it is
     * detached in onDestroy.
     */
    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {

        // A failed delete sends an error whose message is built from the unable_to_delete_file
        // string with the path filled in.
        @Override
        public void onDeleteResult(String from, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(from, path);
            } else {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The active map. Field initializers run in textual order, so mapStatusListener, declared
     * further down, is still null here. onCreate attaches it afterwards and replaces this map only
     * when it is null or EMPTY_MAP.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Static registry from cache filename to map, shared by every instance of the service and
     * created on the first putCacheMap. It is a ConcurrentHashMap, which rejects null keys and
     * values, so putCacheMap removes the entry instead of storing a null map.
     */
    private static Map<String,AudioCacheMap> audioCacheMaps;
    /**
     * Number of downloads holding the foreground notification. download raises it before checking
     * anything and lowers it on paths that start nothing. The receivers lower it when a counted
     * download ends and clamp it at zero.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;


    /**
     * Change tracking. Example: a status change at 1000 sets lastRequestTime to 1000, and a SAVED
     * result at 1500 sets lastSavedTime to 1500, so hasPendingChange is false. Another change at
     * 2000 makes it true again.
     */
    private long lastSavedTime;
    private long lastRequestTime;
    /**
     * Cache filename the active map belongs to, set by selectFile. It is the default name for save
     * and load commands, and it tags each download so that results can be matched to this map.
     */
    String currentFilename = "";
    /**
     * Names of the save and the load in flight, or empty when there is none. startSaver and
     * startLoader skip a request for the same name. The saver receiver acts only on results
     * matching savingFilename, and the loader receiver clears loadingFilename on a load of the
     * current file or on a matching cancel or failure.
     */
    private String savingFilename;
    private String loadingFilename;
    /**
     * Load to start once the current save reports back. Each saver result starts it when it is
     * non-empty and then clears it, and startLoader clears it when it starts that name itself.
     */
    private String pendingFilename = "";

    /**
     * Sources with a download started here or reported as DOWNLOADING. The set is created lazily
     * and reset to null once emptied, so isPending and the receivers check for null, or call
     * isPending, before removing.
     */
    private Set<String> pendingDownloads;

    /**
     * One receiver per helper service. onCreate registers each only while it is null, and
     * onDestroy unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional extra listener. mapStatusListener forwards every map status change to it after
     * sending the broadcast.
     */
    private CacheStatusSource.CacheStatusCallback statusListener;

    /**
     * Prepares a quiet notification channel, makes sure the active map exists and reports status
     * changes here, and registers the four result receivers. onCreate runs before any
     * onStartCommand, so the receivers are listening before a helper service is started and its
     * results are not missed.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on, and this id must match the one given to
        // the builder in getNotificationBuilder. The channel has low importance, is hidden on the
        // lock screen and has no badge, lights or vibration, so frequent progress updates stay
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The initializer normally creates the map already; this branch covers a null or EMPTY_MAP
        // one. In either case the status listener is set here, because it was still null when the
        // field was initialized.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = mapStatusListener;

        // FileDownloaderReceiver compares against these same five action strings, so a new
        // downloader action must be added both here and there.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lannotra.ziyad.patel.quran.mp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lannotra.ziyad.patel.quran.mp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lannotra.ziyad.patel.quran.mp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lannotra.ziyad.patel.quran.mp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lannotra.ziyad.patel.quran.mp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Registering the saver receiver also starts the service with no save in flight; onDestroy
        // resets the name the same way.
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.quran.mp3.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.quran.mp3.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.quran.mp3.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }
        // Loader results include FILE_NOT_FOUND besides loaded, cancelled and error.
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.example.quran.mp3.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.quran.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.quran.mp3.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.quran.mp3.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        // The updater reports results for downloads that belong to a cache file other than the
        // active one.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.example.quran.mp3.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.quran.mp3.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.quran.mp3.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }


    /**
     * Dispatches on the intent action, and unknown actions fall through and do nothing. It returns
     * START_NOT_STICKY, so if the system kills the service it is not recreated unless further
     * start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty name falls back to currentFilename. When that is empty too,
            // startSaver receives the empty name and does nothing.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // confirmed save. Without it, the save always starts, subject to the duplicate check
            // in startSaver.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED,false);
            if (!onlyIfChanged || hasPendingChange()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Same fallback as for saving; startLoader ignores an empty result.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The source URI for downloads and deletes is read from EXTRA_FROM_URI, not from
            // EXTRA_FILENAME. The boolean results of download and delete are discarded here.
            String filename = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(filename, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String filename = intent.getStringExtra(EXTRA_FROM_URI);
            delete(filename);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Saves the active map under currentFilename only when hasPendingChange is true. It is called
     * when the last counted download ends and in onDestroy.
     */
    private void saveIfChanged( ) {
        if (hasPendingChange()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Saves the active map under the given name even when nothing has changed.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }


    /**
     * Skips null or empty names and a null map. The intent carries only the name; the map is put
     * in the static registry under it, where getCacheMap finds it. Example: while a save of a is
     * in flight, another request for a is skipped, but a request for b starts and replaces
     * savingFilename, so a later result for a is ignored by the saver receiver. ContextCompat uses
     * startForegroundService on Android O and later, and startService before that.
     */
    private void startSaver( String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this,AudioCacheSaver.class);

                putCacheMap(filename,map);
                intent.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                android.support.v4.content.ContextCompat.startForegroundService(this,intent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader unless that name is already loading, and clears pendingFilename when
     * it starts the same name. Unlike the saver, it uses plain startService.
     */
    final void startLoader(String loadFilename ) {
        if (loadFilename != null && loadFilename.length() > 0) {
            if (!loadFilename.equals(loadingFilename)) {
                Intent intent = new Intent(this,AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, loadFilename);
                loadingFilename = loadFilename;
                startService(intent);
                if (loadFilename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Stores the registry entry for a name, or removes it when the map is null. Null or empty
     * names are ignored, and the registry is created on first use.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (audioCacheMaps != null) {
                if (map != null) {
                    audioCacheMaps.put(filename,map);
                } else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when no map is stored
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps != null) {
                return audioCacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Makes the registered map for filename the active one and records filename as current. With
     * no registered map, a fresh empty map becomes active, is registered under the name, and a
     * load is started. With a registered map, this service's listeners are attached so its status
     * changes and deletes report here. When merge is true and that map differs from the previous
     * active map, merge is called on it with the previous map before it takes over.
     */
    final void selectFile(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = mapStatusListener;
            putCacheMap(filename,cacheMap);
            startLoader(filename);
        } else {
            map.mapListener = mapListener;
            map.statusListener = mapStatusListener;
            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * The comparison is strict, so a change stamped in the same millisecond as the save counts as
     * saved. Both times start at zero, so this is false until a change is recorded.
     */
    private boolean hasPendingChange() {
        return (lastRequestTime > lastSavedTime);
    }

    /**
     * Creates the ArraySet on first use; adding a source that is already present has no effect.
     */
    private void markPending(String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(from);
    }

    /**
     * False for a null source or while no download is pending.
     */
    final boolean isPending(String from) {
        if (pendingDownloads != null && from != null) {
            return pendingDownloads.contains(from);
        }
        return false;
    }

    /**
     * A plain download, with no overwrite, no autoplay and no callback intent.
     */
    public final boolean enqueueDownload( String from) {
        return download(from, false, false, null);
    }


    /**
     * Builds the shared builder once, on the audio_cache channel, and reuses it. Callers overwrite
     * its content text, and PROGRESS results overwrite its bar, so each notify shows the latest
     * values. setOnlyAlertOnce keeps those updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A source already pending returns true at once, without touching the counter or the
     * notification. Otherwise the counter is raised and the service goes foreground before any
     * other check runs; a call that starts no download lowers it again. The result is true when
     * the file is already cached or a download was started. It is false when the source is empty
     * or the device is offline.
     */
    public final boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean started = false;
        if (isPending(from)) {
            return true;
        }
        // Past the pending check, each call holds one count and keeps the service in the
        // foreground under the shared notification id, which PROGRESS results later update in
        // place.
        android.app.Notification notification = getNotificationBuilder().setContentText("").build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        // A null map or an empty source skips to the release at the end and returns false.
        if (cacheMap != null && from != null && from.length() > 0) {
            // The cache is reused only when overwrite is false, the map lists the item and its
            // recorded file still exists. A listed item whose file is gone is downloaded again.
            if (!overwrite && cacheMap.containsItem(from)) {
                String existingPath = cacheMap.getFilePath(from);
                File existingFile = new File(existingPath);
                if (existingFile.exists()) {
                    cacheMap.setStatus(from, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, from);
                    intent.putExtra(EXTRA_TO_PATH, existingPath);
                    localBroadcastManager.sendBroadcast(intent);
                    // Releases this call's count; the notification is removed only when no other
                    // download still holds one. Example: with two downloads running, the count
                    // goes from 2 to 3 and back to 2, and the notification stays.
                    if (--activeDownloads == 0) {
                        stopForeground(true);
                    }
                    return true;
                }
            }
            // When offline, nothing is queued and the item's status is left as it was.
            if (ConnectivityUtil.isConnected()) {
                cacheMap.setStatus(from, CacheItem.Status.QUEUED);
                File directory = new File(cacheMap.getDirectory());
                directory.mkdirs();
                // The destination path is created and stored in the map before the downloader
                // starts, so the map already points at it while the download runs.
                String toPath = cacheMap.createFilePath(from);
                cacheMap.setFilePath(from, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, from);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(from));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the download with the active cache filename. The receiver compares this tag
                // with currentFilename to decide whether the result belongs to the active map or
                // must be passed to the updater.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The overwrite argument only decides the cache check above; the downloader always
                // receives false.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                this.startService(intent);
                // Marked only after starting, so repeat calls for this source return true at once.
                markPending(from);
                started = true;
            }
        }
        // Only a call that started nothing gives its count back here. A started download keeps its
        // count until a receiver sees its end.
        if (!started && --activeDownloads == 0) {
            stopForeground(true);
        }
        return started;
    }


    /**
     * Returns true once the item is found in the map while ConnectivityUtil reports a connection,
     * even when the path is empty and nothing changes. With an existing file, deletion runs in a
     * FileDeleteTask. Its callback later either unpins the item, sets it READY and broadcasts
     * DELETED, or broadcasts an error. With a missing file, the item is unpinned and set READY at
     * once, with no broadcast. from and path are final so the callback can capture them.
     */
    public final boolean delete(final String from) {
        boolean started = false;
        if (cacheMap != null && from != null && from.length() > 0) {
            if (ConnectivityUtil.isConnected()) {
                if (cacheMap.containsItem(from)) {
                    final String path = cacheMap.getFilePath(from);
                    if (path != null && path.length() > 0) {
                        File existingFile = new File(path);
                        if (existingFile.exists()) {
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if (success) {
                                        cacheMap.setPinned(from,false);
                                        cacheMap.setStatus(from, CacheItem.Status.READY);
                                        broadcastDeleted(from, path);
                                    } else {
                                        broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            })
                                    .execute(path);
                        } else {
                            cacheMap.setPinned(from, false);
                            cacheMap.setStatus(from, CacheItem.Status.READY);
                        }
                    }
                    started = true;
                }
            }
        }
        return started;
    }

    /**
     * Falls back to CacheItem.empty when there is no active map, as after onDestroy.
     */
    public final CacheItem getItem(String from) {
        if (cacheMap != null) {
            return cacheMap.getItem(from);
        }
        return CacheItem.empty();
    }

    /**
     * This and the following accessors delegate to the active map. When there is none they return
     * false, do nothing, or return an empty path.
     */
    public final boolean hasItem(String from) {
        if (cacheMap != null) {
            return cacheMap.hasItem(from);
        }
        return false;
    }

    public final boolean containsItem(String from) {
        if (cacheMap != null) {
            return cacheMap.containsItem(from);
        }
        return false;
    }

    public final void setPinned(String from, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(from, pinned);
        }
    }

    public final void setProgress(String from, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(from, progress);
        }
    }

    public final void setStatus(String from, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(from, status);
        }
    }

    public final String getFilePath(String from) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(from);
        }
        return "";
    }

    /**
     * Unregisters the receivers first, then starts a final save if the map changed, and only then
     * detaches and drops the map, because startSaver ignores a null map. savingFilename is cleared
     * just before the save, so it is not skipped when a save of the same name was in flight. With
     * the saver receiver gone, its result is no longer heard.
     */
    @Override
    public void onDestroy( ) {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory( ) {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind when new clients bind after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent ) {
        // return a new binder each time, based on this
        return new ServiceBinder<>(this);
    }

    /**
     * Sent when a download finishes, reported by either the downloader or the updater; the
     * destination path travels as EXTRA_TO_PATH.
     */
    final void broadcastDownloaded( String from, String to ) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load has been applied, with the loaded cache filename.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled loads and cancelled saves, so listeners see only the filename.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE, which is how it differs from
     * broadcastErrorMessage.
     */
    final void broadcastError( ) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage( String filename, String errorMessage ) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Applies FileDownloader results. isCurrent is true when the result carries the active cache
     * filename. A result is applied to the active map when it is current or the map already has
     * the source, which also admits results tagged with another cache filename.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrent = (cacheFilename != null && cacheFilename.equals(currentFilename));
            // Marks the source pending, so further download calls for it return true early, and
            // relays the news as BROADCAST_DOWNLOADING with its path.
            if ("com.lannotra.ziyad.patel.quran.mp3.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(from)) {
                        String to = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(from, CacheItem.Status.DOWNLOADING);
                        markPending(from);
                        Intent statusIntent = new Intent();
                        statusIntent.setAction(BROADCAST_DOWNLOADING);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra(EXTRA_FROM_URI, from);
                        statusIntent.putExtra(EXTRA_TO_PATH, to);
                        localBroadcastManager.sendBroadcast(statusIntent);
                    }
                }
            } else if ("com.lannotra.ziyad.patel.quran.mp3.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(from)) {
                        String to = intent.getStringExtra(EXTRA_TO_PATH);
                        // A finished download is pinned and marked DOWNLOADED. A cancelled
                        // autoplay PendingIntent throws CanceledException, which is dropped, so
                        // playback is simply skipped.
                        cacheMap.setPinned(from, true);
                        cacheMap.setStatus(from, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (android.app.PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Read before the removal below, since isPending is false afterwards. Only
                        // counted downloads lower activeDownloads. Example: with a count of 1,
                        // this result brings it to 0, so the map is saved if changed and the
                        // notification is removed.
                        boolean wasPending = (isCurrent || isPending(from));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, to);
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Checked separately from the block above, so a result for another cache file
                    // is forwarded even when the active map also had the source. It goes to
                    // AudioCacheUpdater only when the cache filename, source and path are all
                    // non-empty. The downloader's extras are copied first, and the three values
                    // are then set explicitly.
                    if (!isCurrent) {
                        String to = intent.getStringExtra(EXTRA_TO_PATH);

                        // a download for another cache file is recorded by the updater
                        if ((cacheFilename != null && !cacheFilename.isEmpty()) && (from != null && !from.isEmpty()) && (to != null && !to.isEmpty())) {
                            Intent updater = new Intent("com.example.quran.mp3.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updater.putExtras(intent.getExtras());
                            }
                            updater.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
                            updater.putExtra(EXTRA_KEY, from);
                            updater.putExtra(EXTRA_PATH, to);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            } else if ("com.lannotra.ziyad.patel.quran.mp3.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                // Updates only the progress notification; status and counters stay unchanged.
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(from)) {
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Shows only the file name: the part after the last slash, or after the
                        // last backslash when there is no slash, or else the whole path. Example:
                        // dir/sub/clip.mp3 gives clip.mp3.
                        String toName = "";
                        if (toPath != null) {
                            int lastIndex = toPath.lastIndexOf('/');
                            if (lastIndex < 0) {
                                lastIndex = toPath.lastIndexOf('\\');
                            }
                            if (lastIndex >= 0) {
                                toName = toPath.substring(lastIndex + 1);
                            } else {
                                toName = toPath;
                            }
                        }
                        // Byte counts are cast to int for setProgress, so the bar is exact only up
                        // to Integer.MAX_VALUE bytes.
                        Notification noty = getNotificationBuilder().setContentText(toName).setProgress((int) total, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, noty);
                    }
                }
            } else if ("com.lannotra.ziyad.patel.quran.mp3.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                // Marks the item CANCELLED. For a counted download it releases the pending entry
                // and the count just as a finished download does, but it sends no broadcast of its
                // own.
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(from)) {
                        cacheMap.setStatus(from, CacheItem.Status.CANCELLED);
                        if (isCurrent || isPending(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.lannotra.ziyad.patel.quran.mp3.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(from)) {
                        cacheMap.setStatus(from, CacheItem.Status.ERROR);
                        // A message from the downloader is relayed without EXTRA_FILE. When there
                        // is no message, the generic error with an empty file is sent instead.
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError(); // something went wrong
                        }
                        // Releases the pending entry and the count the same way as for cancelled
                        // downloads.
                        if (isCurrent || isPending(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, keyed by EXTRA_KEY. A saved result with a key always
     * broadcasts DOWNLOADED and runs autoplay, while cancelled and error results only release a
     * pending entry. isPending is checked before each removal, which also guarantees that
     * pendingDownloads is not null.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.example.quran.mp3.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (android.app.PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a source this service counted lowers activeDownloads; an unknown key is
                    // still announced as downloaded.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.quran.mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.quran.mp3.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Applies AudioCacheLoader results. A merge-and-delete load folds another cache file into the
     * active one, and an ordinary load is applied only when it names the current file. Cancelled,
     * not-found and error results act only on the load in flight, except that not-found on a merge
     * load is recorded in preferences.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.example.quran.mp3.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    // The merge needs a map registered under the loaded name, and that name must
                    // not be the current file. Otherwise nothing happens and no LOADED broadcast
                    // is sent.
                    if (mergeAndDelete) {
                        boolean loaded = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap mapToMerge = getCacheMap(filename);
                            if (mapToMerge != null ) {
                                if (mapToMerge != null) {
                                    // The loaded map becomes active, takes in the previous active
                                    // map through merge, and is registered under currentFilename,
                                    // which does not change.
                                    mapToMerge.mapListener = mapListener;
                                    mapToMerge.statusListener = mapStatusListener;
                                    if (mapToMerge != cacheMap && cacheMap != null) {
                                        mapToMerge.merge(cacheMap);
                                    }
                                    cacheMap = mapToMerge;
                                    putCacheMap(currentFilename, cacheMap);
                                }
                                // The merged source file, looked up in the app's private files
                                // directory, is deleted in the background with its result ignored.
                                // Its name is then marked not found and dropped from the registry.
                                File toFile = getFileStreamPath(filename);
                                String path = toFile.getAbsolutePath();

                                if (toFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {

                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && audioCacheMaps != null) {
                                    audioCacheMaps.remove(filename);
                                }
                                loaded = true;
                            }
                        }
                        // Stamping lastRequestTime makes hasPendingChange true, so the next
                        // saveIfChanged writes the merged map under currentFilename.
                        if (loaded) {
                            lastRequestTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        selectFile(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastRequestTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.quran.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                // Only the load in flight is reported as cancelled and cleared; other names are
                // ignored.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled( filename );
                    loadingFilename = "";
                }
            } else if ("com.example.quran.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                // For a merge load, the name is recorded so that isMarkedNotFound reports it. For
                // an ordinary load, a generic error is sent when it is the load in flight.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.quran.mp3.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors on merge loads are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the save in flight, so results for a name that has since been
     * replaced are ignored. Every outcome clears savingFilename and then starts any load waiting
     * in pendingFilename. Only SAVED stamps lastSavedTime, so after a cancel or an error the
     * change stays pending.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.example.quran.mp3.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    lastSavedTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        // Cleared here as well, because startLoader leaves pendingFilename
                        // untouched when that name is already loading.
                        pendingFilename = "";
                    }
                }
            } else if ("com.example.quran.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled( filename );
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.example.quran.mp3.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Receives each status change the active map reports. lastRequestTime is stamped first, which
     * marks the map as unsaved. The change then goes out as STATUS_CHANGE, with the status enum
     * name and the reported key in EXTRA_FILE, and finally to statusListener if one is set.
     */
    private CacheStatusSource.CacheStatusCallback mapStatusListener = new CacheStatusSource.CacheStatusCallback() {

        @Override
        public void onStatusChanged(String filename, CacheItem.Status status) {
            lastRequestTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction(BROADCAST_STATUS_CHANGE);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra(EXTRA_STATUS, status.name());
            statusIntent.putExtra(EXTRA_FILE, filename);
            localBroadcastManager.sendBroadcast(statusIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Records a true flag under notfound_ plus the name in the private AudioCacheService
     * preferences; apply writes to disk in the background. Null or empty names are ignored.
     */
    private static void markNotFound( Context context, String filename ) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+filename,true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads that flag, defaulting to false. The name must not be null, since its length is read
     * first; an empty name returns false.
     */
    static boolean isMarkedNotFound( Context context, String filename ) {
        boolean found = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                found = preferences.getBoolean("notfound_"+filename,false);
            }
        }
        return found;
    }
}
