/*
 * doInBackground opens the URL given as the first parameter in a MediaMetadataRetriever and reads
 * its tags through readTrackInfo. onPostExecute passes the TrackInfo, or null on failure, to the
 * callback.
 */
package com.Soldeno.DangdutNewPalapa;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file (not a live stream) over HTTP. execute(url).
 */
public class StreamMetadataTask extends MetadataTask<String> {

    private final TrackInfoCallback callback;

    public StreamMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Passes an empty header map; if the source cannot be opened or read, the
            // RuntimeException is caught and the callback receives null.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs after both success and failure, so the retriever is always released.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (callback != null) {
            callback.onTrackInfo((TrackInfo) result);
        }
    }
}
