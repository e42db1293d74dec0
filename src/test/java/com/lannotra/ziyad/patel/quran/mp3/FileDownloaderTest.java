/*
 * Runs the FileDownloader service against a local HTTP server and checks its broadcasts and the
 * files it leaves behind. Intents are built with the service's extra and broadcast prefixes
 * written out as strings, and Host.listen gathers the five broadcast kinds from the moment the
 * test object is built. The server counts requests to /audio/track.mp3, answers 404 for
 * /missing.mp3 and 200 with an HTML type for /page.mp3, and for /slow.mp3 sends half its body and
 * then waits on release, which lets the cancel test act in the middle of a transfer. tearDown
 * opens release before stopping the server.
 */
package com.lannotra.ziyad.patel.quran.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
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

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String EXTRA = "com.lannotra.ziyad.patel.quran.mp3.extra.";
    private static final String BROADCAST = "com.lannotra.ziyad.patel.quran.mp3.FileDownloader.broadcast.";
    /**
     * 5000 bytes, all 7; the single progress report of a quick download expects this count both as
     * done and as total.
     */
    private static final byte[] AUDIO = new byte[5000];

    static {
        Arrays.fill(AUDIO, (byte) 7);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = Host.listen(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS",
            BROADCAST + "DOWNLOADED", BROADCAST + "CANCELLED", BROADCAST + "ERROR");
    /**
     * Lets a test prove that no request reached the server.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private File folder;

    @Before
    public void setUp() throws Exception {
        // getDir yields a real directory, usable both as a folder target and as the parent of a
        // file target.
        folder = app.getDir("downloads", 0);
        server = Host.server(0);
        server.createContext("/audio/track.mp3", exchange -> {
            requests.incrementAndGet();
            Host.respond(exchange, 200, "audio/mpeg", AUDIO);
        });
        server.createContext("/missing.mp3", exchange -> Host.respond(exchange, 404, "text/plain", new byte[1]));
        server.createContext("/page.mp3", exchange -> Host.respond(exchange, 200, "text/html; charset=utf-8", new byte[1]));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // 10000 bytes are declared but only 5000 are sent before the wait, so the client
            // blocks in the middle of the body.
            exchange.sendResponseHeaders(200, 2 * AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(AUDIO);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        release.countDown();
        server.stop(0);
        Host.reset();
    }

    /**
     * TO_PATH may be a full file path or a folder; the tests below use both.
     */
    private Intent download(String path, String toPath) {
        return new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", Host.url(server, path))
                .putExtra(EXTRA + "TO_PATH", toPath);
    }

    @Test
    public void downloadsToAPathReportingProgress() throws Exception {
        String toPath = new File(folder, "copy.mp3").getAbsolutePath();
        // The service is not given any meaning for caller; it is expected back on the progress and
        // done broadcasts, which shows that extras pass through.
        app.startService(download("/audio/track.mp3", toPath).putExtra("caller", "mine"));

        assertEquals(toPath, Host.next(broadcasts, BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
        Intent progress = Host.next(broadcasts, BROADCAST + "PROGRESS");
        // A single progress report with both counts at 5000 means the whole body arrived in it and
        // its length was known.
        assertEquals(AUDIO.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(AUDIO.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals("mine", progress.getStringExtra("caller"));
        Intent downloaded = Host.next(broadcasts, BROADCAST + "DOWNLOADED");
        assertEquals(toPath, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("mine", downloaded.getStringExtra("caller"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(toPath).toPath()));
    }

    @Test
    public void downloadsIntoAFolderUnderTheUrlsFileName() throws Exception {
        // Given a folder, the file takes its name from the URL's last segment, so /audio/track.mp3
        // becomes track.mp3 inside the folder.
        app.startService(download("/audio/track.mp3", folder.getAbsolutePath()));

        File file = new File(folder, "track.mp3");
        assertEquals(file.getAbsolutePath(),
                Host.next(broadcasts, BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void errorsAreReportedAndLeaveNoFile() throws Exception {
        // Without FROM_URI, the service reports error_invalid_parameters.
        app.startService(new Intent(app, FileDownloader.class).putExtra(EXTRA + "TO_PATH", folder.getAbsolutePath()));
        assertEquals(app.getString(R.string.error_invalid_parameters),
                Host.next(broadcasts, BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        File missing = new File(folder, "missing.mp3");
        app.startService(download("/missing.mp3", missing.getAbsolutePath()));
        // A 404 gives an error naming the code and leaves no file at the target.
        assertTrue(Host.next(broadcasts, BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertFalse(missing.exists());

        File page = new File(folder, "page.mp3");
        // "text/html; charset=utf-8" is still rejected as text/html despite its charset parameter,
        // and the message names the type.
        app.startService(download("/page.mp3", page.getAbsolutePath())
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
        assertTrue(Host.next(broadcasts, BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(page.exists());
        // None of the three failures sent a DOWNLOADED broadcast.
        assertFalse(broadcasts.stream().anyMatch(intent -> intent.getAction().endsWith("DOWNLOADED")));
    }

    @Test
    public void existingFileIsKeptWithoutOverwrite() throws Exception {
        File file = new File(folder, "kept.mp3");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // With OVERWRITE false and an existing target, DOWNLOADED is sent straight away: the
        // server gets no request and the file keeps its three bytes.
        app.startService(download("/audio/track.mp3", file.getAbsolutePath()).putExtra(EXTRA + "OVERWRITE", false));

        Host.next(broadcasts, BROADCAST + "DOWNLOADED");
        assertEquals(0, requests.get());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cancelStopsTheTransferAndDeletesThePartialFile() throws Exception {
        File file = new File(folder, "slow.mp3");
        Intent cancel = new Intent("com.lannotra.ziyad.patel.quran.mp3.FileDownloader.action.CANCEL");
        // Built directly rather than through startService, so the test can choose the start ids
        // and destroy the service itself.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        // a cancel for another address cancels nothing and reports nothing
        downloader.withIntent(new Intent(cancel).putExtra(EXTRA + "FROM_URI", Host.url(server, "/other.mp3")))
                .startCommand(0, 1);
        downloader.withIntent(download("/slow.mp3", file.getAbsolutePath()).putExtra("caller", "mine"))
                .startCommand(0, 2);
        Host.next(broadcasts, BROADCAST + "DOWNLOADING");

        // This cancel carries no FROM_URI, yet it stops the running download.
        downloader.withIntent(cancel).startCommand(0, 3);
        // the service stopped itself: Android destroys it
        downloader.destroy();
        // Released only after the cancel and destroy, so the transfer is still in the middle of
        // the body when it is cancelled.
        release.countDown();

        // CANCELLED carries the caller extra back, the partial file is gone, and nothing else was
        // broadcast, not even for the cancel aimed at the other address.
        assertEquals("mine", Host.next(broadcasts, BROADCAST + "CANCELLED").getStringExtra("caller"));
        assertFalse(file.exists());
        assertTrue(broadcasts.isEmpty());
    }
}
