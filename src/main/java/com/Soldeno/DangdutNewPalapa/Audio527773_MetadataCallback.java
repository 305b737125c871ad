/*
 * Fills the track info fields of an Audio527773 from a TrackInfo result for one item, then removes
 * dialog 3 and shows dialog 2. A null TrackInfo blanks artist, album and year; title and
 * description always come from the item, and the shoutcast text is always cleared.
 */
package com.Soldeno.DangdutNewPalapa;

/**
 * Shows the track info dialog once the track info of an item has arrived
 */
final class Audio527773_MetadataCallback implements TrackInfoCallback {

    final Audio527773 audio;
    final AudioItem item;

    Audio527773_MetadataCallback(Audio527773 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoText();
        audio.showingTrackInfo = true;
        // Runs after the fields are filled and showingTrackInfo is set, right before the dialog is
        // shown.
        audio.resetTrackInfoState();
        audio.showDialog(2);
    }
}
