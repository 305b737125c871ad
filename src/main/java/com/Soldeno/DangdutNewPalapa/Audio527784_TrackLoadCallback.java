package com.Soldeno.DangdutNewPalapa;

final class Audio527784_TrackLoadCallback implements TrackLoader.FetchListener {

    final Audio527784 this$0;
    final AudioItem val$track;

    Audio527784_TrackLoadCallback(Audio527784 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$track = audioItem;
    }

    @Override
    public final void onResult(TrackResult result) {
        this.this$0.showTrackInfo(this.val$track, result);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only response codes -3 and -1 store the html in lastHtml. Other codes leave the previous
        // value.
        if (responseCode == -3 || responseCode == -1) {
            this.this$0.lastHtml = html;
        }
    }
}
