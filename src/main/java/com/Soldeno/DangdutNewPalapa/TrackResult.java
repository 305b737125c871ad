package com.Soldeno.DangdutNewPalapa;

/**
 * A live stream's SHOUTcast status: listener counts, bitrate and the current song title.
 * empty() is the one "no status" result and is compared with ==.
 */
public class TrackResult {

    private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero when the stream's source is online. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    TrackResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static TrackResult empty() {
        return EMPTY;
    }

    /** Never null; "" when the stream sends no title. */
    public String getSongTitle() {
        return songTitle;
    }
}
