package com.Soldeno.DangdutNewPalapa;

final class Audio526621_MetadataFailure implements Runnable {

    final Audio526621 outer;
    final AudioItem item;

    Audio526621_MetadataFailure(final Audio526621 outer, final AudioItem item) {
    	this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.resetTrackInfoState();
        outer.trackInfoTitle = item.title;
        // Fallback that keeps only title and description. The other fields are cleared so earlier
        // values are not shown.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoText();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
