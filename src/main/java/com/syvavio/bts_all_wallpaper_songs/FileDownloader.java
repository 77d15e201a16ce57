/*
 * An IntentService that handles one download at a time on a worker thread. It refuses an existing
 * target unless OVERWRITE is set, opens the connection, rejects error codes and unwanted MIME
 * types by throwing IOException, then copies the body to the file. Every failure after DOWNLOADING
 * lands in the single catch, which deletes the file and reports the exception text.
 */
package com.syvavio.bts_all_wallpaper_songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH and answers with FileDownloader broadcasts that carry the
 * request's extras: DOWNLOADING, PROGRESS, then DOWNLOADED, or ERROR leaving no partial file.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() { super("FileDownloader"); }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final File file = new File(intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.TO_PATH"));
        // This ERROR comes before any DOWNLOADING broadcast and leaves the existing file alone.
        if (file.exists() && !intent.getBooleanExtra("com.syvavio.bts_all_wallpaper_songs.extra.OVERWRITE", false)) {
            send(reply(intent, "ERROR").putExtra("com.syvavio.bts_all_wallpaper_songs.extra.ERROR_MESSAGE", file.getPath() + " exists"));
            return;
        }
        send(reply(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.ACCEPT_HEADER"));
            // getResponseCode sends the request; codes of 400 and above become an IOException,
            // taking the same error path as network failures.
            final int code = connection.getResponseCode();
            if (code >= 400) throw new IOException("HTTP " + code);
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.syvavio.bts_all_wallpaper_songs.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Prefix matching lets an entry such as text/html reject a header like text/html;
                // charset=utf-8.
                for (final String mimetype : unacceptable)
                    if (type.startsWith(mimetype)) throw new IOException("Unacceptable type " + type);
            }
            // -1 when the server sends no length, and that value is passed on as TOTAL_BYTES.
            final long total = connection.getContentLengthLong();
            long progress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[65536];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // One PROGRESS broadcast per chunk read, so a 150000-byte body with a
                    // 65536-byte buffer gives at least three, since a read may return fewer bytes.
                    send(reply(intent, "PROGRESS")
                            .putExtra("com.syvavio.bts_all_wallpaper_songs.extra.PROGRESS_BYTES", progress)
                            .putExtra("com.syvavio.bts_all_wallpaper_songs.extra.TOTAL_BYTES", total));
                }
            }
            send(reply(intent, "DOWNLOADED"));
        } catch (IOException e) {
            // Removes whatever part of the body was already written before the failure.
            file.delete();
            send(reply(intent, "ERROR").putExtra("com.syvavio.bts_all_wallpaper_songs.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            // Runs on success and failure alike, so an opened connection is released either way.
            if (connection != null) connection.disconnect();
        }
    }

    private static Intent reply(final Intent request, final String what) {
        final Intent intent = new Intent("com.syvavio.bts_all_wallpaper_songs.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras means every reply carries FROM_URI, TO_PATH and anything
        // else the requester set.
        return intent.putExtras(request);
    }

    private void send(final Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
