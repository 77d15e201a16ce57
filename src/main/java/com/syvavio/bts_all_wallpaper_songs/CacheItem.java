/*
 * An immutable value with public final fields; AudioCacheMap builds a fresh instance for every
 * change and compares status to decide whether to report it.
 */
package com.syvavio.bts_all_wallpaper_songs;

/**
 * One song of an AudioCacheMap: its key (the song's URI), the path of its file, its size, its
 * download status and whether it is locked. An item never changes; the map replaces it.
 */
public final class CacheItem {
    public enum DownloadStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * One shared instance, so callers and tests can compare with empty() by identity.
     */
    private static final CacheItem EMPTY = new CacheItem("", "", 0, DownloadStatus.READY, false);

    public final String key;
    public final String path;
    public final int size;
    public final DownloadStatus status;
    public final boolean locked;

    /**
     * Package-private, so items are built only inside this package.
     */
    CacheItem(final String key, final String path, final int size, final DownloadStatus status, final boolean locked) {
        this.key = key;
        this.path = path;
        this.size = size;
        this.status = status;
        this.locked = locked;
    }

    /**
     * The item for a key the cache does not hold.
     */
    public static CacheItem empty() { return EMPTY; }
}
