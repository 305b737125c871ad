package com.Soldeno.DangdutNewPalapa;

final class Audio527784$17 implements TrackInfoCallback {

    final Audio527784 this$0;
    final AudioItem val$track;

    Audio527784$17(Audio527784 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$track = audioItem;
    }

    /**
     * Removes dialog 3, fills the track info fields, then shows dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio527784.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$track.title;
        // Without info, artist, album and year are set to empty strings so values from an earlier
        // track are not shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        Audio527784.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio527784.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
