package com.Soldeno.DangdutNewPalapa;

final class Audio527784_MetadataCallback implements TrackInfoCallback {

    final Audio527784 this$0;
    final AudioItem val$track;

    Audio527784_MetadataCallback(Audio527784 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$track = audioItem;
    }

    /**
     * Removes dialog 3, fills the track info fields, then shows dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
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
        this.this$0.refreshTrackInfoText();
        this.this$0.showingTrackInfo = true;
        this.this$0.resetTrackInfoState();
        this.this$0.showDialog(2);
    }
}
