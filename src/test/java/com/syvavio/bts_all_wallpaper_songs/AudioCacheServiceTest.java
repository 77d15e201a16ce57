/*
 * Tests AudioCacheService end to end under Robolectric through the RunAudioCacheService host,
 * whose app, service, command intents and broadcasts list are used here. A local HttpServer serves
 * songs and an HTML page so real downloads run through FileDownloader. Each test starts services,
 * calls host.run, then checks the broadcasts by action suffix, the files on disk, the service's
 * answers and that no notification is left posted.
 */
package com.syvavio.bts_all_wallpaper_songs;

import static com.syvavio.bts_all_wallpaper_songs.RunAudioCacheService.BROADCAST;
import static com.syvavio.bts_all_wallpaper_songs.RunAudioCacheService.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;
import com.syvavio.bts_all_wallpaper_songs.CacheItem.DownloadStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final RunAudioCacheService host = new RunAudioCacheService();
    private HttpServer server;

    private static byte[] song(final String name) {
        // The bytes depend only on the name's hash, so the server and the assertions build the
        // same song for the same name.
        final byte[] bytes = new byte[150000];
        new Random(name.hashCode()).nextBytes(bytes);
        return bytes;
    }

    @Before
    public void setUp() throws Exception {
        host.start();
        // Port 0 lets the system pick a free port; url reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String name = exchange.getRequestURI().getPath();
            final boolean page = name.endsWith(".html");
            // Paths ending in .html get a text/html page; anything else gets the song for the path
            // without its leading slash, as audio/mpeg.
            final byte[] body = page ? "<html></html>".getBytes() : song(name.substring(1));
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        host.stop();
    }

    private String url(final String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent download(final String name) {
        return host.command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url(name));
    }

    private List<Intent> sent(final String name) {
        final List<Intent> found = new ArrayList<>();
        for (Intent intent : host.broadcasts)
            if (intent.getAction().equals(BROADCAST + name)) found.add(intent);
        return found;
    }

    private boolean notificationShown() {
        // True while any notification is posted; the tests expect the foreground notification to
        // be gone after each run.
        return !shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty();
    }

    private boolean played() {
        // Finding a PLAY broadcast shows that the autoplay PendingIntent from play was sent.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents())
            if ("PLAY".equals(intent.getAction())) return true;
        return false;
    }

    private PendingIntent play() {
        return PendingIntent.getBroadcast(host.app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void downloadsSongsSavesTheCacheAndLoadsItAgain() throws Exception {
        host.service.switchCurrentCache("songs", true);
        // one.mp3 asks for autoplay with the PLAY PendingIntent; two.mp3 is a plain download.
        host.app.startService(download("one.mp3").putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play()));
        host.app.startService(download("two.mp3"));
        host.run();
        final List<Intent> downloaded = sent("DOWNLOADED");
        assertEquals(2, downloaded.size());
        assertEquals(2, sent("DOWNLOADING").size());
        for (Intent intent : downloaded) {
            final String key = intent.getStringExtra(EXTRA + "FROM_URI");
            final String path = intent.getStringExtra(EXTRA + "TO_PATH");
            // The file must hold exactly the bytes the server sent for that name, and the item
            // must map path to URI and back.
            assertArrayEquals(song(android.net.Uri.parse(key).getLastPathSegment()), Files.readAllBytes(Paths.get(path)));
            assertTrue(host.service.isCached(key));
            assertEquals(path, host.service.getItemPath(key));
            assertEquals(key, host.service.getItemUri(path));
        }
        assertTrue(played());
        assertEquals("songs", sent("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertFalse(notificationShown());

        host.broadcasts.clear();
        // Nothing changed since the save after the downloads, so ONLY_IF_CHANGED must produce no
        // SAVED broadcast.
        host.app.startService(host.command("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.run();
        assertTrue(sent("SAVED").isEmpty());

        // A second request for a cached song answers ALREADY_IN_CACHE with the existing path
        // instead of downloading.
        host.app.startService(download("one.mp3"));
        host.run();
        assertEquals(host.service.getItemPath(url("one.mp3")), sent("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(notificationShown());

        // A new process: the registry no longer holds "songs", so making it current loads its file.
        final String path = host.service.getItemPath(url("two.mp3"));
        AudioCacheService.registerCache("songs", null);
        host.service.switchCurrentCache("songs", true);
        host.run();
        assertEquals("songs", sent("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.service.isCached(url("one.mp3")));
        // The reloaded item keeps the path it had before the registry was cleared.
        assertEquals(path, host.service.getItemPath(url("two.mp3")));
    }

    @Test
    public void failedOrOfflineDownloadLeavesNoFile() throws Exception {
        // The server answers page.html as text/html, and the test expects an ERROR status, one
        // ERROR broadcast and no file left in the cache directory.
        host.app.startService(download("page.html"));
        host.run();
        assertEquals(DownloadStatus.ERROR, host.service.getItemInfo(url("page.html")).status);
        assertEquals(1, sent("ERROR").size());
        assertFalse(new File(host.service.getCacheDirectory(), "page.html").exists());
        assertFalse(notificationShown());

        host.broadcasts.clear();
        // EXTRA_NO_CONNECTIVITY true makes ConnectivityChecker report offline; a download must
        // then send nothing and add no item.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        try {
            host.app.startService(download("one.mp3"));
            host.run();
            assertTrue(host.broadcasts.isEmpty());
            assertFalse(host.service.hasItem(url("one.mp3")));
        } finally {
            // ConnectivityChecker keeps its state in a static field, so a broadcast without the
            // extra resets it to connected here, or later tests would run offline.
            host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            host.run();
        }
    }

    @Test
    public void deleteRemovesTheSongsFileAndUnlocksIt() throws Exception {
        host.app.startService(download("one.mp3"));
        host.app.startService(download("two.mp3"));
        host.run();
        final String path = host.service.getItemPath(url("one.mp3"));
        host.broadcasts.clear();
        host.app.startService(host.command("DELETE").putExtra(EXTRA + "FROM_URI", url("one.mp3")));
        // Deleting a key the cache never held must produce no DELETED broadcast and no item.
        host.app.startService(host.command("DELETE").putExtra(EXTRA + "FROM_URI", url("never.mp3")));
        host.run();
        final List<Intent> deleted = sent("DELETED");
        assertEquals(1, deleted.size());
        assertEquals(path, deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(host.service.isCached(url("one.mp3")));
        // After deletion the item is unlocked and back to READY rather than removed.
        assertEquals(DownloadStatus.READY, host.service.getItemInfo(url("one.mp3")).status);
        assertTrue(host.service.isCached(url("two.mp3")));
        assertFalse(host.service.hasItem(url("never.mp3")));
    }

    @Test
    public void boundClientChangesItemsAndEachStatusChangeIsBroadcast() throws Exception {
        final AudioCacheController cache = host.service;
        // Expected reports: QUEUED for new 1, DOWNLOADING for new 2, nothing for the size and lock
        // changes or the repeated QUEUED, then DOWNLOADED from the SET_ITEM command.
        cache.setItemStatus("http://a/1.mp3", DownloadStatus.QUEUED);
        cache.updateItem("http://a/2.mp3", 20, DownloadStatus.DOWNLOADING);
        cache.setItemSize("http://a/1.mp3", 10);
        cache.setItemLocked("http://a/1.mp3", true);
        cache.setItemStatus("http://a/1.mp3", DownloadStatus.QUEUED);
        host.app.startService(host.command("SET_ITEM").putExtra(EXTRA + "FROM_URI", "http://a/2.mp3").putExtra(EXTRA + "STATUS", "DOWNLOADED"));
        host.run();
        final List<String> changes = new ArrayList<>();
        for (Intent intent : sent("STATUS_CHANGE"))
            changes.add(intent.getStringExtra(EXTRA + "FILE") + " " + intent.getStringExtra(EXTRA + "STATUS"));
        assertEquals(List.of("http://a/1.mp3 QUEUED", "http://a/2.mp3 DOWNLOADING", "http://a/2.mp3 DOWNLOADED"), changes);
        assertTrue(cache.isCached("http://a/1.mp3"));
        assertEquals(10, cache.getItemInfo("http://a/1.mp3").size);
        // 2 is DOWNLOADED but was never locked, and isCached reads the lock, so it is not cached.
        assertFalse(cache.isCached("http://a/2.mp3"));
        assertEquals(20, cache.getItemInfo("http://a/2.mp3").size);
        // An unknown key answers the shared empty item itself.
        assertSame(CacheItem.empty(), cache.getItemInfo("http://a/3.mp3"));
    }

    @Test
    public void loaderMergesAnOldCacheFileAndDeletesIt() throws Exception {
        final AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPath("http://a/3.mp3", "/music/3.mp3");
        old.setLocked("http://a/3.mp3", true);
        // Writes a cache file named old holding one locked item, in the format the loader reads.
        AudioCacheSaver.write(host.app, "old", old);
        host.service.switchCurrentCache("current", true);
        host.run();
        host.broadcasts.clear();
        host.service.setItemStatus("http://a/1.mp3", DownloadStatus.READY);
        // The loader is started directly with MERGE_AND_DELETE, while LOAD_CACHE for a file that
        // does not exist must give exactly one ERROR.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.app.startService(host.command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing"));
        host.run();
        assertEquals("old", sent("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // The old item is merged into the current cache, the current item 1 stays, and the old
        // file is deleted.
        assertEquals("/music/3.mp3", host.service.getItemPath("http://a/3.mp3"));
        assertTrue(host.service.isCached("http://a/3.mp3"));
        assertTrue(host.service.hasItem("http://a/1.mp3"));
        assertFalse(host.app.getFileStreamPath("old").exists());
        assertEquals(1, sent("ERROR").size());
    }

    @Test
    public void downloadForACacheNoLongerCurrentGoesToItsFile() throws Exception {
        host.service.switchCurrentCache("a", true);
        host.run();
        // Switching to b before host.run means the download completes while a is no longer
        // current.
        host.service.startDownload(url("one.mp3"), false, true, play());
        host.service.switchCurrentCache("b", true);
        host.run();
        // Reading file a directly shows the download was recorded there, locked and DOWNLOADED,
        // with the song's bytes at its path.
        final CacheItem item = AudioCacheLoader.read(host.app, "a").getItem(url("one.mp3"));
        assertTrue(item.locked);
        assertEquals(DownloadStatus.DOWNLOADED, item.status);
        assertArrayEquals(song("one.mp3"), Files.readAllBytes(Paths.get(item.path)));
        assertEquals(item.path, sent("DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(played());
        assertFalse(notificationShown());
    }
}
