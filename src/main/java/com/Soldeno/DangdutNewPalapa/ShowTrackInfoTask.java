/*
 * Shows the track info dialog for one item using only data the item holds: title and description
 * come from the item, while artist, album, year and shoutcast are blanked. Dialog 3 is removed
 * before dialog 2 is shown.
 */
package com.Soldeno.DangdutNewPalapa;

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
        audio.clearTrackInfo();
        // Unlike Audio526636_MetadataCallback, resetTrackInfoState runs before the fields are
        // filled and before showingTrackInfo is set.
        audio.resetTrackInfoState();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.refreshTrackInfoText();
        audio.showingTrackInfo = true;
        // Shown last, after the text has been refreshed and showingTrackInfo set.
        audio.showDialog(2);
    }
}
