/*
 * Drives the Audio438891 activity under Robolectric with native graphics. The tests check how its
 * playlist is saved and reloaded, how its artwork is sized and decoded, and how tapping a track
 * shows tag details or reports an error. setUp clears the current playlist, starts the activity
 * and waits until the list shows three rows and the artwork has a drawable, so every test begins
 * from that state. The track-info test serves the playlist's files from stubs/ on port 8000, and
 * tearDown calls Host.reset after each test.
 */
package com.lannotra.ziyad.patel.quran.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio438891Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio438891> controller;
    private Audio438891 activity;
    private RecyclerView tracks;

    @Before
    public void setUp() throws Exception {
        // Clearing the current playlist keeps the activity from picking up one that an earlier
        // test left set.
        Audio438891_PlaylistManager.setCurrentPlaylist(null);
        start();
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    private void start() throws Exception {
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(Audio438891.class).setup();
        activity = controller.get();
        tracks = activity.findViewById(R.id.tracks);
        ImageView artwork = activity.findViewById(R.id.artwork);
        // Three rows are expected: the tests below tap rows 0 and 1 as file tracks and row 2 as a
        // stream.
        Host.waitFor(() -> tracks.getAdapter() != null && tracks.getChildCount() == 3 && artwork.getDrawable() != null);
    }

    /**
     * The stand-in audio host that the playlist's URLs name: stubs/ on port 8000.
     */
    private static HttpServer standInHost() throws Exception {
        // The port is fixed because the playlist's URLs name it, so this only works while nothing
        // else holds port 8000.
        HttpServer host = Host.server(8000);
        // Every path gets status 200 as audio/mpeg with the matching file under stubs/; a missing
        // file makes readAllBytes throw inside the handler.
        host.createContext("/", exchange -> Host.respond(exchange, 200, "audio/mpeg",
                Files.readAllBytes(Paths.get("stubs", exchange.getRequestURI().getPath()))));
        return host;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Taps track row and waits for the track-info dialog.
     */
    private Dialog trackInfo(int row) throws Exception {
        tracks.getChildAt(row).performClick();
        // ProgressDialog extends AlertDialog, so it is excluded to skip any progress dialog shown
        // while the file is fetched.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // After the reset, the next call waits for a newly shown dialog rather than finding this
        // one again.
        ShadowDialog.reset();
        return dialog;
    }

    @Test
    public void firstStartExpandsAndSavesLaterStartsLoad() throws Exception {
        // The first start after clearing the playlist ends with the playlist expanded and saved.
        assertEquals(PlaylistStatus.SAVED, Audio438891_PlaylistManager.getStatus(activity));
        assertEquals(activity.getString(R.string.playlist_title), activity.getTitle());
        assertEquals("Live Stream", ((TextView) tracks.getChildAt(2).findViewById(R.id.track_title)).getText());

        // Destroying the activity must also detach the adapter from the list.
        controller.pause().stop().destroy();
        assertNull(tracks.getAdapter());

        // With the playlist cleared again, the second start reads the saved copy, so the status is
        // FRESH rather than SAVED.
        Audio438891_PlaylistManager.setCurrentPlaylist(null);
        start();
        assertEquals(PlaylistStatus.FRESH, Audio438891_PlaylistManager.getStatus(activity));
    }

    @Test
    public void artworkIsMeasuredByItsAspectRatioAndDecodedWithAlpha() {
        ImageView artwork = activity.findViewById(R.id.artwork);
        Drawable drawable = artwork.getDrawable();
        // The artwork is 200 by 100 pixels, so its height is half its width.
        assertEquals(200, drawable.getIntrinsicWidth());
        assertEquals(100, drawable.getIntrinsicHeight());
        assertEquals(Bitmap.Config.ARGB_8888, ((GlideBitmapDrawable) drawable.getCurrent()).getBitmap().getConfig());

        // An exact width of 300 gives a height of 300 * 100 / 200 = 150, which is under the
        // AT_MOST cap of 1000.
        artwork.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, artwork.getMeasuredWidth());
        assertEquals(150, artwork.getMeasuredHeight());

        // an ancestor id that no ancestor has: the walk ends at the window, and the specs hold
        AspectRatioImageView capped = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectParent, "@id/artwork").addAttribute(R.attr.aspectWidthRatio, "0.5").build());
        ((ViewGroup) artwork.getParent()).addView(capped);
        // With both specs exact, the measured width stays at 300 instead of being derived from the
        // 0.5 ratio.
        capped.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        assertEquals(300, capped.getMeasuredWidth());
    }

    @Test
    public void trackInfoShowsTheTagOrWhatTheTrackHas() throws Exception {
        // Started before the taps so rows 0 and 1 can fetch their files, and stopped in finally
        // before row 2 is tapped.
        HttpServer host = standInHost();
        try {
            Dialog tagged = trackInfo(0);
            assertEquals("Morning Recitation", text(tagged, R.id.info_title));
            assertEquals("Stand-in Reciter", text(tagged, R.id.info_artist));
            assertEquals("Stand-in Album", text(tagged, R.id.info_album));
            assertEquals("2020", text(tagged, R.id.info_year));
            assertEquals("A tagged track.", text(tagged, R.id.info_description));

            Dialog untagged = trackInfo(1);
            assertEquals("Evening Recitation", text(untagged, R.id.info_title));
            // An untagged file leaves all three fields empty; joining them checks that none of
            // them shows anything.
            assertEquals("", text(untagged, R.id.info_artist) + text(untagged, R.id.info_album) + text(untagged, R.id.info_year));
        } finally {
            host.stop(0);
        }
        // The stream row reads no file, so its dialog still appears after the server has stopped.
        Dialog stream = trackInfo(2);
        assertEquals("Live Stream", text(stream, R.id.info_title));
        assertEquals("A stream with no file to read.", text(stream, R.id.info_description));

        // Row 0 is tapped again after the server on port 8000 has stopped, so the fetch fails and
        // a toast reports it.
        tracks.getChildAt(0).performClick();
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anHtmlOrErrorPageInsteadOfAudioIsKept() throws Exception {
        // One route returns 200 with an HTML body and the other a 410 with a plain body, covering
        // both ways a page can arrive instead of audio.
        HttpServer server = Host.server(0);
        server.createContext("/page.mp3", exchange -> Host.respond(exchange, 200, "text/html", "<p>page</p>".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/gone.mp3", exchange -> Host.respond(exchange, 410, "text/plain", "gone".getBytes(StandardCharsets.UTF_8)));
        try {
            activity.onTrackClicked(new AudioItem(Host.url(server, "/page.mp3"), "Page", "", "file"));
            // lastHtml holds the body from the latest failure, so each wait ends only once that
            // URL's body has arrived.
            Host.waitFor(() -> "<p>page</p>".equals(activity.lastHtml));
            activity.onTrackClicked(new AudioItem(Host.url(server, "/gone.mp3"), "Gone", "", "file"));
            Host.waitFor(() -> "gone".equals(activity.lastHtml));
            // Besides keeping the page, the failure shows the unable_to_get_track_info toast.
            assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }
}
