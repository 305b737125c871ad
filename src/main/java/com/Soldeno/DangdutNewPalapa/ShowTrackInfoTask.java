package com.Soldeno.DangdutNewPalapa;

/**
 * Shows the item's own title and description with every looked-up field blank.
 */
final class ShowTrackInfoTask implements Runnable {

    final Audio526636 audio;

    final AudioItem item;

    ShowTrackInfoTask(Audio526636 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        // Unlike TrackInfoLoadedCallback, the refresh runs before the fields are filled and before
        // showingTrackInfo is set.
        audio.refreshTrackInfoDisplay();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
