package com.Soldeno.DangdutNewPalapa;

final class Audio526621$17 implements TrackInfoCallback {

    final Audio526621 outer;
    final AudioItem item;

    Audio526621$17(final Audio526621 outer, final AudioItem item) {
     	this.outer = outer;
    	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. When trackInfo is null the fields are
        // cleared, so values from an earlier track never appear.
        outer.removeDialog(3);
        Audio526621.access$5300(outer);
        outer.infoTitle = item.title;
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoSource = item.source;
        Audio526621.access$5100(outer);
        // Set before showDialog(2), which is the last call.
        outer.infoPending = true;
        Audio526621.access$5500(outer);
        outer.showDialog(2);
    }
}
