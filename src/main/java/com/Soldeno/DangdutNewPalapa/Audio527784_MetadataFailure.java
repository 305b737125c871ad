package com.Soldeno.DangdutNewPalapa;

final class Audio527784_MetadataFailure implements Runnable {

    final Audio527784 this$0;
    final AudioItem val$track;

    Audio527784_MetadataFailure(Audio527784 audio527784, AudioItem audioItem) {
        this.this$0 = audio527784;
        this.val$track = audioItem;
    }

    /**
     * Shows only the track's own title and description, with every looked-up field empty.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.resetTrackInfoState();
        this.this$0.trackInfoTitle = this.val$track.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        this.this$0.refreshTrackInfoText();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
