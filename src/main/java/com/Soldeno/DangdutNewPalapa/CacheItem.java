package com.Soldeno.DangdutNewPalapa;

/**
 * One entry of the audio cache index: the source URI, the name of its file in the cache directory,
 * its state, whether the file is complete (pinned) and the saved playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public String uri;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /**
     * True when the file has been downloaded completely and may be played from the cache.
     */
    public boolean pinned;
    /**
     * Saved playback position in milliseconds.
     */
    public int progress;

    public CacheItem(String uri) {
        this.uri = uri;
    }

    /**
     * A fresh entry that belongs to no URI, for lookups that find nothing.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
