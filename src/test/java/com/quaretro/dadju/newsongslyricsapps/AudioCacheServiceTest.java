/*
 * Robolectric tests that bind AudioCacheService through a ServiceHost and drive it through the
 * AudioCacheApi from its binder, reaching its map directly through the service's cache field. They
 * cover the entry setters and queries with the status broadcasts those send, the DELETE action
 * removing a cached file and resetting its entry, and a refused delete while offline. A last test
 * covers, on AudioCacheMap alone, merging and the least recently used drop that deletes the
 * dropped entry's file.
 */
package com.quaretro.dadju.newsongslyricsapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of the extra keys and of the service's broadcast actions that the tests read back.
     */
    static final String EXTRA = "com.quaretro.dadju.newsongslyricsapps.extra.";
    static final String BROADCAST = "com.quaretro.dadju.newsongslyricsapps.AudioCache.broadcast.";

    private ServiceHost host;
    private AudioCacheService service;
    private AudioCacheApi api;

    @Before
    @SuppressWarnings("unchecked")
    public void bind() {
        host = new ServiceHost();
        // The binder's payload is cast unchecked to the API type; the service instance is taken
        // from the host so the tests can reach its cache field.
        api = ((ServiceBinder<AudioCacheApi>) host.bind(AudioCacheService.class)).getService();
        service = host.service(AudioCacheService.class);
    }

    static File fileWith(String path, String text) throws IOException {
        File file = new File(path);
        // The cache folder is created first, since getTempFilename only builds a path and creates
        // nothing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    /**
     * A file in the cache folder, recorded for the uri in the service's map as cached.
     */
    private File cachedFile(String uri) throws IOException {
        // The API has no setter for a path, so the path is written into the service's map
        // directly, and retained goes through the API.
        String path = service.cache.getTempFilename(uri);
        File file = fileWith(path, "audio");
        service.cache.setFilePath(uri, path);
        api.setRetained(uri, true);
        return file;
    }

    @Test
    public void boundClientSetsAndReadsEntries() {
        // setPriorityAndStatus and setStatus change a status from READY, and setPriority and
        // setRetained change none, so exactly two status broadcasts are expected below.
        api.setPriorityAndStatus("http://host/a.mp3", 5, CacheItem.CacheStatus.QUEUED);
        api.setPriority("http://host/b.mp3", 2);
        api.setRetained("http://host/b.mp3", true);
        api.setStatus("http://host/b.mp3", CacheItem.CacheStatus.ERROR);
        host.run();

        CacheItem a = api.getItem("http://host/a.mp3");
        assertEquals(5, a.priority);
        assertEquals(CacheItem.CacheStatus.QUEUED, a.status);
        assertTrue(api.getItem("http://host/b.mp3").retained);
        assertTrue(api.hasEntry("http://host/b.mp3"));
        assertFalse(api.hasEntry("http://host/c.mp3"));
        // An unknown uri is answered with CacheItem.empty(), whose uri is empty, and the query
        // adds no entry, so hasEntry stays false.
        assertEquals("", api.getItem("http://host/c.mp3").uri);
        // Retained but with no file: not cached.
        assertFalse(api.isCached("http://host/b.mp3"));
        assertEquals("", api.getFilePath("http://host/b.mp3"));
        assertEquals("", api.getCachedName("http://host/b.mp3"));
        assertTrue(api.getCacheDirectory().startsWith(System.getProperty("java.io.tmpdir")));

        List<String> changes = new ArrayList<>();
        for (Intent broadcast : host.broadcasts) {
            // Each status broadcast carries the uri as FILE and the status name as STATUS, and the
            // list keeps them in the order the calls were made.
            changes.add(broadcast.getStringExtra(EXTRA + "FILE") + " " + broadcast.getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals("[http://host/a.mp3 QUEUED, http://host/b.mp3 ERROR]", changes.toString());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws IOException {
        String uri = "http://host/delete.mp3";
        File file = cachedFile(uri);
        String path = file.getPath();
        // isCached checks only retained and a non-empty path; the status is set as a separate
        // step.
        api.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
        assertTrue(api.isCached(uri));
        // The cached name is the path's last part, here the uri's last segment "delete.mp3" chosen
        // by getTempFilename.
        assertEquals("delete.mp3", api.getCachedName(uri));

        host.start(new Intent(host.app, AudioCacheService.class)
                .setAction("com.quaretro.dadju.newsongslyricsapps.AudioCache.action.DELETE")
                .putExtra(EXTRA + "FROM_URI", uri));

        assertFalse(file.exists());
        Intent deleted = host.received(BROADCAST + "DELETED");
        assertEquals(uri, deleted.getStringExtra(EXTRA + "FROM_URI"));
        // DELETED reports the uri as FROM_URI and the removed file's path as TO_PATH, and the
        // entry remains, reset to READY and no longer retained.
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.CacheStatus.READY, api.getItem(uri).status);
        assertFalse(api.getItem(uri).retained);

        // Not cached any more: nothing to delete.
        host.broadcasts.clear();
        // A second delete finds nothing cached and returns false, and running the host sends no
        // broadcast.
        assertFalse(api.deleteCachedFile(uri));
        host.run();
        assertTrue(host.broadcasts.isEmpty());
    }

    @Test
    public void deleteDoesNothingWithoutNetwork() throws IOException {
        String uri = "http://host/offline.mp3";
        File file = cachedFile(uri);
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's shadow makes getActiveNetworkInfo return null, so a connectivity check
        // finds no active network.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // Offline, the delete is refused with false, and the file and the entry are left as they
        // were.
        assertFalse(api.deleteCachedFile(uri));
        host.run();

        assertTrue(file.exists());
        assertTrue(api.isCached(uri));
        assertNull(host.received(BROADCAST + "DELETED"));
    }

    @Test
    public void mapMergesAndDropsLeastRecentlyUsed() throws IOException {
        List<String> results = new ArrayList<>();
        // Capacity 2; the listener records each dropped key together with whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> results.add(key + " " + deleted));
        AudioCacheMap other = new AudioCacheMap(2, null);
        File oldest = fileWith(map.getTempFilename("http://host/old.mp3"), "old");
        map.setFilePath("http://host/old.mp3", oldest.getPath());
        map.setPriority("http://host/kept.mp3", 1);
        other.setPriority("http://host/kept.mp3", 7);

        // The merged entry replaces the one under the same uri and fills nothing new.
        map.mergeFrom(other);
        // After the merge, other's item stands under kept.mp3 with priority 7. map still has two
        // entries, old.mp3 and kept.mp3, so nothing is dropped and the listener stays silent.
        assertEquals(7, map.getItem("http://host/kept.mp3").priority);
        assertTrue(map.hasEntry("http://host/old.mp3"));
        assertTrue(results.isEmpty());

        // A third entry drops the least recently used one, with its file.
        map.getItem("http://host/kept.mp3");
        // The getItem call just before made kept.mp3 the most recently used entry in the
        // access-ordered map. Adding new.mp3 as a third entry therefore drops old.mp3 and deletes
        // its file, reported as "old.mp3 true".
        map.setPriority("http://host/new.mp3", 3);
        assertFalse(map.hasEntry("http://host/old.mp3"));
        assertTrue(map.hasEntry("http://host/kept.mp3"));
        assertFalse(oldest.exists());
        assertEquals("[http://host/old.mp3 true]", results.toString());
    }
}
