/*
 * Runs the audio cache service and its worker services end to end under Robolectric, against a
 * local HTTP server started for each test. Each test binds to AudioCacheService through a
 * ServiceHost and drives it with action intents or API calls. It then calls host.run or host.start
 * so that started services and background work finish. Checks use the local broadcasts the host
 * recorded, the in-memory cache seen through the API, and cache files read back with
 * AudioCacheLoader.read. One server covers success and both failure kinds, because only the path
 * decides the status and content type it returns.
 */
package com.quaretro.dadju.newsongslyricsapps;

import static com.quaretro.dadju.newsongslyricsapps.AudioCacheServiceTest.BROADCAST;
import static com.quaretro.dadju.newsongslyricsapps.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheWorkersTest {
    /**
     * The body of every server response; the download test compares the saved file against it byte
     * for byte.
     */
    private static final byte[] AUDIO = "served audio bytes".getBytes();

    private HttpServer server;
    private ServiceHost host;
    private AudioCacheService service;
    private AudioCacheApi api;

    @Before
    @SuppressWarnings("unchecked")
    public void startServerAndService() throws IOException {
        // Port 0 lets the system pick a free port, so url() reads the real port back from the
        // server's address instead of assuming one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Status and content type are chosen separately: "/page.mp3" gets 200 with text/html,
            // "/missing.mp3" gets 404 with audio/mpeg, and any other path gets 200 with
            // audio/mpeg.
            int status = path.startsWith("/missing") ? 404 : 200;
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is AUDIO.length, matching the bytes written below, so the client
            // reads a complete fixed-length body.
            exchange.sendResponseHeaders(status, AUDIO.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(AUDIO);
            }
        });
        server.start();
        host = new ServiceHost();
        // Binding first creates the service instance inside the host; the next line gets that same
        // instance back, because the host keeps one controller per service class name.
        api = ((ServiceBinder<AudioCacheApi>) host.bind(AudioCacheService.class)).getService();
        service = host.service(AudioCacheService.class);
    }

    @After
    public void stopServer() {
        // Stops at once without waiting for open exchanges; setup creates a new server for each
        // test.
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * The name is appended to the service's action prefix, for example action("SAVE_CACHE").
     */
    private Intent action(String name) {
        return new Intent(host.app, AudioCacheService.class)
                .setAction("com.quaretro.dadju.newsongslyricsapps.AudioCache.action." + name);
    }

    /**
     * Writes a cache file holding one entry, as the saver does.
     */
    private void storeCacheFile(String filename, String uri, int priority) throws IOException {
        // Builds a one-entry map and writes it with the saver's static write, so the file reads
        // back exactly like a cache the service saved.
        AudioCacheMap stored = new AudioCacheMap(8, null);
        stored.setPriority(uri, priority);
        AudioCacheSaver.write(host.app, filename, stored);
    }

    private List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent broadcast : host.broadcasts) {
            // Strips the BROADCAST prefix so that assertions compare short names such as "SAVED",
            // in the order they arrived.
            names.add(broadcast.getAction().substring(BROADCAST.length()));
        }
        return names;
    }

    @Test
    public void downloadFetchesTheFileAndSavesTheCache() throws IOException {
        // Selecting a cache and running the host lets its load finish, and clearing afterwards
        // leaves only this download's broadcasts to check.
        service.selectCache("downloads.cache", false);
        host.run();
        host.broadcasts.clear();
        String uri = url("song.mp3");
        List<String> shown = new ArrayList<>();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each downloader progress broadcast records the download notification's text at that
        // moment; the test expects exactly one update, showing "song.mp3".
        IntentFilter progress = new IntentFilter("com.quaretro.dadju.newsongslyricsapps.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                shown.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            }
        }, progress);
        // Passed as AUTOPLAY_INTENT; once the download finishes, the test expects it to be the
        // first broadcast sent on the application.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));

        // received returns the last DOWNLOADED broadcast, and its TO_PATH names the local file
        // that was written.
        String path = host.received(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, api.getItem(uri).status);
        assertTrue(api.getItem(uri).retained);
        assertTrue(api.isCached(uri));
        assertEquals("[song.mp3]", shown.toString());
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(actions().indexOf("DOWNLOADING") < actions().indexOf("DOWNLOADED"));
        // A finished download also saves the selected cache file, which is checked both through
        // the SAVED broadcast and by reading the file back.
        assertEquals("downloads.cache", host.received(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheLoader.read(host.app, "downloads.cache").isCached(uri));

        // The same uri again, without OVERWRITE: already in the cache.
        host.broadcasts.clear();
        // With the uri already cached, a second request is still queued (true), but it answers
        // ALREADY_IN_CACHE with the same path and never broadcasts DOWNLOADING.
        assertTrue(api.queueDownload(uri));
        host.run();
        assertEquals(path, host.received(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(host.received(BROADCAST + "DOWNLOADING"));
        // After the work ends, the service is expected to have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsReportErrors() {
        // The 200 response with an HTML type and the 404 response must both end in ERROR, with a
        // non-empty FILE extra and no DOWNLOADED broadcast.
        for (String name : new String[]{"page.mp3", "missing.mp3"}) {
            String uri = url(name);
            host.broadcasts.clear();
            assertTrue(api.queueDownload(uri));
            host.run();
            assertEquals(CacheItem.CacheStatus.ERROR, api.getItem(uri).status);
            assertFalse(api.isCached(uri));
            assertTrue(host.received(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE").length() > 0);
            assertNull(host.received(BROADCAST + "DOWNLOADED"));
        }
        // Nothing listens on port 1: the connection fails.
        assertTrue(api.queueDownload("http://127.0.0.1:1/refused.mp3"));
        host.run();
        assertEquals(CacheItem.CacheStatus.ERROR, api.getItem("http://127.0.0.1:1/refused.mp3").status);

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline, so queueDownload returns false and starts no
        // service at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(api.queueDownload(url("offline.mp3")));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void saveWritesTheEntries() throws IOException {
        // The new entry's priority of 4 must survive a save to the named file and a read back.
        api.setPriority("http://host/saved.mp3", 4);
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "named.cache"));
        assertEquals("named.cache", host.received(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(4, AudioCacheLoader.read(host.app, "named.cache").getItem("http://host/saved.mp3").priority);

        // Without FILENAME the current cache file is saved; with ONLY_IF_CHANGED only after a change.
        service.selectCache("named.cache", false);
        host.broadcasts.clear();
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(host.received(BROADCAST + "SAVED"));
        api.setStatus("http://host/saved.mp3", CacheItem.CacheStatus.QUEUED);
        host.start(action("SAVE_CACHE"));
        assertEquals("named.cache", host.received(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.CacheStatus.QUEUED,
                AudioCacheLoader.read(host.app, "named.cache").getItem("http://host/saved.mp3").status);

        // A file that can't be written is an error.
        host.broadcasts.clear();
        // The name has a directory part, and saving to it must produce exactly one ERROR broadcast
        // and nothing else.
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "no/such.cache"));
        assertEquals("[ERROR]", actions().toString());
    }

    @Test
    public void selectedCacheLoadsAndKeepsEntriesInMemory() throws IOException {
        // The file holds an entry with priority 1, and another entry is added in memory before
        // LOAD_CACHE; both must remain, so loading merges into the map instead of replacing it.
        storeCacheFile("library.cache", "http://host/stored.mp3", 1);

        service.selectCache("library.cache", false);
        api.setPriority("http://host/memory.mp3", 2);
        host.start(action("LOAD_CACHE"));

        assertEquals("library.cache", host.received(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(api.hasEntry("http://host/stored.mp3"));
        assertTrue(api.hasEntry("http://host/memory.mp3"));

        // A missing file is an error, and so is one that can't be read.
        host.broadcasts.clear();
        // Selecting a cache starts its load, and run drives it; both the absent file and the
        // one-byte file below must each give ERROR.
        service.selectCache("missing.cache", false);
        host.run();
        try (OutputStream out = host.app.openFileOutput("broken.cache", Context.MODE_PRIVATE)) {
            out.write(1);
        }
        service.selectCache("broken.cache", false);
        host.run();
        assertEquals("[ERROR, ERROR]", actions().toString());
    }

    @Test
    public void loadAskedForDuringASaveRunsAfterIt() throws IOException {
        // An empty but valid cache file, so the later load succeeds.
        AudioCacheSaver.write(host.app, "deferred.cache", new AudioCacheMap(8, null));
        service.selectCache("deferred.cache", false);
        host.run();
        host.broadcasts.clear();

        // Calling onStartCommand directly with start ids 1 and 2 delivers both intents before any
        // worker runs; only the saver may start, and the load is held back.
        service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "other.cache"), 0, 1);
        service.onStartCommand(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "deferred.cache"), 0, 2);
        List<Intent> started = shadowOf(host.app).getAllStartedServices();
        assertEquals(1, started.size());
        assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());

        // Running lets the save finish first; the held-back load follows, giving SAVED then
        // LOADED.
        host.run();
        assertEquals("[SAVED, LOADED]", actions().toString());
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIn() throws IOException {
        storeCacheFile("merged.cache", "http://host/other.mp3", 3);
        api.setPriority("http://host/current.mp3", 1);

        // Starts the loader directly: the other file's entries join the current map, the file is
        // deleted, and a "notfound_" flag for its name is expected in the service's preferences.
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "merged.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));

        assertEquals("merged.cache", host.received(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(3, api.getItem("http://host/other.mp3").priority);
        assertTrue(api.hasEntry("http://host/current.mp3"));
        assertFalse(host.app.getFileStreamPath("merged.cache").exists());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_merged.cache", false));
    }

    @Test
    public void downloadForAnEarlierCacheFileIsRecordedThere() throws IOException {
        // The download is queued while first.cache is selected, and the selection changes before
        // it runs; the result must be recorded in first.cache with the same path, not in the
        // current map.
        service.selectCache("first.cache", false);
        host.run();
        String uri = url("late.mp3");
        assertTrue(api.queueDownload(uri));
        service.selectCache("second.cache", false);
        host.broadcasts.clear();
        host.run();

        Intent downloaded = host.received(BROADCAST + "DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap first = AudioCacheLoader.read(host.app, "first.cache");
        assertTrue(first.isCached(uri));
        assertEquals(downloaded.getStringExtra(EXTRA + "TO_PATH"), first.getFilePath(uri));
        assertFalse(api.hasEntry(uri));
    }
}
