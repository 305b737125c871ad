package com.Soldeno.DangdutNewPalapa;

/**
 * Receives the tags of a bundled asset or a remote file. Called on the UI thread; info is null
 * when the file has no tags or could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
