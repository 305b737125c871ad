/*
 * Deletes each given path on a background thread and hands the callback a single success flag on
 * the UI thread. A null or empty path, or a file that is still present after delete, counts as a
 * failure. Any failure makes the flag false, but the remaining paths are still processed.
 */
package com.Soldeno.DangdutNewPalapa;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread. The callback runs on the UI thread and is told whether every
 * given file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onFileDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        if (paths != null) {
            for (String path : paths) {
                // Example: paths "a", "" and "b" try to delete "a" and "b" and report false
                // because of the empty entry.
                if (path == null || path.length() == 0) {
                    success = false;
                    continue;
                }
                File file = new File(path);
                // A failed delete of a file that never existed still counts as success, since only
                // a file left on disk fails.
                if (!file.delete() && file.exists()) {
                    success = false;
                }
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            // A null result is treated as failure.
            callback.onFileDeleted(success != null && success);
        }
    }
}
