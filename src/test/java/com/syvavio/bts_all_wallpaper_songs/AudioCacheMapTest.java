/*
 * Unit tests of AudioCacheMap under Robolectric, recording every removal and status callback as
 * strings in events so each test can assert the exact sequence.
 */
package com.syvavio.bts_all_wallpaper_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvavio.bts_all_wallpaper_songs.CacheItem.DownloadStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final List<String> events = new ArrayList<>();

    private AudioCacheMap map(final int capacity) {
        final AudioCacheMap map = new AudioCacheMap(capacity, (key, path, success) -> events.add("removed " + key + " " + success));
        // statusCallback is set directly, since the constructor takes only the removal callback.
        map.statusCallback = (key, status) -> events.add(key + " " + status);
        return map;
    }

    private String song(final AudioCacheMap map, final String key) throws Exception {
        // The directory must exist for createNewFile to succeed, and a real file is needed so trim
        // has something to delete and report.
        new File(map.getDirectory()).mkdirs();
        final String path = map.createTempPath(key);
        assertTrue(new File(path).createNewFile());
        map.setPath(key, path);
        return path;
    }

    @Test
    public void pastItsCapacityDropsTheLeastRecentlyChangedUnlockedItems() throws Exception {
        final AudioCacheMap map = map(3);
        song(map, "http://a/locked.mp3");
        map.setLocked("http://a/locked.mp3", true);
        final String older = song(map, "http://a/older.mp3");
        final String newer = song(map, "http://a/newer.mp3");
        // Moves older to the end, giving locked, newer, older; adding latest pushes the size to
        // four, so trim skips locked and drops newer.
        map.setSize("http://a/older.mp3", 1);
        song(map, "http://a/latest.mp3");
        assertEquals(List.of("removed http://a/newer.mp3 true"), events);
        assertFalse(new File(newer).exists());
        assertTrue(new File(older).exists());
        assertTrue(map.isCached("http://a/locked.mp3"));
        assertEquals("", map.getFilePath("http://a/newer.mp3"));
    }

    @Test
    public void statusCallbackHearsOnlyNewStatuses() {
        final AudioCacheMap map = map(10);
        map.setPath("http://a/1.mp3", "/music/1.mp3");
        // 1 already exists from setPath with status READY, so this is no change; 2 is new and
        // reports READY; the first update repeats READY and stays silent.
        map.setStatus("http://a/1.mp3", DownloadStatus.READY);
        map.setStatus("http://a/2.mp3", DownloadStatus.READY);
        map.update("http://a/2.mp3", 5, DownloadStatus.READY);
        map.update("http://a/2.mp3", 5, DownloadStatus.QUEUED);
        assertEquals(List.of("http://a/2.mp3 READY", "http://a/2.mp3 QUEUED"), events);
    }

    @Test
    public void tempPathsAvoidUsedNamesAndMergedItemsWin() throws Exception {
        final AudioCacheMap map = map(10);
        final String first = song(map, "http://a/x/song.mp3");
        // The first path's file exists, so this one must differ while keeping the song's name.
        final String second = map.createTempPath("http://b/song.mp3");
        assertTrue(second.endsWith("song.mp3"));
        assertFalse(second.equals(first));
        map.setPath("http://b/song.mp3", second);
        // No file exists at second, so only the item recorded with setPath keeps createTempPath
        // from reusing it.
        assertFalse(map.createTempPath("http://c/song.mp3").equals(second));

        final AudioCacheMap other = map(10);
        other.setPath("http://a/x/song.mp3", "/other/song.mp3");
        // The key both maps hold takes other's path; the key only this map holds keeps its own.
        map.mergeFrom(other);
        assertEquals("/other/song.mp3", map.getFilePath("http://a/x/song.mp3"));
        assertEquals(second, map.getFilePath("http://b/song.mp3"));
    }
}
