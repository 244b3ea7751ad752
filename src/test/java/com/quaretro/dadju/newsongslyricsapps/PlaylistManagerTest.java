/*
 * Drives PlaylistManager through a ServiceHost with load, expand, save and cancel intents. It
 * checks the status broadcasts and the static current playlist. Setup saves a one-track playlist
 * with id "songs" and base directory "/music" as songs.json, and most tests load it first.
 * lastStatus turns the newest recorded broadcast into its action suffix plus the STATUS extra,
 * such as "broadcast.ERROR ERROR_SAVING".
 */
package com.quaretro.dadju.newsongslyricsapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The prefix under which the manager's intent extras are keyed.
     */
    private static final String EXTRA = "com.quaretro.dadju.newsongslyricsapps.PlaylistManager.extra.";

    private ServiceHost host;

    @Before
    public void saveAPlaylist() throws IOException {
        host = new ServiceHost();
        // The track file "a.mp3" is expected back as "/music/a.mp3", so the builder joins files to
        // the base directory; the name, set after building, must survive load and expand.
        Playlist playlist = new Playlist.PlaylistExpander("songs", "/music")
                .withResources(new String[]{"a.mp3"}, new String[]{"A"}, new String[]{"first"}, new String[]{"audio"})
                .build();
        playlist.name = "Songs";
        new Playlist.PlaylistLoader(playlist).save(host.app, "songs.json");
    }

    private Intent action(String name) {
        // Setting the class makes the manager the explicit target, so startService reaches it.
        return new Intent(PlaylistManager.getPrefix() + "action." + name)
                .setClass(host.app, PlaylistManager.class);
    }

    private Intent load(String fileName) {
        // The manager's own load intent; the stale test removes its MAX_AGE_MILLISECS extra to
        // fall back to the default age limit.
        return PlaylistManager.createLoadIntent(host.app, fileName);
    }

    private Intent expand(int titles) {
        // The titles array id is a parameter, so a test can pass an array that does not match the
        // others.
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private void write(String fileName, String text) throws IOException {
        try (FileOutputStream out = host.app.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private String lastStatus() {
        // Assumes at least one broadcast was recorded; with none, the index is -1 and get throws.
        Intent last = host.broadcasts.get(host.broadcasts.size() - 1);
        return last.getAction().substring(PlaylistManager.getPrefix().length())
                + " " + last.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrent() {
        // A successful load makes the playlist current and hands the same object to
        // AudioService.loadedPlaylist.
        host.start(load("songs.json"));

        Intent loaded = host.received(PlaylistManager.PLAYLIST_LOADED);
        assertEquals("songs", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals("Songs", current.name);
        assertEquals("/music/a.mp3", current.tracks.get(0).file);
        assertSame(current, AudioService.loadedPlaylist);
    }

    @Test
    public void loadReportsWhyItFailed() throws IOException {
        // An absent file is NOT_FOUND, an empty name is ERROR_LOADING sent as ERROR, and
        // unparsable text is reported as PLAYLIST_NOT_LOADED with status LOADING.
        host.start(load("none.json"));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", lastStatus());

        host.start(load(""));
        assertEquals("broadcast.ERROR ERROR_LOADING", lastStatus());

        write("broken.json", "not json");
        host.start(load("broken.json"));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED LOADING", lastStatus());

        // Without MAX_AGE_MILLISECS a file saved more than a day ago is stale.
        write("old.json", "{\"savedMillis\":" + (System.currentTimeMillis() - 90000000L)
                + ",\"id\":\"old\",\"extras\":{},\"tracks\":[]}");
        // The file was saved 90,000,000 ms (25 hours) ago, which is over the 86,400,000 ms in a
        // day, so it must be STALE, and no playlist becomes current.
        Intent withoutMaxAge = load("old.json");
        withoutMaxAge.removeExtra(EXTRA + "MAX_AGE_MILLISECS");
        host.start(withoutMaxAge);
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", lastStatus());
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandBuildsTracksFromTheAppArraysAndSaves() throws IOException {
        host.start(load("songs.json"));
        // Expanding with the app's title array and saving afterwards must end with PLAYLIST_SAVED,
        // which carries no STATUS extra, hence "null".
        host.start(expand(R.array.playlist_titles)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "expanded.json"));

        assertEquals("songs", host.received(PlaylistManager.PLAYLIST_EXPANDED)
                .getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("broadcast.PLAYLIST_SAVED null", lastStatus());
        Playlist current = PlaylistManager.getCurrentPlaylist();
        String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
        // One track per title; the second track's file "/music/evening_song.mp3" comes from the
        // file array joined to the base directory.
        assertEquals(titles.length, current.tracks.size());
        assertEquals(titles[1], current.tracks.get(1).title);
        assertEquals("/music/evening_song.mp3", current.tracks.get(1).file);
        assertEquals("Songs", current.name);
    }

    @Test
    public void expandFailsWithoutAPlaylistOrOnUnevenArrays() {
        // With no playlist loaded, expanding fails.
        host.start(expand(R.array.playlist_titles));
        assertEquals("broadcast.ERROR ERROR_EXPANDING", lastStatus());

        host.start(load("songs.json"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        // A system array used as titles must also fail, leaving the loaded playlist current and
        // unchanged.
        host.start(expand(android.R.array.phoneTypes));
        assertEquals("broadcast.ERROR ERROR_EXPANDING", lastStatus());
        assertSame(loaded, PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws IOException {
        host.start(load("songs.json"));
        host.start(action("SAVE").putExtra(EXTRA + "FILENAME", "copy.json"));
        assertEquals("copy.json", host.received(PlaylistManager.PLAYLIST_SAVED)
                .getStringExtra(EXTRA + "FILENAME"));

        // Reads the copy back through a fresh loader, independently of the manager, to check the
        // id and the track description.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "copy.json");
        Playlist copy = new Playlist(loader, host.app);
        assertEquals("songs", copy.id);
        assertEquals("first", copy.tracks.get(0).description);

        // SAVE without FILENAME is expected to fail with ERROR_SAVING.
        host.start(action("SAVE"));
        assertEquals("broadcast.ERROR ERROR_SAVING", lastStatus());
    }

    @Test
    public void cancelledInstanceReportsCancelledLoading() {
        // CANCEL and the load are started in one batch, so the load reaches an instance that has
        // already been cancelled; the stored status becomes CANCELLED_LOADING.
        host.start(action("CANCEL"), load("songs.json"));
        assertEquals("broadcast.ERROR CANCELLED_LOADING", lastStatus());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistManager.readStatus(host.app));
        assertFalse(PlaylistManager.isLoadingOrExpanding(host.app));

        // The readers answer from the stored status.
        for (PlaylistStatus status : new PlaylistStatus[]{PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING}) {
            // Writes STATUS straight into the manager's preferences with commit, so the readers
            // see it at once: isExpanding holds only for EXPANDING, isLoadingOrExpanding for
            // LOADING and EXPANDING, and isSavingOrExpanding for EXPANDING and SAVING.
            host.app.getSharedPreferences("com.quaretro.dadju.newsongslyricsapps.Audioplayer_1578810872_f02916c48f.PlaylistManager", 0)
                    .edit().putString("STATUS", status.name()).commit();
            assertEquals(status == PlaylistStatus.EXPANDING, PlaylistManager.isExpanding(host.app));
            assertEquals(status != PlaylistStatus.SAVING, PlaylistManager.isLoadingOrExpanding(host.app));
            assertEquals(status != PlaylistStatus.LOADING, PlaylistManager.isSavingOrExpanding(host.app));
        }
    }
}
