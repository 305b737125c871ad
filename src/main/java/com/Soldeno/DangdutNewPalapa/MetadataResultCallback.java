/*
 * Passes a fetched TrackResult for one item to showTrackInfo on Audio526636; on error it keeps the
 * returned html only for error codes -3 and -1 and ignores all others.
 */
package com.Soldeno.DangdutNewPalapa;

final class MetadataResultCallback implements TrackLoader.FetchListener {

    final Audio526636 audio;

    final AudioItem item;

    MetadataResultCallback(Audio526636 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult results) {
        audio.showTrackInfo(item, results);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = html;
        }
    }
}
