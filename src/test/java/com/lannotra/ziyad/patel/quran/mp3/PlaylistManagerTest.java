/*
 * Exercises the Audio438891_PlaylistManager service end to end under Robolectric. Each test starts
 * it through the application with intents whose actions and extras are built from PREFIX and
 * EXTRA, and Host.next runs the queued service while waiting for the broadcast it reports with.
 * Assertions then read the broadcast extras, the static current playlist and the status from
 * getStatus. A new test instance registers a fresh listener in its field initializer, and
 * tearDown's Host.reset discards it with the broadcast manager, so no broadcast crosses from one
 * test into the next.
 */
package com.lannotra.ziyad.patel.quran.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The action prefix comes from the service, but EXTRA is spelled out, so these key strings
     * must match the ones the service reads and writes.
     */
    private static final String PREFIX = Audio438891_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.lannotra.ziyad.patel.quran.mp3.PlaylistManager.extra.";
    private static final String LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Runs for each test instance before its test, so every broadcast of these five actions from
     * the start of the test is kept.
     */
    private final List<Intent> broadcasts = Host.listen(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    private Intent intent(String action) {
        // Explicit component, which Host.runNextService needs to load the service class.
        return new Intent(PREFIX + action, null, app, Audio438891_PlaylistManager.class);
    }

    private Intent save(String filename) {
        return intent("action.SAVE").putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand() {
        // Four array resources; the expand test compares the resulting tracks with the titles and
        // descriptions arrays.
        return intent("action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private static Playlist playlist(AudioItem... items) {
        // The description is null so the load test can check that null survives a save and load;
        // with no arguments the item list is empty.
        return new Playlist("id-1", "Title", "Author", null, "art", "meta", Arrays.asList(items));
    }

    private PlaylistStatus status() {
        return Audio438891_PlaylistManager.getStatus(app);
    }

    @Test
    public void savedPlaylistLoadsBackFresh() throws Exception {
        // The second item has a null description and type "stream", both checked after reloading.
        Audio438891_PlaylistManager.setCurrentPlaylist(playlist(
                new AudioItem("http://host/a.mp3", "A", "first", "file"),
                new AudioItem("http://host/live", "B", null, "stream")));
        // startService only queues the intent; it runs inside Host.next while the test waits for
        // SAVED.
        app.startService(save("list.dat"));
        assertEquals("list.dat", Host.next(broadcasts, SAVED).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing the current playlist means the values checked below can only come from the
        // saved file.
        Audio438891_PlaylistManager.setCurrentPlaylist(null);
        app.startService(Audio438891_PlaylistManager.createLoadIntent(app, "list.dat"));
        Intent loaded = Host.next(broadcasts, LOADED);
        assertEquals("list.dat", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("id-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A playlist just loaded from disk reports FRESH, where the save above left SAVED.
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist playlist = Audio438891_PlaylistManager.getCurrentPlaylist();
        assertEquals("Title", playlist.title);
        assertNull(playlist.description);
        assertEquals("meta", playlist.metadata);
        assertEquals(2, playlist.items.size());
        AudioItem item = playlist.items.get(1);
        assertEquals("http://host/live", item.url);
        assertEquals("B", item.title);
        assertNull(item.description);
        assertTrue(item.isStream());
    }

    @Test
    public void missingStaleOrForeignFileIsNotLoaded() throws Exception {
        app.startService(Audio438891_PlaylistManager.createLoadIntent(app, "missing.dat"));
        // Loading a file never written ends in NOT_LOADED with status NOT_FOUND rather than an
        // ERROR broadcast.
        assertEquals("NOT_FOUND", Host.next(broadcasts, NOT_LOADED).getStringExtra(EXTRA + "STATUS"));

        Audio438891_PlaylistManager.setCurrentPlaylist(playlist());
        app.startService(save("old.dat"));
        Host.next(broadcasts, SAVED);
        // The file is then at least 20 ms old against a maximum age of 10 ms, so the load below
        // reports STALE.
        Thread.sleep(20);
        app.startService(intent("action.LOAD").putExtra(EXTRA + "FILENAME", "old.dat")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", Host.next(broadcasts, NOT_LOADED).getStringExtra(EXTRA + "STATUS"));

        // a file the store did not write ends the load in state ERROR
        try (FileOutputStream out = app.openFileOutput("foreign.dat", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        app.startService(Audio438891_PlaylistManager.createLoadIntent(app, "foreign.dat"));
        // Unreadable content ends in NOT_LOADED with ERROR_LOADING, not in the ERROR action.
        assertEquals("ERROR_LOADING", Host.next(broadcasts, NOT_LOADED).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandMakesATrackForEachArrayEntryAndSaves() throws Exception {
        Audio438891_PlaylistManager.setCurrentPlaylist(playlist());
        // With SAVE_AFTER_EXPANDING set, one command yields EXPANDED and then SAVED, waited for in
        // that order.
        app.startService(expand().putExtra(EXTRA + "FILENAME", "expanded.dat")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("id-1", Host.next(broadcasts, EXPANDED).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Host.next(broadcasts, SAVED);
        assertEquals(PlaylistStatus.SAVED, status());

        Playlist playlist = Audio438891_PlaylistManager.getCurrentPlaylist();
        // The author comes from the playlist set before expanding, so expanding keeps the
        // playlist's own fields.
        assertEquals("Author", playlist.author);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.playlist_descriptions);
        // One track per entry of the titles array, matched index by index.
        assertEquals(titles.length, playlist.items.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], playlist.items.get(i).title);
            assertEquals(descriptions[i], playlist.items.get(i).description);
        }
        // The saved file lands in the application's private files directory under the given name.
        assertTrue(app.getFileStreamPath("expanded.dat").exists());
    }

    @Test
    public void expandWithoutAPlaylistOrSaveWithoutANameFails() throws Exception {
        Audio438891_PlaylistManager.setCurrentPlaylist(null);
        app.startService(expand());
        // Failures arrive on the ERROR action; the STATUS extra tells which operation failed.
        assertEquals("ERROR_EXPANDING", Host.next(broadcasts, ERROR).getStringExtra(EXTRA + "STATUS"));

        Audio438891_PlaylistManager.setCurrentPlaylist(playlist());
        // An empty file name counts as missing, so the save fails and the status stays
        // ERROR_SAVING.
        app.startService(save(""));
        assertEquals("ERROR_SAVING", Host.next(broadcasts, ERROR).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        Audio438891_PlaylistManager.setCurrentPlaylist(playlist());
        // Built directly, not through Host, so all three commands reach one instance in a fixed
        // order with chosen start ids.
        ServiceController<Audio438891_PlaylistManager> manager =
                Robolectric.buildService(Audio438891_PlaylistManager.class).create();
        // CANCEL comes before LOAD; the load still reports CANCELLED_LOADING, so the cancellation
        // has to hold for commands that follow it on this instance.
        manager.withIntent(intent("action.CANCEL")).startCommand(0, 1);
        manager.withIntent(Audio438891_PlaylistManager.createLoadIntent(app, "list.dat")).startCommand(0, 2);
        assertEquals("CANCELLED_LOADING", Host.next(broadcasts, ERROR).getStringExtra(EXTRA + "STATUS"));

        manager.withIntent(expand()).startCommand(0, 3);
        Intent cancelled = Host.next(broadcasts, ERROR);
        // The cancelled expand still names the playlist it was working on.
        assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(EXTRA + "STATUS"));
        assertEquals("id-1", cancelled.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // After cancelling, none of the busy queries report loading, saving or expanding.
        assertFalse(Audio438891_PlaylistManager.isExpanding(app));
        assertFalse(Audio438891_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Audio438891_PlaylistManager.isSavingOrExpanding(app));
    }
}
