/*
 * Callback that copies a finished track-info lookup into the fields of an Audio526636 and opens
 * dialog 2 after closing dialog 3. The title and description are always taken from the item,
 * whatever the lookup returned.
 */
package com.Soldeno.DangdutNewPalapa;

final class Audio526636_MetadataCallback implements TrackInfoCallback {

    final Audio526636 audio;

    final AudioItem item;

    Audio526636_MetadataCallback(Audio526636 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackTitle = item.title;
        // Without metadata the three fields are set to empty strings rather than left alone, so
        // the previous track's artist, album and year never reappear.
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.refreshTrackInfoText();
        // The flag is set before resetTrackInfoState so it sees the info as showing.
        audio.showingTrackInfo = true;
        audio.resetTrackInfoState();
        audio.showDialog(2);
    }
}
