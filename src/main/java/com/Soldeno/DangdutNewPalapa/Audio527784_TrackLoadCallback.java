package com.Soldeno.DangdutNewPalapa;

final class Audio527784_TrackLoadCallback implements TrackLoader.FetchListener {

    final Audio527784 activity;
    final AudioItem track;

    Audio527784_TrackLoadCallback(Audio527784 audio, AudioItem audioItem) {
        this.activity = audio;
        this.track = audioItem;
    }

    @Override
    public final void onResult(TrackResult result) {
        this.activity.showTrackInfo(this.track, result);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only response codes -3 and -1 store the html in lastBadHtml. Other codes leave the
        // previous value.
        if (responseCode == -3 || responseCode == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
