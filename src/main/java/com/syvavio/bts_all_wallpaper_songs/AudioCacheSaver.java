/*
 * An IntentService handling one request at a time on a worker thread: it enters the foreground,
 * looks the cache up with AudioCacheService.findCache, writes it, broadcasts the result locally
 * and leaves the foreground again. showNotification and write are shared with AudioCacheUpdater,
 * which follows the same steps.
 */
package com.syvavio.bts_all_wallpaper_songs;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to the app's private file of that name, then
 * answers SAVED, or ERROR when there is no such cache or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * AudioCacheUpdater uses the same id through showNotification.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() { super("AudioCacheSaver"); }

    @Override
    protected void onHandleIntent(final Intent intent) {
        showNotification(this);
        final String filename = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.findCache(filename);
        // Starts as ERROR so a filename with no registered cache reports ERROR without trying to
        // write.
        String result = "ERROR";
        try {
            if (cache != null) {
                write(this, filename, cache);
                result = "SAVED";
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        final Intent reply = new Intent("com.syvavio.bts_all_wallpaper_songs.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        // Passing true also removes the notification, which the tests check for after each run.
        stopForeground(true);
    }

    /**
     * A service started with startForegroundService must call startForeground within a short
     * limit on Android O and later.
     */
    static void showNotification(final Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    static void write(final Context context, final String filename, final AudioCacheMap cache) throws IOException {
        // openFileOutput with MODE_PRIVATE replaces any earlier contents of the file;
        // try-with-resources closes the stream even when writeTo throws.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            cache.writeTo(out);
        }
    }
}
