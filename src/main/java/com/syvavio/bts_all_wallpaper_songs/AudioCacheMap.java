/*
 * Keeps every item in a LinkedHashMap whose insertion order is the recency order: put removes and
 * reinserts a key so a changed item moves to the end, and trim walks from the front. All access to
 * items goes through synchronized methods, so one map can be used from several threads; put and
 * trim rely on being called under that lock. writeTo and readFrom define the file format.
 */
package com.syvavio.bts_all_wallpaper_songs;

import android.net.Uri;
import android.os.Environment;

import com.syvavio.bts_all_wallpaper_songs.CacheItem.DownloadStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The songs of one cache by key, the least recently changed first. Once a new item takes it past
 * its capacity, the least recently changed items that are not locked are dropped and their files
 * deleted. Each setter adds the item when its key is new.
 */
public class AudioCacheMap {
    public interface FileRemovalCallback {
        void onFileRemoved(String key, String path, boolean success);
    }

    /**
     * With capacity 0, any unlocked item put into it is dropped straight away by trim.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Only setStatus and update ask put to report; left null, changes go unreported.
     */
    AudioCacheController.StatusCallback statusCallback;
    FileRemovalCallback removalCallback;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(final int capacity, final FileRemovalCallback removalCallback) {
        this.capacity = capacity;
        this.removalCallback = removalCallback;
    }

    /**
     * setPath, setSize and setLocked below never report a status. For a new key, getItem yields
     * the shared empty item, so the other fields start from its values.
     */
    synchronized void setStatus(final String key, final DownloadStatus status) {
        final CacheItem item = getItem(key);
        put(new CacheItem(key, item.path, item.size, status, item.locked), true);
    }

    synchronized void setPath(final String key, final String path) {
        final CacheItem item = getItem(key);
        put(new CacheItem(key, path, item.size, item.status, item.locked), false);
    }

    synchronized void setSize(final String key, final int size) {
        final CacheItem item = getItem(key);
        put(new CacheItem(key, item.path, size, item.status, item.locked), false);
    }

    synchronized void setLocked(final String key, final boolean locked) {
        final CacheItem item = getItem(key);
        put(new CacheItem(key, item.path, item.size, item.status, locked), false);
    }

    synchronized void update(final String key, final int size, final DownloadStatus status) {
        final CacheItem item = getItem(key);
        put(new CacheItem(key, item.path, size, status, item.locked), true);
    }

    /**
     * A cached item is one whose download completed: it stays locked until its file is deleted.
     */
    synchronized boolean isCached(final String key) { return getItem(key).locked; }

    synchronized String getFilePath(final String key) { return getItem(key).path; }

    synchronized String getUri(final String path) {
        // A linear scan over all items; an empty string comes back when no item has this path.
        for (final CacheItem item : items.values())
            if (item.path.equals(path)) return item.key;
        return "";
    }

    synchronized boolean hasItem(final String key) { return items.containsKey(key); }

    synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        return (item == null) ? CacheItem.empty() : item;
    }

    String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * A path in getDirectory() that no file and no item uses yet, ending with the URI's last path
     * segment so that the song's name shows.
     */
    synchronized String createTempPath(final String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) name = "audio";
        String path = new File(getDirectory(), name).getPath();
        // If song.mp3 exists as a file or an item already uses that path, the loop tries
        // 1_song.mp3, then 2_song.mp3, and so on. The check against items matters because a path
        // can be recorded before its file is created.
        for (int i = 1; new File(path).exists() || getUri(path).length() > 0; i++)
            path = new File(getDirectory(), i + "_" + name).getPath();
        return path;
    }

    /**
     * Where both maps hold a key, other's item wins, being the newer.
     */
    synchronized void mergeFrom(final AudioCacheMap other) {
        // other's items are copied under other's lock by getItems, then put here without status
        // reports; each lands at the end as most recently changed, and a new key can trim this
        // map.
        for (final CacheItem item : other.getItems()) put(item, false);
    }

    private synchronized List<CacheItem> getItems() { return new ArrayList<>(items.values()); }

    /**
     * The cache file's format, shared by the saver, the loader and the updater.
     */
    synchronized void writeTo(final DataOutputStream out) throws IOException {
        // The count comes first so readFrom knows how many records follow; each record is key,
        // path, size, status name and lock flag, in that order.
        out.writeInt(items.size());
        for (final CacheItem item : items.values()) {
            out.writeUTF(item.key);
            out.writeUTF(item.path);
            out.writeInt(item.size);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.locked);
        }
    }

    synchronized void readFrom(final DataInputStream in) throws IOException {
        // Java evaluates constructor arguments left to right, so the fields are read in exactly
        // the order writeTo wrote them. Items go through put without status reports, keeping the
        // file's order.
        for (int count = in.readInt(); count > 0; count--)
            put(new CacheItem(in.readUTF(), in.readUTF(), in.readInt(), DownloadStatus.valueOf(in.readUTF()), in.readBoolean()), false);
    }

    /**
     * Puts the item last, as the most recently changed. With reportStatus, a new status (a new
     * item counts) goes to statusCallback.
     */
    private void put(final CacheItem item, final boolean reportStatus) {
        // Removing before putting is what moves an existing key to the end; put alone on an
        // existing key keeps its old position in a LinkedHashMap.
        final CacheItem old = items.remove(item.key);
        items.put(item.key, item);
        // Only a new key can raise the size, so replacing an item never trims.
        if (old == null) trim();
        if (reportStatus && statusCallback != null && (old == null || old.status != item.status))
            statusCallback.onStatusChanged(item.key, item.status);
    }

    private void trim() {
        final Iterator<CacheItem> it = items.values().iterator();
        // Stops once the size is within capacity or every item has been seen. Locked items are
        // never dropped, so a map full of locked items stays above capacity. Example, capacity 3,
        // order locked, newer, older, latest: the walk skips locked and drops newer, leaving
        // three.
        while (items.size() > capacity && it.hasNext()) {
            final CacheItem item = it.next();
            if (item.locked) continue;
            it.remove();
            final File file = new File(item.path);
            // The item leaves the map even when its file is missing; the callback hears only about
            // files that existed, with whether delete succeeded.
            if (file.exists()) {
                final boolean deleted = file.delete();
                if (removalCallback != null) removalCallback.onFileRemoved(item.key, item.path, deleted);
            }
        }
    }
}
