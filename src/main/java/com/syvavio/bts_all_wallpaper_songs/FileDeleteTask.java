/*
 * Only the first path passed to execute is used, and onPostExecute calls the callback without a
 * null check.
 */
package com.syvavio.bts_all_wallpaper_songs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then tells the callback on the main
 * thread whether the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) { this.callback = callback; }

    @Override
    protected Boolean doInBackground(final String... paths) {
        final File file = new File(paths[0]);
        // Success when delete worked or the file was already absent, so deleting a missing file
        // reports true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        callback.onDeleteResult(success);
    }
}
