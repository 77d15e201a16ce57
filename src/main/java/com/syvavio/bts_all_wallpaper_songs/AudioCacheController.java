/*
 * Declares the operations a bound client uses on the audio cache, each addressed by a song's URI
 * except getItemUri, which maps a file path back to its URI. StatusCallback is how a status change
 * is reported to a listener.
 */
package com.syvavio.bts_all_wallpaper_songs;

import com.syvavio.bts_all_wallpaper_songs.CacheItem.DownloadStatus;

/**
 * What a bound client may ask of the audio cache. Keys are the songs' URIs.
 */
public interface AudioCacheController {
    interface StatusCallback {
        void onStatusChanged(String key, DownloadStatus newStatusIfChanged);
    }

    boolean queueDownload(String fromUri);
    void setItemStatus(String fromUri, DownloadStatus status);
    boolean deleteItem(String fromUri);
    void setItemSize(String fromUri, int filesize);
    void updateItem(String fromUri, int filesize, DownloadStatus status);
    void setItemLocked(String fromUri, boolean locked);
    boolean isCached(String fromUri);
    String getItemPath(String fromUri);
    String getItemUri(String toPath);
    boolean hasItem(String fromUri);
    CacheItem getItemInfo(String fromUri);
    String getCacheDirectory();
}
