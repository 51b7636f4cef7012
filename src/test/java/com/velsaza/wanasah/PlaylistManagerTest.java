/*
 * Robolectric tests for the playlist manager service, which saves, loads, expands and cancels
 * playlists and reports each result by broadcast. Saving and loading are checked through the
 * broadcast extras and through the status that readStatus reads back. The current playlist and
 * AudioService.playlist are static, so each test clears both first. Most requests go through the
 * app context, and the host runs the started service. One test builds a manager instance itself to
 * show that a cancel acts only on that manager's later loads and expands.
 */
package com.velsaza.wanasah;

import static com.velsaza.wanasah.Audioplayer_1598711226_bbd227f977_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The host listens for these five broadcasts so last() can fetch the latest of each.
     */
    private final AndroidHost host = new AndroidHost(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
            BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);

    @Before
    public void clearPlaylists() {
        setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Builds a two-track playlist whose fields are checked after a save and load.
     */
    private static Playlist playlist() {
        Playlist playlist = new Playlist();
        playlist.id = "pl-7";
        playlist.name = "Mornings";
        playlist.authorsPrefix = "by ";
        playlist.trackFilenamePrefix = "audio/";
        playlist.volume = 80;
        playlist.type = "music";
        playlist.tracks.add(new Playlist.Track("a.mp3", "A", "Ana", "song"));
        playlist.tracks.add(new Playlist.Track("b.mp3", "B", "Tom", "talk"));
        return playlist;
    }

    /**
     * An explicit intent to the manager, carrying the file name as EXTRA_FILENAME.
     */
    private Intent intent(String action, String filename) {
        return new Intent(action, null, host.app, Audioplayer_1598711226_bbd227f977_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename);
    }

    /**
     * Adds the four array resource ids that expansion reads tracks, titles, descriptions and types
     * from.
     */
    private Intent expandIntent(String filename) {
        return intent(ACTION_EXPAND_PLAYLIST, filename)
                .putExtra(EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
    }

    private void start(Intent intent) throws ClassNotFoundException {
        host.app.startService(intent);
        host.runStartedServices();
    }

    private Intent last(String action) {
        // Returns the newest broadcast for the action; it throws if none was received.
        return host.received(action).get(host.received(action).size() - 1);
    }

    @Test
    public void savesCurrentPlaylistOrReportsNone() throws Exception {
        setCurrentPlaylist(playlist());
        start(intent(ACTION_SAVE_PLAYLIST, "save.json"));
        assertEquals("save.json", last(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertEquals(PlaylistStatus.SAVED, readStatus(host.app));
        assertTrue(host.app.getFileStreamPath("save.json").exists());

        setCurrentPlaylist(null);
        // Without a current playlist the save sends ERROR_SAVING and writes no file.
        start(intent(ACTION_SAVE_PLAYLIST, "none.json"));
        assertEquals("ERROR_SAVING", last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        assertFalse(host.app.getFileStreamPath("none.json").exists());
    }

    @Test
    public void loadsSavedPlaylistAndTellsPlayer() throws Exception {
        setCurrentPlaylist(playlist());
        start(intent(ACTION_SAVE_PLAYLIST, "load.json"));
        setCurrentPlaylist(null);

        start(createLoadIntent(host.app, "load.json"));
        Intent loaded = last(BROADCAST_PLAYLIST_LOADED);
        assertEquals("load.json", loaded.getStringExtra(EXTRA_FILENAME));
        assertEquals("pl-7", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        // A load that succeeds sets the status to FRESH.
        assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
        Playlist current = getCurrentPlaylist();
        assertEquals("Mornings", current.name);
        assertEquals(80, current.volume);
        assertEquals(2, current.tracks.size());
        assertEquals("Tom", current.tracks.get(1).artist);
        assertEquals("talk", current.tracks.get(1).trackType);
        // The loaded playlist is handed to the player as the same object.
        assertSame(current, AudioService.playlist);

        // An empty file name is reported through BROADCAST_ERROR as ERROR_LOADING, not as
        // NOT_LOADED.
        start(createLoadIntent(host.app, ""));
        assertEquals("ERROR_LOADING", last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void loadReportsStaleMissingAndBrokenFiles() throws Exception {
        setCurrentPlaylist(playlist());
        start(intent(ACTION_SAVE_PLAYLIST, "old.json"));
        try (FileOutputStream output = host.app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // Valid JSON that is an array rather than a playlist, for the broken-file case.
            output.write("[1, 2]".getBytes("UTF-8"));
        }
        // The saved file is now at least 10 ms old, so a 5 ms maximum age marks it STALE.
        SystemClock.sleep(10);
        setCurrentPlaylist(null);

        start(createLoadIntent(host.app, "old.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 5L));
        assertEquals("STALE", last(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        start(createLoadIntent(host.app, "missing.json"));
        assertEquals("NOT_FOUND", last(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        start(createLoadIntent(host.app, "broken.json"));
        assertEquals("ERROR_LOADING", last(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        // None of the failed loads sets a playlist in either place.
        assertNull(getCurrentPlaylist());
        assertNull(AudioService.playlist);
    }

    @Test
    public void expandsCurrentPlaylistFromTrackListAndSaves() throws Exception {
        setCurrentPlaylist(playlist());
        // The three tracks from the resource arrays replace the two old ones, while name and
        // prefixes are kept.
        start(expandIntent("expanded.json").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
        assertEquals("pl-7", last(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist expanded = getCurrentPlaylist();
        assertEquals(3, expanded.tracks.size());
        assertEquals("river.mp3", expanded.tracks.get(1).file);
        assertEquals("Evening", expanded.tracks.get(2).title);
        assertEquals("Mornings", expanded.name);
        assertEquals("audio/", expanded.trackFilenamePrefix);
        assertEquals("by ", expanded.authorsPrefix);
        assertSame(expanded, AudioService.playlist);
        assertEquals("expanded.json", last(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));

        setCurrentPlaylist(null);
        // Without a current playlist, expansion sends ERROR_EXPANDING.
        start(expandIntent("none.json"));
        assertEquals("ERROR_EXPANDING", last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void cancelStopsLoadsAndExpandsOfThatManager() throws Exception {
        setCurrentPlaylist(playlist());
        start(intent(ACTION_SAVE_PLAYLIST, "cancel.json"));
        // The expand before the cancel leaves the manager its expander.
        Audioplayer_1598711226_bbd227f977_PlaylistManager manager =
                Robolectric.buildIntentService(Audioplayer_1598711226_bbd227f977_PlaylistManager.class).create().get();
        // The file name is null here.
        manager.onHandleIntent(expandIntent(null));
        // The cancel is passed through onStartCommand, not onHandleIntent.
        manager.onStartCommand(intent(ACTION_CANCEL, null), 0, 1);

        manager.onHandleIntent(createLoadIntent(host.app, "cancel.json"));
        AndroidHost.idle();
        assertEquals("CANCELLED_LOADING", last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        manager.onHandleIntent(expandIntent(null));
        AndroidHost.idle();
        assertEquals("CANCELLED_EXPANDING", last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(host.app));
        // Only the expand before the cancel sent EXPANDED.
        assertEquals(1, host.received(BROADCAST_PLAYLIST_EXPANDED).size());

        // A cancelled file or expander reads or adds nothing.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // A file already marked CANCELLED keeps that state through load.
        file.state = Playlist.PlaylistFile.FileState.CANCELLED;
        file.load(host.app, "cancel.json");
        assertEquals(Playlist.PlaylistFile.FileState.CANCELLED, file.state);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl-7", "Mornings");
        // Once cancelled, the expander adds no tracks, so build() gives an empty list.
        expander.cancel();
        assertTrue(expander.addTracks(new String[]{"a.mp3"}, new String[]{"A"}, new String[]{"Ana"}, new String[]{"song"})
                .build().tracks.isEmpty());
        assertTrue(expander.isCancelled());
    }

    @Test
    public void statusIsReadFromAnotherContext() throws Exception {
        // Before anything is saved the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(host.app));
        setCurrentPlaylist(playlist());
        start(intent(ACTION_SAVE_PLAYLIST, "status.json"));
        assertEquals(PlaylistStatus.SAVED, readStatus(host.app));
        assertFalse(isSavingOrExpanding(host.app));

        // As a load that was stopped midway leaves it.
        host.app.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE)
                .edit().putString(KEY_STATUS, "LOADING").commit();
        // LOADING counts as loading-or-expanding, but not as expanding nor as saving-or-expanding.
        assertTrue(isLoadingOrExpanding(host.app));
        assertFalse(isExpanding(host.app));
        assertFalse(isSavingOrExpanding(host.app));
    }
}
