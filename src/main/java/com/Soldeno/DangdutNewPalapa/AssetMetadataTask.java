/*
 * Reads track tags from the byte range an AssetFileDescriptor marks inside the APK on AsyncTask's
 * worker thread, then passes the TrackInfo, or null when reading fails, to the callback on the UI
 * thread.
 */
package com.Soldeno.DangdutNewPalapa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. execute(assetFileDescriptor); the descriptor is closed
 * afterwards.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the asset's bytes within the shared APK descriptor.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and on failure, so the task owns the descriptor passed to execute.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (callback != null) {
            callback.onTrackInfo((TrackInfo) result);
        }
    }
}
