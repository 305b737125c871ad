/*
 * Holds an activity and a track and, when run, swaps dialog 3 for dialog 2, filling the activity's
 * track-info fields from the track alone.
 */
package com.Soldeno.DangdutNewPalapa;

final class Audio527784_MetadataFailure implements Runnable {

    final Audio527784 activity;
    final AudioItem track;

    Audio527784_MetadataFailure(Audio527784 audio527784, AudioItem audioItem) {
        this.activity = audio527784;
        this.track = audioItem;
    }

    /**
     * Shows only the track's own title and description, with every looked-up field empty.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.resetTrackInfoState();
        this.activity.trackInfoTitle = this.track.title;
        // Empty strings rather than null, matching the no-info branch of the metadata callback.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.track.description;
        this.activity.refreshTrackInfoText();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
