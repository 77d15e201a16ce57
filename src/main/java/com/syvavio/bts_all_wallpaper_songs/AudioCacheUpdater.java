/*
 * Finds the target map in three ways: the registered map, else the file read by
 * AudioCacheLoader.read, else a new empty map when the file is missing. It then marks the key and
 * writes the whole map back with AudioCacheSaver.write, between entering and leaving the
 * foreground as the saver does.
 */
package com.syvavio.bts_all_wallpaper_songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.syvavio.bts_all_wallpaper_songs.CacheItem.DownloadStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records KEY as downloaded at PATH in the cache named AUDIO_CACHE_FILENAME, which is no longer
 * current, and writes that cache to its file. Answers SAVED with the request's extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override
    protected void onHandleIntent(final Intent intent) {
        AudioCacheSaver.showNotification(this);
        final String filename = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            // setPath first creates the item if the key is new; locking makes isCached true, and
            // setStatus last is the only step that reports a status, and only if the map has a
            // statusCallback.
            cache.setPath(key, intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.PATH"));
            cache.setLocked(key, true);
            cache.setStatus(key, DownloadStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
        } catch (IOException e) {
            result = "ERROR";
        }
        final Intent reply = new Intent("com.syvavio.bts_all_wallpaper_songs.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras, KEY and PATH included, are copied so the receiver can tell which
        // download this was.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }
}
