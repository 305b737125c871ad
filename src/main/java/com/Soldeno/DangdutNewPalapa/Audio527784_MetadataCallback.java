/*
 * Handles a track-info result for one AudioItem by dismissing dialog 3, clearing and refilling the
 * activity's track-info fields, and then showing dialog 2. Title and description come from the
 * track itself. Artist, album and year come from the result, or become empty strings when the
 * result is null, and the shoutcast field is emptied in every case.
 */
package com.Soldeno.DangdutNewPalapa;

final class Audio527784_MetadataCallback implements TrackInfoCallback {

    final Audio527784 activity;
    final AudioItem track;

    Audio527784_MetadataCallback(Audio527784 audio, AudioItem audioItem) {
        this.activity = audio;
        this.track = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.track.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.track.description;
        this.activity.refreshTrackInfoText();
        this.activity.showingTrackInfo = true;
        this.activity.resetTrackInfoState();
        this.activity.showDialog(2);
    }
}
