package com.Soldeno.DangdutNewPalapa;

/**
 * Fills the track info fields from a lookup result and switches from dialog 3 to dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio526636 audio;

    final AudioItem item;

    TrackInfoLoadedCallback(Audio526636 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank rather than null. The shoutcast field
        // is always blank here.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // The flag is set before refreshTrackInfoDisplay so the refresh sees the info as showing.
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoDisplay();
        audio.showDialog(2);
    }
}
