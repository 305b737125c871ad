/*
 * Receives the metadata read for one track and fills the outer Audio526621's track-info fields
 * from it. It then removes dialog 3 and shows dialog 2. The title and the description always come
 * from the item.
 */
package com.Soldeno.DangdutNewPalapa;

final class Audio526621_MetadataCallback implements TrackInfoCallback {

    final Audio526621 outer;
    final AudioItem item;

    Audio526621_MetadataCallback(final Audio526621 outer, final AudioItem item) {
     	this.outer = outer;
    	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog. Artist, album and year become empty strings so
        // values from an earlier track are not left behind.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoText();
        outer.showingTrackInfo = true;
        outer.resetTrackInfoState();
        outer.showDialog(2);
    }
}
