/*
 * Tests AudioCacheService: downloading a URL into its cache directory, the broadcasts sent at each
 * step, deleting and overwriting files, saving and loading its cache file, merging another cache
 * file, and recording a download in the file selected when the download began. Each test gets a
 * local HTTP server with three routes: /audio/ returns five bytes, /slow/ sends 2 MB and holds the
 * rest until release is counted down, and /missing.mp3 answers 404. Commands reach the service
 * through startCommand with rising start ids, and broadcasts are taken one by one with Host.next.
 * tearDown opens release so that a held response can finish before the server stops.
 */
package com.lannotra.ziyad.patel.quran.mp3;

import static com.lannotra.ziyad.patel.quran.mp3.AudioCacheService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final byte[] AUDIO = {1, 2, 3, 4, 5};
    /**
     * The slow file therefore ends up as 2097152 + 5 = 2097157 bytes.
     */
    private static final int MEGABYTES_2 = 2 * 1024 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Listening starts when the test object is built, before the service exists, so no early
     * broadcast is missed; the last action is given as a literal.
     */
    private final List<Intent> broadcasts = Host.listen(BROADCAST_STATUS_CHANGE, BROADCAST_DOWNLOADED,
            BROADCAST_ALREADY_IN_CACHE, BROADCAST_DELETED, BROADCAST_SAVED, BROADCAST_LOADED, BROADCAST_ERROR,
            "com.example.quran.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private int startId;
    /**
     * Holds the /slow/ response half sent until counted down, so the test can look at the service
     * in the middle of a download.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        server = Host.server(0);
        server.createContext("/audio/", exchange -> Host.respond(exchange, 200, "audio/mpeg", AUDIO));
        // the first progress report comes after 2 MB: then the server waits
        server.createContext("/slow/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length covers both parts, so the client waits for the tail instead of
            // seeing the end of the stream.
            exchange.sendResponseHeaders(200, MEGABYTES_2 + AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[MEGABYTES_2]);
                out.flush();
                // Waits 10 seconds at most, so a test that never releases still lets the response
                // end.
                release.await(10, TimeUnit.SECONDS);
                out.write(AUDIO);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // An empty 404 body; the error message is expected to carry the status code.
        server.createContext("/missing.mp3", exchange -> Host.respond(exchange, 404, "text/plain", new byte[0]));
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        release.countDown();
        server.stop(0);
        Host.reset();
    }

    private void send(Intent intent) {
        // Flags are 0, and each command gets a new start id, as the system would give it.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private Intent download(String from) {
        return new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, from);
    }

    /**
     * Downloads from into the cache and gives back the cached file.
     */
    private File downloaded(String from) throws Exception {
        send(download(from));
        // The path is read from the cache only after a BROADCAST_DOWNLOADED naming the same URL
        // has arrived.
        assertEquals(from, Host.next(broadcasts, BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
        return new File(cache.getFilePath(from));
    }

    @Test
    public void downloadCachesTheFileOnce() throws Exception {
        String from = Host.url(server, "/slow/track.mp3");
        send(download(from));
        // A download is first reported as QUEUED and then as DOWNLOADING, both as status changes.
        assertEquals("QUEUED", Host.next(broadcasts, BROADCAST_STATUS_CHANGE).getStringExtra(EXTRA_STATUS));
        assertEquals("DOWNLOADING", Host.next(broadcasts, BROADCAST_STATUS_CHANGE).getStringExtra(EXTRA_STATUS));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(NOTIFICATION_SERVICE));
        // The progress notification shows track.mp3 while the server still holds the tail, which
        // proves progress is reported during the transfer.
        Host.waitFor(() -> {
            Notification progress = notifications.getNotification(R.id.audio_download_notification);
            return "track.mp3".equals(String.valueOf(progress.extras.getCharSequence(Notification.EXTRA_TEXT)));
        });
        // Lets the server send the last five bytes so that the download can finish.
        release.countDown();
        Intent downloaded = Host.next(broadcasts, BROADCAST_DOWNLOADED);
        File file = new File(downloaded.getStringExtra(EXTRA_TO_PATH));
        // The file takes the URL's last segment as its name inside the cache directory and holds
        // all 2097157 bytes.
        assertEquals(new File(cache.cacheMap.getDirectory(), "track.mp3"), file);
        assertEquals(MEGABYTES_2 + AUDIO.length, file.length());
        CacheItem item = cache.getItem(from);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        // A file fetched by ACTION_DOWNLOAD is pinned, and the service has left the foreground
        // once nothing is downloading.
        assertTrue(item.pinned);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A second download of a cached URL sends BROADCAST_ALREADY_IN_CACHE with the existing
        // path and leaves the service out of the foreground.
        send(download(from));
        assertEquals(file.getPath(), Host.next(broadcasts, BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // An empty URL also leaves the service out of the foreground.
        send(download(""));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // with overwrite the new download goes to a new file, and the old one is deleted
        send(download(from).putExtra(EXTRA_OVERWRITE, true));
        assertEquals(file.getPath(), Host.next(broadcasts, BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
        // The new file gets a -1 suffix before its extension, so track.mp3 becomes track-1.mp3.
        assertEquals(new File(file.getParent(), "track-1.mp3").getPath(),
                Host.next(broadcasts, BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        assertFalse(file.exists());

        String missing = Host.url(server, "/missing.mp3");
        send(download(missing));
        // The HTTP status appears in the error message, and the item is left in ERROR.
        assertTrue(Host.next(broadcasts, BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains("404"));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(missing).status);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String from = Host.url(server, "/audio/delete.mp3");
        // Deleting removes the file and unpins the item but keeps it as READY, so getItem still
        // finds it.
        File file = downloaded(from);

        send(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, from));
        assertEquals(file.getPath(), Host.next(broadcasts, BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(cache.getItem(from).pinned);
        assertEquals(CacheItem.Status.READY, cache.getItem(from).status);
    }

    @Test
    public void boundServiceSavesAndLoadsItsCacheFile() throws Exception {
        // onBind hands back, through ServiceBinder, the very same service object.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) cache.onBind(new Intent())).getService();
        assertSame(cache, bound);
        // Selecting cache.dat before it was ever written sends a BROADCAST_ERROR; taking it here
        // keeps it from matching a later error.
        bound.selectFile("cache.dat", true);
        Host.next(broadcasts, BROADCAST_ERROR);
        String from = Host.url(server, "/audio/saved.mp3");
        File file = downloaded(from);
        // With a file selected, a finished download saves the cache file straight away.
        assertEquals("cache.dat", Host.next(broadcasts, BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        // ACTION_SAVE_CACHE saves the cache file again on request.
        send(new Intent(ACTION_SAVE_CACHE));
        Host.next(broadcasts, BROADCAST_SAVED);

        // a new process: nothing registered, a fresh service loads the file
        putCacheMap("cache.dat", null);
        // The fresh service knows nothing of the URL until it selects and loads cache.dat.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(fresh.hasItem(from));
        fresh.selectFile("cache.dat", true);
        assertEquals("cache.dat", Host.next(broadcasts, BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        CacheItem item = fresh.getItem(from);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        // The loaded entry keeps its status, its pin and the path of the same file.
        assertEquals(file.getPath(), fresh.getFilePath(from));
    }

    @Test
    public void mergeJoinsAnotherCacheFileOnce() throws Exception {
        // A separate map with one downloaded entry, written to other.dat for the service to merge.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFilePath("http://host/other.mp3", "/music/other.mp3");
        other.setStatus("http://host/other.mp3", CacheItem.Status.DOWNLOADED);
        other.write(app, "other.dat");
        cache.selectFile("main.dat", false);
        // AudioCacheLoader is started as its own service; with EXTRA_MERGE_AND_DELETE it adds
        // other.dat's entries to the service's current map, marks other.dat as not found and
        // deletes it.
        Intent merge = new Intent(app, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, "other.dat")
                .putExtra(EXTRA_MERGE_AND_DELETE, true);

        app.startService(merge);
        assertEquals("other.dat", Host.next(broadcasts, BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertEquals("/music/other.mp3", cache.getFilePath("http://host/other.mp3"));
        assertTrue(isMarkedNotFound(app, "other.dat"));
        // The file is deleted after the broadcast, so the test waits for it.
        Host.waitFor(() -> !app.getFileStreamPath("other.dat").exists());

        // The second round rewrites other.dat but clears its entry with putCacheMap and selects a
        // new file, so the merge sends FILE_NOT_FOUND, adds nothing and sends no further
        // BROADCAST_LOADED.
        other.write(app, "other.dat");
        putCacheMap("other.dat", null);
        cache.selectFile("next.dat", false);
        app.startService(merge);
        Host.next(broadcasts, "com.example.quran.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        assertFalse(cache.hasItem("http://host/other.mp3"));
        assertFalse(broadcasts.stream().anyMatch(intent -> BROADCAST_LOADED.equals(intent.getAction())));
    }

    /**
     * The download starts while a.dat is selected and ends after b.dat has been selected; its
     * result is written into a.dat, which is read back here, not into the current map, and the
     * autoplay PendingIntent is still sent.
     */
    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        cache.selectFile("a.dat", false);
        String from = Host.url(server, "/audio/other.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        send(download(from).putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, autoplay));
        cache.selectFile("b.dat", false);

        assertEquals(from, Host.next(broadcasts, BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
        assertFalse(cache.hasItem(from));
        AudioCacheMap a = new AudioCacheMap(null);
        a.read(app, "a.dat");
        assertEquals(CacheItem.Status.DOWNLOADED, a.getItem(from).status);
        assertTrue(a.getItem(from).pinned);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> "autoplay".equals(intent.getAction())));
    }
}
