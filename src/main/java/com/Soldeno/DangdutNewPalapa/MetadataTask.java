package com.Soldeno.DangdutNewPalapa;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background lookup of track information: a live stream's status (TrackLoader) or the tags of
 * an audio file (AssetMetadataTask, StreamMetadataTask). Results are delivered on the UI thread.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {

    /**
     * Title, artist, album and year of the retriever's data source, or null if it has none of them.
     */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (title == null && artist == null && album == null && year == null) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        info.title = title != null ? title : "";
        info.artist = artist != null ? artist : "";
        info.album = album != null ? album : "";
        info.year = year != null ? year : "";
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing left to free
        }
    }
}
