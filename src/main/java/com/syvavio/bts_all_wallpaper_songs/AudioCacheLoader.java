/*
 * Runs as an IntentService, so requests are handled one at a time on a worker thread.
 * onHandleIntent reads the file through read, hands the new map to AudioCacheService.registerCache
 * and broadcasts the outcome locally. read is also used by AudioCacheUpdater to get a cache that
 * is not registered.
 */
package com.syvavio.bts_all_wallpaper_songs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map, registers it under that name and answers
 * LOADED; FILE_NOT_FOUND or ERROR when it can't. Each reply carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() { super("AudioCacheLoader"); }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        final Intent reply = new Intent("com.syvavio.bts_all_wallpaper_songs.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.FILENAME", filename);
        // MERGE_AND_DELETE is passed back unchanged, defaulting to false, so the receiver of the
        // reply decides what to do with the loaded map.
        reply.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.syvavio.bts_all_wallpaper_songs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static AudioCacheMap read(final Context context, final String filename) throws IOException {
        // No removal callback and the service's default capacity; items are read in through put,
        // so unlocked items beyond that capacity are trimmed while loading.
        final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            cache.readFrom(in);
        }
        return cache;
    }
}
